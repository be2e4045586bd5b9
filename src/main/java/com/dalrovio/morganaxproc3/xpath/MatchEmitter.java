/*
 * Default handling for nodes that the pattern in XPathMatchProcessor does not match: each one is
 * copied as it stands to the processor's current emitter, so unmatched parts of the tree pass
 * through. Document starts and endUnmatched do nothing here and can be overridden. Attributes of
 * an unmatched element are sent one by one to unmatchedAttribute by the processor.
 */
package com.dalrovio.morganaxproc3.xpath;

import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcError;
import com.dalrovio.morganaxquery.XPathException;

public class MatchEmitter {
  
	public void unmatchedDocument(XPathMatchProcessor pProcessor,
			ModelNode pNode) throws DynamicXProcError {
		//Do nothing
	}

	/**
	 * Runs after the children of an unmatched element or document, before the element's end tag.
	 */
	public void endUnmatched(XPathMatchProcessor pProcessor,
			ModelNode pNode) throws DynamicXProcError {
		//Do nothing
	}

	/**
	 * Writes only the start tag and namespaces; XPathMatchProcessor.process calls endElement after
	 * the children and endUnmatched.
	 */
	public void unmatchedElement(XPathMatchProcessor pProcessor,
			ModelNode pNode) throws DynamicXProcError, XPathException {
		pProcessor.getEmitter().startElement(pNode.getNodeName(), pNode.getRawBaseURI());
		pProcessor.getEmitter().addNamespaces(pNode.getNamespaceNodes());
	}
	
	public void unmatchedAttribute(XPathMatchProcessor pProcessor,
			ModelNode pNode) throws DynamicXProcError, XPathException {
		pProcessor.getEmitter().addAttribute(pNode.getNodeName(), pNode.getXS_StringValue());
	}

	public void unmatchedText(XPathMatchProcessor pProcessor, ModelNode pNode)
			throws DynamicXProcError, XPathException {
		pProcessor.getEmitter().addText(pNode.getXS_StringValue());
	}

	public void unmatchedProcessingInstruction(
			XPathMatchProcessor pProcessor, ModelNode pNode)
			throws DynamicXProcError, XPathException {
		pProcessor.getEmitter().addProcessingInstruction(pNode.getNodeName(), pNode.getXS_StringValue());
	}

	public void unmatchedComment(XPathMatchProcessor pProcessor,
			ModelNode pNode) throws DynamicXProcError, XPathException {
		pProcessor.getEmitter().addComment(pNode.getXS_StringValue());
	}
}
