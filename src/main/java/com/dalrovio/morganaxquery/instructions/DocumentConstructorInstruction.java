/*
 * Builds a document node from the value of its content instructions. The content runs on a private
 * value stack, so the caller's stack only receives the finished node. Attribute items are
 * rejected, and the remaining items are turned into child nodes with the static helpers of
 * ElementConstructorInstruction. Those helpers are applied in the same order as for element
 * content: the sequence is built, document nodes are unwrapped, adjacent text is joined, and empty
 * text is dropped. The resulting node list is handed to the node model together with the static
 * base URI.
 */
package com.dalrovio.morganaxquery.instructions;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxdm.sequences.ItemList;
import com.dalrovio.morganaxpath.instructions.Instruction;
import com.dalrovio.morganaxpath.instructions.InstructionList;
import com.dalrovio.morganaxpath.instructions.ValueStack;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.nodes.NodeModel;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.Iterator;
import java.util.List;

/**
 * <BNF>DocumentConstructor::=document self</BNF> A document Constructor
 * constructs a Node.
 **/
public class DocumentConstructorInstruction
	extends Instruction
{
/**
 * Instructions whose value becomes the children of the new document; dump and rewrite forward to
 * this list as well.
 */
private final InstructionList theContent;

/**
 * Create a new Instruction object for document Nodes.
 *
 * @param content
 *            The Instructions for the evaluation of the content of the Node
 */
public DocumentConstructorInstruction(final InstructionList content)
{
	theContent = content;
}

@Override
public void exec(final ValueStack st, final DynamicXQueryContext c)
	throws XPathException
{
	final ValueStack value = new ValueStack();
	theContent.exec(value, c);
	// Content that leaves nothing on its private stack is treated as the empty sequence, which
	// yields a document with no children.
	XdmSequence seq = EmptySequence.EmptySequence;
	if (!value.isEmpty()) {
		seq = value.pop();
	}
	final NodeModel model = c.getConfiguration().getNodeModel();
	final ItemList items = new ItemList();
	final Iterator<XdmItem> iter = seq.iterator();
	while (iter.hasNext()) {
		final XdmItem item = iter.next();
		if (item instanceof ModelNode) {
			// Attributes are reported here, before conversion, because makeContentSequence would
			// otherwise copy them into the child list.
			error(((ModelNode) item).getNodeKind() == ModelNode.NodeKinds.ATTRIBUTE, new XPathException(
					XPathException.ExceptionCode.XPTY0004, "Attribute not allowed as child" + " of document constructor"), c.getConfiguration());
		}
		items.add(item);
	}
	// Example: the content (1, 2, <a/>) becomes the text node "1 2" followed by a copy of a.
	final List<ModelNode> tree = ElementConstructorInstruction.makeContentSequence(XdmSequence.wrap(items), c, model);
	ElementConstructorInstruction.removeDocumentNodes(tree);
	ElementConstructorInstruction.joinAdjacentTextNodes(tree, model);
	ElementConstructorInstruction.removeEmptyTextNodes(tree);
	final ModelNode document =
		model.makeDocument(tree, c.getStaticContext().getBaseURI());
	// A null result from the node model means it could not build a document from this child list.
	error(document == null, new XPathException(XPathException.ExceptionCode.INTERFACE_ERROR,
		"Cannot construct document node from this sequence"), c.getConfiguration());
	st.push(document);
}

@Override
public void dump(final int ind)
{
	tab(ind);
	System.out.println("DocumentConstructorInstruction");
	theContent.dump(ind + 1);

}

@Override
public void rewrite()
{
	theContent.rewrite();
}

}
