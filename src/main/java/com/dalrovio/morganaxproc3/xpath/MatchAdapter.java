/*
 * Base for match implementations where any matched node is unexpected unless a subclass says
 * otherwise: each callback passes the node to the abstract unexpectedNode. Subclasses override
 * only the node kinds they handle.
 */
package com.dalrovio.morganaxproc3.xpath;

import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcError;

public abstract class MatchAdapter implements MatchImplementation {
	public abstract void unexpectedNode(ModelNode pNode) throws DynamicXProcError;
	
	@Override
	public boolean matchedDocument(XPathMatchProcessor pProcessor, ModelNode pNode)
			throws DynamicXProcError {
		unexpectedNode(pNode);
		// False makes XPathMatchProcessor.process skip this node's children and its end tag.
		return false;
	}

	@Override
	public boolean matchedElement(XPathMatchProcessor pProcessor, ModelNode pNode)
			throws DynamicXProcError {
		unexpectedNode(pNode);
		return false;
	}
	
	@Override
	public void matchedAttribute(XPathMatchProcessor pProcessor,
			ModelNode pNode) throws DynamicXProcError {
		unexpectedNode(pNode);
	}

	@Override
	public void matchedText(XPathMatchProcessor pProcessor, ModelNode pNode)
			throws DynamicXProcError {
		unexpectedNode(pNode);
	}

	@Override
	public void matchedProcessingInstruction(XPathMatchProcessor pProcessor,
			ModelNode pNode) throws DynamicXProcError {
		unexpectedNode(pNode);
	}

	@Override
	public void matchedComment(XPathMatchProcessor pProcessor,
			ModelNode pNode) throws DynamicXProcError {
		unexpectedNode(pNode);		
	}
	
}
