/*
 * Defines the p:xquery atomic step: a sequence input "source" of any media type, a single text or
 * XML "query" port, a sequence output "result", and the options "parameters" and "version". The
 * run method chooses an XQueryConnector from the requested version, or the context default when no
 * version is given. It then builds query text from the query document, compiles it against that
 * document's base URI and checks inputs and parameters for versions other than 3.1. Finally it
 * evaluates the query and writes the results. Each failure raises a dynamic error and returns
 * without writing to "result".
 */
package com.dalrovio.morganaxproc3.steplibraries.standardsteps;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.quasar.MessageSupplier;
import com.dalrovio.morganaxdm.Array;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmItemIterator;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.nodes.serializer.SerializerOptions;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxproc3.XProcCompiler;
import com.dalrovio.morganaxproc3.binding.MediatypeChecker;
import com.dalrovio.morganaxproc3.compiler.OptionDeclaration;
import com.dalrovio.morganaxproc3.compiler.PortDeclaration;
import com.dalrovio.morganaxproc3.compiler.StepSignature;
import com.dalrovio.morganaxproc3.connectors.XQueryConnector;
import com.dalrovio.morganaxproc3.connectors.XQueryException;
import com.dalrovio.morganaxproc3.connectors.XQueryExpression;
import com.dalrovio.morganaxproc3.documents.JSONDocument;
import com.dalrovio.morganaxproc3.documents.TextDocument;
import com.dalrovio.morganaxproc3.documents.XMLDocument;
import com.dalrovio.morganaxproc3.documents.XProcDocument;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcError;
import com.dalrovio.morganaxproc3.runtime.Serialization;
import com.dalrovio.morganaxproc3.runtime.XProcRuntimeException;
import com.dalrovio.morganaxproc3.runtime.XProcRuntimeException.DynamicErrors;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStep;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStepImplementation;
import com.dalrovio.morganaxquery.XPathException;

import java.net.URI;
import java.util.List;

import javax.xml.namespace.QName;

public class XQueryStep extends AtomicXProcStep {

	private final StepSignature theSignature;
	/**
	 * Step type; every error raised in run reports it through theSignature.getType().
	 */
	static final QName theStepName = new QName("http://www.w3.org/ns/xproc", "xquery");
	/**
	 * Namespace of the query root element that run rejects with XD0030 instead of serializing.
	 */
	static final String XQueryXNamespace = "http://www.w3.org/2005/XQueryX";
	/**
	 * Default serialization for an XML query that is not c:query; it omits the XML declaration so
	 * the serialized text begins with the element itself.
	 */
	static final Map serializerMap = new Map(Serialization.omit_xml_declaration_key, XS_Boolean.TRUE);
	
	/**
	 * Wrapper element whose string value is taken directly as the query text.
	 */
	private final static QName C_Query = new QName("http://www.w3.org/ns/xproc-step", "query", "c");

	private final static String Port_Query = "query";
	private final static QName Option_Version = new QName("version");
	private final static QName Option_Parameters = new QName("parameters");
	
	
	/*
	 * Constructor of XQueryStep: define all step parameters
	 */
	XQueryStep() {
		
		this.theSignature = new StepSignature();
		this.theSignature.setType(theStepName);
		
		// define all input ports
		this.theSignature.addInputPort(new PortDeclaration("source", true, true, MediatypeChecker.Any_Mediatype));
		// The query port takes a single text or XML document; run casts any non-text document to
		// XMLDocument.
		this.theSignature.addInputPort(new PortDeclaration(Port_Query, false, false, MediatypeChecker.TEXT_XML_MediatypeChecker));
		
		// define all output ports
		this.theSignature.addOutputPort(new PortDeclaration("result", true, true, MediatypeChecker.Any_Mediatype));
		
		// define all options
		this.theSignature.addDynamicOption(new OptionDeclaration(Option_Parameters, false, XProcCompiler.Optional_QNameMap));
		this.theSignature.addDynamicOption(new OptionDeclaration(Option_Version, false, SequenceType.STRING_ZERO_OR_ONE));
	
		}

	@Override
	public StepSignature getSignature() {
		return this.theSignature;
	}

	@Override
	public AtomicXProcStepImplementation getImplementation() {
		return new AtomicXProcStepImplementation() {

			@Override
			public void run(final MessageSupplier stepParams) throws SuspendExecution {
				
				// get inputs and options
				List<XProcDocument> inputXDocList = getXProcDocuments(stepParams, "source");
				XProcDocument queryXDoc = getXProcDocument(stepParams, Port_Query);
				XS_String versionOpt = (XS_String)getOptionValue(stepParams, Option_Version);
				Map params = (Map)getOptionValue(stepParams, Option_Parameters);
				if (params == null) {
					// An empty map keeps checkParameters and evaluate from receiving null.
					params = Map.EmptyMap;
				}
				
				XQueryConnector connector = null;
				// Used only in the XC0009 message; it keeps this text when no version option is
				// given.
				String s_version = "unspecified version";
				XQueryConnector.KnownXQueryVersion version = null;
				// Without a version, the context is asked for its connector by passing null, and
				// the version comes from that connector's default. With a version, the string is
				// parsed first, and if getVersion returns null no connector is looked up.
				if (versionOpt == null) {						
					connector = this.getDynamicContext(stepParams).getXQueryConnector(null);
					if (connector != null) {
						version = connector.getDefaultVersion();
					}
				} else {
					s_version = versionOpt.getStringValue();
					version = XQueryConnector.KnownXQueryVersion.getVersion(s_version); 
					if (version != null) {
						connector = this.getDynamicContext(stepParams).getXQueryConnector(version);
					}
				}
				// Reached when no connector exists for the chosen version, or the version string
				// was not recognised, so nothing can be compiled.
				if (connector == null) {
					raiseError(stepParams, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0009, theSignature.getType(),
							this.getStepName(stepParams), this.getLocator(stepParams), "Requested XQuery version '" + s_version + "' is not supported by choosen XQueryConnector.",
							this.getDynamicContext(stepParams).getNodeModel()));
					return;
				}
								
				// parse query document
				ModelNode qdoc = null;	
				String query = null;
				// A text query is used verbatim through toString; any other document is treated as
				// XML.
				if (queryXDoc instanceof TextDocument) {
					query = queryXDoc.toString();
				} else {
					XMLDocument qXDoc = (XMLDocument)queryXDoc;		
					// Takes the first element child of the document node, so leading comments,
					// processing instructions or text are skipped.
					qdoc = XQueryStep.this.getRootElement(qXDoc.getRepresentation());
					if (qdoc == null) { // raise error
						raiseError(stepParams, DynamicXProcError.makeError(DynamicErrors.XD0030, theSignature.getType(),
								this.getStepName(stepParams), this.getLocator(stepParams), "No proper query document found: " + qXDoc.getStringValue(), this.getDynamicContext(stepParams).getNodeModel()));
						return;
					}
					// Example: a root c:query containing "1+1" yields the query "1+1" from its
					// string value, and any markup inside it is dropped.
					if (C_Query.equals(qdoc.getNodeName().getValue())) {
						query = qdoc.getStringValue();
					} else if (XQueryXNamespace.equals(qdoc.getNodeName().getValue().getNamespaceURI())) {
						raiseError(stepParams, DynamicXProcError.makeError(DynamicErrors.XD0030, theSignature.getType(),
							this.getStepName(stepParams), this.getLocator(stepParams), "XQueryX not supported yet.", this.getDynamicContext(stepParams).getNodeModel()));
						return;						} else { 
						try {
							// A serialization property on the query document replaces the default
							// map; only the first item of that property value is used.
							Map serialization = XQueryStep.serializerMap;
							if (qXDoc.getProperties().contains(XProcCompiler.SerializationKey)) {
								serialization = (Map)qXDoc.getProperties().get(XProcCompiler.SerializationKey).first();
							}
							// Any other root element is serialized whole, and the markup itself
							// becomes the query text.
							query = qdoc.serialize(SerializerOptions.parseSerializationParameters(serialization));
						} catch (XPathException err) {
							raiseError(stepParams, DynamicXProcError.makeError(DynamicErrors.XD0030, theSignature.getType(),
								this.getStepName(stepParams), this.getLocator(stepParams), "No proper query document found: " + qdoc.getStringValue(), this.getDynamicContext(stepParams).getNodeModel()));
							return;
						}
					}
				}
				
				// The query document's base URI, not that of the source documents, is given to
				// compile.
				URI base_URI = queryXDoc.getBaseURI().getAsURI();
							
				// compile query
				XQueryExpression queryObj = null;
				try {
					// Static errors surface here as XQueryException and become XC0103, with the
					// full query text added to the message.
					queryObj = connector.compile(query, base_URI, version.toString(), this.getDynamicContext(stepParams));
				} catch (XQueryException err) { 
					raiseError(stepParams, DynamicXProcError.makeError(DynamicErrors.XC0103, theSignature.getType(),
						this.getStepName(stepParams), this.getLocator(stepParams), "Error during XQuery's static analysis: " + err.getMessage() + "\nQuery is '" + query + "'.", this.getDynamicContext(stepParams).getNodeModel()));
					return; 
				}
				
				// The restrictions apply only after a successful compile, and only when the
				// version is not XQUERY_3_1.
				if (version != XQueryConnector.KnownXQueryVersion.XQUERY_3_1) {
					if (!checkDocuments(inputXDocList)) {
						raiseError(stepParams, DynamicXProcError.makeError(DynamicErrors.XC0101, theSignature.getType(),
								this.getStepName(stepParams), this.getLocator(stepParams), "JSON maps or arrays cannot be used on port source if XQuery version <3.1 is used.", this.getDynamicContext(stepParams).getNodeModel()));
						return;
					}
					if (!checkParameters(params)) {
						raiseError(stepParams, DynamicXProcError.makeError(DynamicErrors.XC0102, theSignature.getType(),
								this.getStepName(stepParams), this.getLocator(stepParams), "Maps, arrays, and functions are not allowed if XQuery version <3.1 is used.", this.getDynamicContext(stepParams).getNodeModel()));
						return;
					}
				}
				
				try {
					// evaluate reports failure through its boolean result. Only on true are
					// getResults written to "result"; on false the connector's collected messages
					// go into XC0104.
					if (queryObj.evaluate(inputXDocList, params, this.getDynamicContext(stepParams))) {
						putXProcDocuments(stepParams, "result", queryObj.getResults());
					} else {
						raiseError(stepParams, DynamicXProcError.makeError(DynamicErrors.XC0104, theSignature.getType(),
								this.getStepName(stepParams), this.getLocator(stepParams), "Dynamic error occured while executing query: " + queryObj.getErrorMessages(), 
								this.getDynamicContext(stepParams).getNodeModel()));
					}
				} catch (XProcRuntimeException e) {
					// The exception's own code and text are kept, but the error is re-raised with
					// this step's type, name and locator.
					raiseError(stepParams, DynamicXProcError.makeError(e.getErrorCode(), theSignature.getType(),
							this.getStepName(stepParams), this.getLocator(stepParams), e.getErrorText(), 
							this.getDynamicContext(stepParams).getNodeModel()));
				}
			}						
			// Only JSON documents whose representation is a Map or Array fail. XML, text and other
			// JSON values pass, and an empty list returns true.
			private boolean checkDocuments(List<XProcDocument> docs) {
				for (XProcDocument xdoc: docs) {
					if (xdoc instanceof JSONDocument) {
						XdmSequence seq = ((JSONDocument)xdoc).getRepresentation();
						if (seq instanceof Map || seq instanceof Array) { return false; }
					}
				}
				return true;
			}
			// Only the map's values are checked, and only Map and Array items are rejected. An
			// XPathException while reading the values is treated as a failed check.
			private boolean checkParameters(Map params) {
				try {
					for (XdmItem item: params.values()) {
						if (item instanceof Map || item instanceof Array) { return false; }
					}
					return true;
				} catch (XPathException e) {
					return false;
				}
			}
			
		};
	}

	/**
	 * Returns the first element child of the given node, or null when there is none or when
	 * reading the child axis throws XPathException.
	 */
	private ModelNode getRootElement(ModelNode node) {
		try {
			XdmItemIterator iterator = node.getAxis(ModelNode.NodeAxis.CHILD).iterator();
			while (iterator.hasNext()) {
				ModelNode child = (ModelNode)iterator.next();
				if (child.getNodeKind() == ModelNode.NodeKinds.ELEMENT) {
					return child;
				}
			}
		} catch (XPathException e) {
			return null;
		}
		return null;
	}
	
}
