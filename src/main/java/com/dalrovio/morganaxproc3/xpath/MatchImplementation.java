/*
 * Callbacks that XPathMatchProcessor calls for each node matching its pattern, one per node kind,
 * with schema-typed elements and attributes sent to the element and attribute callbacks. Only the
 * document and element callbacks return a value: whether the processor still processes children.
 */
package com.dalrovio.morganaxproc3.xpath;

import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcError;

public interface MatchImplementation {
	public boolean matchedDocument(XPathMatchProcessor pProcessor,ModelNode pNode) throws DynamicXProcError;
	public boolean matchedElement(XPathMatchProcessor pProcessor,ModelNode pNode) throws DynamicXProcError;
	public void matchedAttribute(XPathMatchProcessor pProcessor,ModelNode pNode) throws DynamicXProcError;
	public void matchedText(XPathMatchProcessor pProcessor,ModelNode pNode) throws DynamicXProcError;
	public void matchedProcessingInstruction(XPathMatchProcessor pProcessor,ModelNode pNode) throws DynamicXProcError;
	public void matchedComment(XPathMatchProcessor pProcessor,ModelNode pNode) throws DynamicXProcError;
}
