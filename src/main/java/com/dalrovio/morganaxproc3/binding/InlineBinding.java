/*
 * A binding whose document is written inline in the pipeline, stored as a TV_Document with an
 * optional content type, document properties and encoding. evaluate builds the actual node from
 * that document, and turns any XPath failure into an XProcRuntimeException. setContextItem records
 * the context supplier only for the parts that depend on the context item. Callers can use
 * isSupportedEncoding to validate an encoding name.
 */
package com.dalrovio.morganaxproc3.binding;

import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.nodes.NodeModel;
import com.dalrovio.morganaxpath.nodes.serializer.SerializerOptions;
import com.dalrovio.morganaxproc3.documents.XProcDocument;
import com.dalrovio.morganaxproc3.runtime.XProcRuntimeException;
import com.dalrovio.morganaxproc3.xpath.XPathEngine.XPathSelectorCapsule;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.configuration.VariableValueProvider;

import java.io.PrintWriter;

public class InlineBinding implements Binding { 
	
	private final TV_Document theDocument;
	private final String theEncoding;
	private final String theContentType;
	private final XPathSelectorCapsule theDocumentProperties;
	
	/**
	 * Also the only entry in Supported_Encodings, so it is the only name isSupportedEncoding
	 * accepts.
	 */
	public static final String DefaultEncoding = "base64";
	
	private static final String[] Supported_Encodings = {DefaultEncoding};
	
	/**
	 * Exact, case-sensitive match: "base64" is accepted, "BASE64" is rejected, and null gives
	 * false.
	 */
	public static boolean isSupportedEncoding(final String theEncoding) {
		
		for (String theSupportedEncoding : Supported_Encodings) {
			
			if (theSupportedEncoding.equals(theEncoding)) {
				return true;
			}
			
		}
		
		return false;
		
	}
	
	/**
	 * Both suppliers stay null until setContextItem finds a matching dependency.
	 */
	private PipeBinding theContextItemSupplier = null;
	private PipeBinding theDocumentPropertiesSupplier = null;
	
	public InlineBinding(final TV_Document theDocument, final String theContentType, final XPathSelectorCapsule theDocumentProperties, final String theEncoding) {
		this.theDocument = theDocument;
		this.theEncoding = theEncoding;
		this.theContentType = theContentType;
		this.theDocumentProperties = theDocumentProperties;
	}

	public String getContentType() {
		return theContentType;
	}
	
	public XPathSelectorCapsule getDocumentProperties() {
		return theDocumentProperties;
	}
	
	public String getEncoding() {
		return theEncoding;
	}
	
	public TV_Document getDocument() {
		return theDocument;
	}
	
	/**
	 * A serialization failure is printed as an "Error:" line instead of being thrown, so dumping
	 * never fails on a bad document.
	 */
	@Override
	public void dump(final PrintWriter pw, NodeModel theNodeModel) {

		try {
			pw.println(theDocument.getRawDocument().serialize(SerializerOptions.DEFAULT_VALUES));
		} catch (XPathException e) {
			pw.println("Error: " + e.getMessage());
		}
		
	}
	
	/**
	 * Passes the content type, base URI, document node, variables and node base and offset
	 * straight to the TV_Document, and returns the node it builds.
	 */
	public ModelNode evaluate(final XProcDocument theDocumentNode, final XS_AnyURI theBaseURI, final VariableValueProvider theVariables, final int theNodeBase, final int theNodeOffset) throws XProcRuntimeException {
		
		final ModelNode theModelNode;
		
		try {
			
			theModelNode = theDocument.evaluate(theContentType, theBaseURI, theDocumentNode, theVariables, theNodeBase, theNodeOffset);
			
		} catch (XPathException e) {
			
			// XPTY0004 maps to XD0036, errors in the XProc error namespace that name a DynamicErrors
			// constant keep their own code, and everything else becomes XD0050.
			if (e.getExceptionCode() == XPathException.ExceptionCode.XPTY0004) {
				
				throw new XProcRuntimeException(XProcRuntimeException.DynamicErrors.XD0036, "Unable to build inline document with TVT: " + " XPath error (" + e.getExceptionCode().toString() + "): " + e.getMessage());
				
			} else if (XProcRuntimeException.dynamicErrorOf(e.getErrorName()) != null) {
				
				throw new XProcRuntimeException(XProcRuntimeException.dynamicErrorOf(e.getErrorName()), e.getRawMessage());
				
			} else {
				
				throw new XProcRuntimeException(XProcRuntimeException.DynamicErrors.XD0050, "Unable to build inline document with TVT: " + " XPath error (" + e.getExceptionCode().toString() + "): " + e.getMessage());
				
			}
			
		}

		return theModelNode;
		
	}


	/**
	 * The document and the properties are checked separately, so one supplier may be set while the
	 * other stays null.
	 */
	@Override
	public void setContextItem(final PipeBinding contextbinding) {
		
		if (theDocument.dependsOnContextItem()) {
			this.theContextItemSupplier = contextbinding;
		}
		
		if (theDocumentProperties != null && theDocumentProperties.dependsOnContextItem()) {
			theDocumentPropertiesSupplier = contextbinding;
		}
		
	}

	public PipeBinding getContextItemSupplier() {
		return theContextItemSupplier;
	}

	public PipeBinding getDocumentPropertiesSupplier() {
		return theDocumentPropertiesSupplier;
	}
	
}
