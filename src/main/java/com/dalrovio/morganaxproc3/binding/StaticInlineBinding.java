/*
 * Wraps an inline document that is already built and returns that same document on evaluation,
 * without consulting the dynamic context.
 */
package com.dalrovio.morganaxproc3.binding;

import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxpath.nodes.NodeModel;
import com.dalrovio.morganaxproc3.documents.XProcDocument;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcContext;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcError;

import java.io.PrintWriter;

public class StaticInlineBinding implements StaticBinding{
	private final XProcDocument theDocument;
	
	public StaticInlineBinding(XProcDocument document){
		this.theDocument = document;
	}
	
	/**
	 * Leaves the document null, in which case evaluate returns null.
	 */
	public StaticInlineBinding(){
		theDocument = null;
	}
	
	public XProcDocument getDocument() {
		return theDocument;
	}
	
	public void dump(PrintWriter pw, NodeModel model) {
	}
	
	@Override
	public void setContextItem(PipeBinding item) {
		// Do nothing
	}

	/**
	 * No loading or copying takes place; every call returns the same instance.
	 */
	@Override
	public XdmItem evaluate(DynamicXProcContext context) throws DynamicXProcError {		
		return this.theDocument;
	}	
}
