/*
 * Holds what is needed to load a document at run time: an href expression capsule, a base URI, an
 * optional content type, document properties and parameters, the source position and a URI space.
 * Evaluation hands the whole binding to the dynamic context's loadDocument, which can read these
 * values through the getters.
 */
package com.dalrovio.morganaxproc3.binding;

import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxpath.nodes.NodeModel;
import com.dalrovio.morganaxpath.nodes.serializer.SerializerOptions;
import com.dalrovio.morganaxproc3.compiler.XProcEventSourcePosition;
import com.dalrovio.morganaxproc3.morganapkg.MorganaPKG;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcContext;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcError;
import com.dalrovio.morganaxproc3.xpath.XPathEngine;
import com.dalrovio.morganaxquery.XPathException;

import java.io.PrintWriter;

public class StaticDocumentBinding implements StaticBinding{	
	private final XPathEngine.XdmValueCapsule theHREF;
	private final XS_AnyURI theBaseURI;	
	private final String theContentType;	
	private final Map theDocumentProperties;
	private final Map theParameters;
	private final XProcEventSourcePosition thePosition;
	private final MorganaPKG.UriSpaces theUriSpace;
	
	public StaticDocumentBinding(XPathEngine.XdmValueCapsule href,
								 XS_AnyURI documentBaseURI,
								 XProcEventSourcePosition position,
								 MorganaPKG.UriSpaces uriSpace){
		// Shorter form for a plain href: content type, document properties and parameters are all
		// null.
		this(href, null, documentBaseURI, null, null, position, uriSpace);
	}

	public StaticDocumentBinding(XPathEngine.XdmValueCapsule href,
			 					 String contentType,
			 					 XS_AnyURI documentBaseURI,
			 					 Map documentProperties,
			 					 Map parameters,
			 					 XProcEventSourcePosition position,
			 					 MorganaPKG.UriSpaces uriSpace){		
		this.theHREF = href;		
		this.theBaseURI = documentBaseURI;
		this.theContentType = contentType;
		this.theDocumentProperties = documentProperties;
		this.theParameters = parameters;
		this.thePosition = position;
		this.theUriSpace = uriSpace;
	}
	
	/**
	 * Prints the serialized href value; if serialization fails, it prints the exception message
	 * instead of propagating it.
	 */
	public void dump(PrintWriter pw, NodeModel model) {
		try {
			pw.println(theHREF.getValue().serialize(SerializerOptions.DEFAULT_VALUES));
		} catch (XPathException e) {
			pw.println("Exception: " + e.getMessage());
		}
	}
	
	public XPathEngine.XdmValueCapsule getHRef(){
		return theHREF;
	}
	
	public Map getDocumentProperties(){
		return theDocumentProperties;
	}
	
	public Map getParameters(){
		return theParameters;
	}
	
	public String getContentType(){
		return theContentType;
	}
	
	public XS_AnyURI getBaseURI() {
		return theBaseURI;
	}
	
	public XProcEventSourcePosition getSourcePosition(){
		return thePosition;
	}
	 
	public MorganaPKG.UriSpaces getUriSpace(){
		return theUriSpace;
	}
	
	/**
	 * Ignored: loading depends only on the stored settings, not on a context item.
	 */
	@Override
	public void setContextItem(PipeBinding item) {
		// Do nothing
	}
	
	/**
	 * Passes this binding itself rather than a resolved URI, so the context sees every stored
	 * setting; any DynamicXProcError from loading propagates to the caller.
	 */
	@Override
	public XdmItem evaluate(DynamicXProcContext context) throws DynamicXProcError {		
		return context.loadDocument(this);
	}
}
