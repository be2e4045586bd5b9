/*
 * Wraps a static binding as a message chunk that stays unresolved until a step asks for its
 * document. makeDocument loads a document binding through the dynamic context, hands back an
 * inline binding's own document, and returns null for any other binding kind.
 */
package com.dalrovio.morganaxproc3.runtime.datamodel;

import com.dalrovio.mopl.data.MessageChunk;
import com.dalrovio.morganaxproc3.binding.StaticBinding;
import com.dalrovio.morganaxproc3.binding.StaticDocumentBinding;
import com.dalrovio.morganaxproc3.binding.StaticInlineBinding;
import com.dalrovio.morganaxproc3.documents.XProcDocument;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcContext;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcError;

/**
 * Implements a MessageChunk class for containing a default binding. 
 *
 */
public class DefaultBindingMessage implements MessageChunk {
	
	private final StaticBinding theBinding;
	
	public DefaultBindingMessage(final StaticBinding binding) {
		theBinding = binding;
	}

	@Override
	public boolean isTrue() {
		return false;
	}

	/**
	 * The null result reaches callers unchanged; getXProcDocuments in
	 * AtomicXProcStepImplementation adds it to its document list as is.
	 */
	public XProcDocument makeDocument(final DynamicXProcContext dynamicContext) throws DynamicXProcError {
		if (theBinding instanceof StaticDocumentBinding)
			return dynamicContext.loadDocument((StaticDocumentBinding)theBinding);
		if (theBinding instanceof StaticInlineBinding)
			return ((StaticInlineBinding)theBinding).getDocument();
		return null;
	}
	
	public String toString() {
		// Shows only the binding's class name, not its content, so two bindings of the same kind
		// print alike.
		return theBinding.getClass().getName();
	}

}
