/*
 * Runs a stylesheet compiled by JAXPXSLTConnector by reusing the one Transformer passed to the
 * constructor. Each applyTemplates call installs a new error listener and a URI resolver that
 * loads resources through the XProc context, then resets the parameters. It transforms the first
 * source into a node-model receiver and wraps each resulting node as an XML document. Failures are
 * not thrown but stored on the returned XSLTResult, flagged as termination when the message starts
 * with a known prefix. No extension functions are offered, and callFunction returns the empty
 * sequence.
 */
package com.dalrovio.morganaxproc3.xslt.jaxpconnector;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_AnyAtomicType;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.nodes.ModelNodeReceiver;
import com.dalrovio.morganaxpath.nodes.NodeModel;
import com.dalrovio.morganaxproc3.connectors.FunctionDescriptor;
import com.dalrovio.morganaxproc3.connectors.XSLTConnector.KnownXSLTVersion;
import com.dalrovio.morganaxproc3.connectors.XSLTException;
import com.dalrovio.morganaxproc3.connectors.XSLTStylesheet;
import com.dalrovio.morganaxproc3.documents.XMLDocument;
import com.dalrovio.morganaxproc3.documents.XProcDocument;
import com.dalrovio.morganaxproc3.filesystem.XProcFilesystem;
import com.dalrovio.morganaxproc3.morganapkg.MorganaPKG;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcContext;
import com.dalrovio.morganaxquery.XPathException;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

public class JAXPXSLTStylesheet extends XSLTStylesheet {

	/**
	 * Replaced on every applyTemplates call.
	 */
	private		    TransformErrorListener 		errorListener 		= null;
	private final	Transformer					theTemplate;
	
	public JAXPXSLTStylesheet(final Transformer theTemplate) {
		this.theTemplate = theTemplate;
	}

	/**
	 * Empty and shared by all instances, so getFunctionDescriptors reports no extension functions.
	 */
	private final static List<FunctionDescriptor> theFunctions = new ArrayList<FunctionDescriptor>(0);
	@Override
	public List<FunctionDescriptor> getFunctionDescriptors() { return theFunctions; }

	/**
	 * Workaround for missing exception codes when terminating
	 */
	private final static String 				KnownTerminationMessages[] 			= {"Processing terminated by xsl:message",
																					   "Stylesheet directed termination",
																					   "Formatvorlage hat die Beendigung ausgelöst",
																					   "La feuille de style a provoqué l'arrêt",
																					   "Terminación de hoja de estilos dirigida"};

	/**
	 * Only the first entry of sources is transformed. An empty list, or a first entry that isn't
	 * an XMLDocument, returns a result carrying an error without running the transformation.
	 */
	@Override
	public XSLTResult applyTemplates(
			final List<XProcDocument>		sources, 
			final XdmItem 					contextItem,
			final boolean					populateDefaultCollection,
			/* The XSLT version for the defaultmode */
			final KnownXSLTVersion			version,
			final Map 									parameters,
			final XS_AnyURI 							baseURI,
			final XS_QName 								initialMode,
			final XS_QName 								initialTemplate,
			final DynamicXProcContext					ctx,
			final boolean								resetState
		) {

		final XSLTResult xsltResult = new XSLTResult();

		// A XSLT 1.0 must have at least one source:
		if (sources.size() == 0) {
            xsltResult.setError(new XSLTException("No source document provided for XSLT 1 transformation"));
            return xsltResult;
        }

		if (!(sources.get(0) instanceof XMLDocument)) {
            xsltResult.setError(new XSLTException("Document on port 'source' must be an XML document for XSLT 1 transformation"));
            return xsltResult;
        }

		// Create an error listener

		errorListener = new TransformErrorListener();
		// The Transformer is shared across calls, so the listener, resolver and parameters are
		// reset on each run instead of being set once.
		theTemplate.setErrorListener(errorListener);

		// Create an URI-Resolver
		theTemplate.setURIResolver(new URIResolver() {
            @Override
            public Source resolve(final String href, final String base) throws TransformerException {

                try {
                    // href is resolved against base in the RESOURCE URI space of the XProc
                    // context, so documents the running stylesheet loads, such as through
                    // document(), use the pipeline's resource lookup.
                    final XProcFilesystem.ResourceDescriptor myRes = ctx.getResourceDescriptor(href, base, MorganaPKG.UriSpaces.RESOURCE);
					// The reader decodes with the resource's charset. The resolved URI becomes the
					// system ID, so relative references inside the loaded document resolve against
					// it.
					return new StreamSource(new InputStreamReader(myRes.getInputStream(), myRes.getCharset()), myRes.getURI().toString());
                }
                catch (final Exception e) {
                    // Any failure, checked or not, becomes a TransformerException whose message
                    // appends the original exception class name in brackets.
                    throw new TransformerException(e.getMessage() + " [" + e.getClass().getName() + "]");
                }

            }
        });

		// Create output receiver

		XS_AnyURI myBaseURI = null;
		// With no base URI given, the receiver is created with a null base URI.
		if (baseURI != null) {
			myBaseURI = baseURI;
		}

		// Create result receiver:
		final ModelNodeReceiver receiver = ctx.getNodeModel().newReceiver(myBaseURI, true, Map.EmptyMap);

		// Transform

		try {

			// Set the parameters:
			theTemplate.clearParameters();
			// Parameters from an earlier run on this shared Transformer were cleared just above.
			// Each map key's string value becomes the parameter name.
			final Iterator keys = parameters.keys().iterator();
			while (keys.hasNext()) {
				final XdmItem key = (XdmItem) keys.next();
				final XdmSequence value = parameters.get((XS_AnyAtomicType) key);
				// Values are passed as their string value, so a typed or multi-item sequence
				// reaches the stylesheet as a single string.
				theTemplate.setParameter(key.getStringValue(), value.getStringValue());
			}

			// Execute the transformation:
			theTemplate.transform(sources.get(0).asSource(), receiver);

			final List<XProcDocument> myPrimaryResult = new ArrayList<XProcDocument>();
			// Each node the receiver collected becomes one application/xml document with empty
			// properties, in receiver order.
			for (final ModelNode myResult : receiver.getResult()) {
				myPrimaryResult.add(XProcDocument.makeXProcDocument("application/xml",
																	Map.EmptyMap,
																	myResult,
																	null,
																	null)
				);
			}

			xsltResult.setPrimaryResult(myPrimaryResult);
		}
		catch (final Exception e) {
			
			// A message starting with one of KnownTerminationMessages, for example "Stylesheet
			// directed termination", sets the flag. A null message skips the check and leaves it
			// false.
			boolean bTerminate = false;
			if (e.getMessage() != null) {
				for (String myKnown : KnownTerminationMessages) {
					if (e.getMessage().startsWith(myKnown)) {
						bTerminate = true;
						break;
					}
				}
				
			}
			xsltResult.setError(new XSLTException(e.getMessage(), bTerminate));
		}

		return xsltResult;

	}

	@Override
	public XdmSequence	callFunction(
		final QName							name, 
		final List<XdmSequence>				params, 
		final NodeModel						nodemodel) throws XPathException {
		// Returns the empty sequence for any name and arguments.
		return EmptySequence.EmptySequence;
	}
}
