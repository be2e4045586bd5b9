/*
 * Writes one source document to the location named by "href" and passes that document through
 * unchanged on "result". It also reports the written location as a small XML document on
 * "result-uri". The runner validates the URI and builds the serialization parameters from the
 * option and the document's own properties. Depending on the document kind, it then stores either
 * serialized text or the binary file contents. The outputs are put only after storage succeeds,
 * and every failure path raises an error instead of writing them.
 */
package com.dalrovio.morganaxproc3.steplibraries.standardsteps;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.quasar.MessageSupplier;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.xpath.map.MAP_merge;
import com.dalrovio.morganaxpath.nodes.ModelNodeEmitter;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxproc3.XProcCompiler;
import com.dalrovio.morganaxproc3.binding.MediatypeChecker;
import com.dalrovio.morganaxproc3.compiler.OptionDeclaration;
import com.dalrovio.morganaxproc3.compiler.PortDeclaration;
import com.dalrovio.morganaxproc3.compiler.StepSignature;
import com.dalrovio.morganaxproc3.documents.BinaryDocument;
import com.dalrovio.morganaxproc3.documents.XProcDocument;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcError;
import com.dalrovio.morganaxproc3.runtime.Serialization;
import com.dalrovio.morganaxproc3.runtime.XProcRuntimeException;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStep;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStepImplementation;
import com.dalrovio.morganaxquery.XPathException;

import java.io.IOException;
import java.net.URI;

import javax.xml.namespace.QName;

/**
 * The XProc Store Step.
 */
public class StoreStep extends AtomicXProcStep {

	private final StepSignature theSignature = new StepSignature();
	
	static final QName theStepName = new QName("http://www.w3.org/ns/xproc", "store");
	
	private static final String Port_Result_URI = "result-uri";
	
	private static final QName Option_HREF = new QName("href");
	private static final QName Option_Serialization = new QName("serialization");
	
	StoreStep() {
		theSignature.setType(theStepName);
		this.theSignature.addInputPort(new PortDeclaration("source",
				false, true, MediatypeChecker.Any_Mediatype));
		this.theSignature.addOutputPort(new PortDeclaration("result",
				false, true, MediatypeChecker.Any_Mediatype));
		this.theSignature.addOutputPort(new PortDeclaration(Port_Result_URI,
				false, false, MediatypeChecker.XML_Mediatype));
		// "href" is required, and "serialization" is optional; when it is absent, getOptionValues
		// returns an empty sequence and the map stays empty.
		theSignature.addDynamicOption(new OptionDeclaration(Option_HREF, true, SequenceType.ANYURI_ONE));
		theSignature.addDynamicOption(new OptionDeclaration(Option_Serialization,
				false, XProcCompiler.Optional_QNameMap));
	}
	
	
	@Override
	public StepSignature getSignature() {
		return this.theSignature;
	}


	@Override
	public AtomicXProcStepImplementation getImplementation() {
		return new AtomicXProcStepImplementation() {
			
			@Override
			public void run(MessageSupplier controller) throws SuspendExecution {
								
				// The href is resolved to an absolute form first; a value that still is not a
				// valid absolute URI is rejected with XD0064 before the source is read.
				XS_AnyURI hrefURI = getAbsoluteURI(controller, Option_HREF);
				if (!hrefURI.isValidAbsoluteURI()) {
					raiseError(controller, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0064,
							theSignature.getType(), getStepName(controller),
							getLocator(controller), 
							"Value supplied for 'href' is not a valid URI: " + hrefURI.toString(),
							getDynamicContext(controller).getNodeModel()));
					
					return;
				}
				
				URI href = hrefURI.getAsURI();
						
				XProcDocument doc = getXProcDocument(controller, "source");
								
				Map contentProperties = Map.EmptyMap;
				// Serialization settings carried in the document's properties are used only when
				// the first item is a map; anything else is ignored rather than rejected.
				XdmSequence cp = doc.getProperties().get(XProcCompiler.SerializationKey);
				if (!cp.isEmpty()) {
					if (cp.first() instanceof Map) {
						contentProperties = (Map) cp.first();
					}					
				}
				
				Map parms = Map.EmptyMap;
				XdmSequence ops = getOptionValues(controller, Option_Serialization);
				if (!ops.isEmpty()) {
					parms = (Map) ops.first();
				}
				
				
				
				try {
					// The option map is concatenated before the document's map, and UseLast keeps
					// the later entry for a duplicate key. For example, an option with encoding
					// ISO-8859-1 and a document property with UTF-16 gives UTF-16. The merged map
					// is then checked against the document's content type.
					Map serializationParameters = Serialization.checkSerializationMap(
							new Map(parms.concat(contentProperties), MAP_merge.MergeStrategy.UseLast), doc.getContentType());
					
					if (!(doc instanceof BinaryDocument)) {
						
						// Used when neither source of parameters sets an encoding; the encoding is
						// passed to storeDocument alongside the serialized string.
						String encoding = "UTF-8"; //default
						XdmSequence v = serializationParameters.get(Serialization.encoding_key);
						if (!v.isEmpty()) {
							encoding = v.first().getStringValue();
						}
					
						// The deoptimized representation is serialized using the parsed
						// parameters, so the merged map decides the output form of every
						// non-binary document.
						String serialized = doc.getDeoptimizedRepresentation(getDynamicContext(controller)).serialize(Serialization.parseSerializationParameters(serializationParameters));
						getDynamicContext(controller).storeDocument(serialized, href, encoding);
					} else {
						// Binary documents skip serialization entirely and are stored from their
						// file contents, so serialization parameters other than the check above
						// have no effect on them.
						getDynamicContext(controller).storeDocument(((BinaryDocument) doc).getContentAsFile(), href);
					} 
					
					ModelNodeEmitter ne = getNodeModel(controller).newEmitter(null);
					
			        // Builds a single result element whose text is the stored href, e.g. a result
			        // element with text file:/tmp/out.xml.
			        ne.startElement(XProcCompiler.C_ResultElement, null);
			        ne.addText(new XS_String(href.toString()));
			        ne.endElement();
			        
					
			        putXProcDocument(controller, "result", doc);
					// The URI document is labelled application/xml explicitly to match the XML
					// media type declared for this port.
					putXMLDocument(controller, "result-uri", new Map(XProcCompiler.ContentTypeKey, new XS_String("application/xml")), ne.getDocument());
					
				} catch (IOException|IllegalArgumentException e1) {				
					
					// Storage failures and IllegalArgumentException are both reported as XC0050
					// with the target href, and neither output port is written.
					raiseError(controller, theStepName, XProcRuntimeException.DynamicErrors.XC0050,
							"I/O-Exception writing to '" + href.toString() + "': " + e1.getMessage(), getNodeModel(controller));
					
				} catch (XPathException e) {
					// Problems found while checking or parsing the serialization map surface as
					// XD0020, with the XPath error name included.
					raiseError(controller, theStepName, XProcRuntimeException.DynamicErrors.XD0020,
							"Error in serialization parameters (" + e.getErrorName().toString() + "): " + e.getMessage(), getNodeModel(controller));
				}				
			}

		};
	}

}
