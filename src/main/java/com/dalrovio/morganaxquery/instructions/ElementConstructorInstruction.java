/*
 * Builds an element node, either from a direct constructor with literal text, CDATA and nested
 * constructors or from a computed constructor with a single content expression. exec opens a level
 * of statically known namespaces and pushes the new element on the construction stack while its
 * content is evaluated, so nested constructors see it as their parent. Both levels are closed
 * again after the children are added. The content is normalized by static helpers that
 * DocumentConstructorInstruction also uses, in a fixed order: build the sequence, unwrap document
 * nodes, join adjacent text, drop empty text. Attribute order and duplicate names are then checked
 * before each node is added to the element.
 */
package com.dalrovio.morganaxquery.instructions;

import com.dalrovio.morganaxdm.Array;
import com.dalrovio.morganaxdm.XS_AnyType;
import com.dalrovio.morganaxdm.XS_Untyped;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxdm.XdmValue;
import com.dalrovio.morganaxpath.instructions.BlockInstruction;
import com.dalrovio.morganaxpath.instructions.Instruction;
import com.dalrovio.morganaxpath.instructions.InstructionList;
import com.dalrovio.morganaxpath.instructions.ValueStack;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.nodes.ModelNodeEmitter;
import com.dalrovio.morganaxpath.nodes.NodeModel;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.StaticXQueryContext;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.configuration.XQueryConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * <BNF>ElemConstr ::= ElementContructor Attr* ElementEnd
 * | ElementContructor Attr* Content* ElementEnd
 * | 'element' NameExpr '{' ContentExpr? '}'</BNF> An Instruction for
 * processing ElementConstructors.
 */
public class ElementConstructorInstruction
	extends NamedConstructorInstruction
{
/**
 * Either the mixed list of a direct constructor or one expression whose value is the whole
 * content; null means the element has no children.
 */
private final InstructionList theContentExpression;
private final boolean isDirectMode;
/**
 * Pairs of prefix at index 0 and namespace URI at index 1; null for computed constructors.
 */
private final String[][] theDeclaredNamespaces;

/**
 * Creates an ElementConstructorInstruction.
 *
 * @param eName
 *            the name of the Element to be created
 * @param eContentExpression
 *            the expression that evaluates to the content of the Element
 */
public ElementConstructorInstruction(final QName eName,
	final InstructionList eContentExpression)
{
	this(eName, null, null, eContentExpression, false);
}
/**
 * Creates an ElementConstructorInstruction.
 *
 * @param eNameExpression
 *            the expression that evaluates to the name of the Element to be
 *            created
 * @param eContentExpression
 *            the expression that evaluates to the content of the Element
 */
public ElementConstructorInstruction(final InstructionList eNameExpression,
	final InstructionList eContentExpression)
{
	this(null, eNameExpression, null, eContentExpression, false);
}

/**
 * Creates an ElementConstructorInstruction.
 *
 * @param eName
 *            the name of the Element to be created
 * @param eDeclaredNamespaces
 *            the namespaces declared on this element
 * @param eContentExpression
 *            the expression that evaluates to the content of the Element
 */
public ElementConstructorInstruction(final QName eName,
	final String[][] eDeclaredNamespaces,
	final InstructionList eContentExpression)
{
	// Only this constructor, which takes declared namespaces, selects direct mode.
	this(eName, null, eDeclaredNamespaces, eContentExpression, true);
}

private ElementConstructorInstruction(final QName eName,
	final InstructionList eNameExpression,
	final String[][] eDeclaredNamespaces,
	final InstructionList eContentExpression, final boolean pDirectModus)
{
	super(eName, eNameExpression);
	theContentExpression = eContentExpression;
	isDirectMode = pDirectModus;
	theDeclaredNamespaces = eDeclaredNamespaces;
}

@Override
public void exec(final ValueStack st, final DynamicXQueryContext c)
	throws XPathException
{
	// The new level is opened first so the element's own declarations are in place before its name
	// is computed and its content is evaluated.
	c.getStaticContext().getStaticallyKnownNamespaces().newLevel();
	if (theDeclaredNamespaces != null) {
		for (int i = 0; i < theDeclaredNamespaces.length; i++) {
			final String prefix = theDeclaredNamespaces[i][0];
			// The xml prefix is skipped and never redeclared on the level.
			if (!"xml".equals(prefix)) {
				c.getStaticContext().getStaticallyKnownNamespaces().declareCheckedNamespace(prefix, theDeclaredNamespaces[i][1]);
			}
		}
	}
	int slot = 0;
	final QName name = makeNodeName(c, "ElementConstructor", true);
	final NodeModel model = c.getConfiguration().getNodeModel();
	ModelNode parent = null;
	// The element currently under construction, if any, becomes the parent of the new one.
	if (!c.getConstructionStack().isEmpty()) {
		parent = c.getConstructionStack().peek();
	}
	final ModelNode element =
		model.makeElement(name, theDeclaredNamespaces, parent, makeElementType(c));
	// Kept on the construction stack until all children are added, so nested constructors run
	// during content evaluation find it with peek.
	c.getConstructionStack().push(element);
	int attributesLength = 0;
	if (theContentExpression != null) {
		List<ModelNode> content = null;
		if (isDirectMode) {
			content = makeContentNodesFromDirectConstructor(st, c, model);
		} else {
			content = makeContentNodesFromComputedConstructor(c, model);
		}
		// This runs for both modes, so computed content, already checked for attributes, is
		// checked a second time here.
		checkNodeSequence(content, c.getConfiguration());
		try {
			for (int i = 0; i < content.size(); i++) {
				ModelNode newNode = content.get(i);
				if (newNode.getNodeKind() == ModelNode.NodeKinds.ATTRIBUTE) {
					final QName qname = newNode.getNodeName().getValue();
					// If the attribute's prefix is already bound on the element to a different
					// URI, an x is appended until a free prefix or one with the same URI is found;
					// for example, p bound to u1 with an attribute in u2 gives px if px is
					// unbound.
					if (!"".equals(qname.getPrefix())) {
						// rename the prefix if it is already bound to another URI
						String prefix = qname.getPrefix();
						String oldURI = element.getUriForPrefix(prefix);
						while (oldURI != null &&
							!oldURI.equals(qname.getNamespaceURI())) {
							prefix += "x";
							oldURI = element.getUriForPrefix(prefix);
						}
						// Only a renamed prefix forces a new attribute node, which keeps the local
						// name and string value.
						if (!prefix.equals(qname.getPrefix())) {
							newNode =
								model.makeAttribute(new QName(qname.getNamespaceURI(), qname.
													getLocalPart(), prefix), newNode.getTypedValue().getStringValue());
						}
					}
					if ("xml".equals(qname.getPrefix()) &&
						"base".equals(qname.getLocalPart())) {

					}
				}
				model.addChild(element, newNode);
			}
		} catch (final Exception e) {
			error(new XPathException(XPathException.ExceptionCode.INTERNAL_ERROR,
				"Exception raised by " + model.getClass().getName() +
					" with addChildren: [" + e.getClass().getName() + "] " +
					e.getMessage()), c.getConfiguration());
		}
	}
	// The construction stack and the namespace level are restored only after the element is
	// complete, matching the push and newLevel at the start.
	c.getConstructionStack().pop();
	st.push(element);
	c.getStaticContext().getStaticallyKnownNamespaces().clearLevel();
}

/**
 * Handles each content item by kind: literal text and CDATA become text nodes verbatim, without
 * the whitespace normalization that attribute values get. Nested constructors run on the shared
 * stack and contribute the first node they push. Enclosed blocks run on a private stack and go
 * through makeContentSequence; any other instruction type is an internal error.
 */
private List<ModelNode> makeContentNodesFromDirectConstructor(
	final ValueStack st, final DynamicXQueryContext c, final NodeModel model)
	throws XPathException
{
	final ArrayList<ModelNode> content = new ArrayList<ModelNode>();
	for (int i = 0; i < theContentExpression.size(); i++) {
		final Instruction inst = theContentExpression.get(i);
		if (inst instanceof LiteralStringValueInstruction) {
			content.add(model.makeTextNode(((LiteralStringValueInstruction) inst).getValue()));
		} else if (inst instanceof CDataSectionInstruction) {
			content.add(model.makeTextNode(((CDataSectionInstruction) inst).getValue()));
		} else if (inst instanceof ElementConstructorInstruction ||
			inst instanceof TextAndCommentConstructorInstruction ||
			inst instanceof PIConstructorInstruction ||
			inst instanceof AttributeConstructorInstruction) {
			inst.exec(st, c);
			final XdmSequence v = st.pop();
			if (!v.isEmpty()) {
				if (v.first() instanceof ModelNode) {
					content.add((ModelNode) v.first());
				}
			}
		} else if (inst instanceof BlockInstruction) {
			final ValueStack stack = new ValueStack();
			inst.exec(stack, c);
			final XdmSequence v = stack.pop();
			if (!v.isEmpty()) {
				content.addAll(makeContentSequence(v, c, model));
			}
		} else {
			throw new XPathException(XPathException.ExceptionCode.INTERNAL_ERROR,
				"Unexpected type of inst:" +
					inst.getClass().getSimpleName());
		}
	}
	removeDocumentNodes(content);
	joinAdjacentTextNodes(content, model);
	removeEmptyTextNodes(content);
	return content;
}

/**
 * Evaluates the whole content on a private stack; an empty result gives an empty list. After
 * normalization, an attribute may only appear at index 0 or right after another attribute. Two
 * attributes with an equal QName, meaning the same namespace URI and local name whatever the
 * prefix, are an XQDY0025 error.
 */
private List<ModelNode> makeContentNodesFromComputedConstructor(
	final DynamicXQueryContext c, final NodeModel model) throws XPathException
{
	final ValueStack st = new ValueStack();
	theContentExpression.exec(st, c);
	final XdmSequence seq = st.pop();
	if (!seq.isEmpty()) {
		final List<ModelNode> content = makeContentSequence(seq, c, model);
		removeDocumentNodes(content);
		joinAdjacentTextNodes(content, model);
		removeEmptyTextNodes(content);
		final HashMap<QName, Boolean> attributes =
			new HashMap<QName, Boolean>();
		for (int i = 0; i < content.size(); i++) {
			if (content.get(i).getNodeKind() ==
				ModelNode.NodeKinds.ATTRIBUTE) {
				if (i != 0 &&
					content.get(i - 1).getNodeKind() !=
					ModelNode.NodeKinds.ATTRIBUTE) {
					error(new XPathException(XPathException.ExceptionCode.XQTY0024,
						"Attribute must be first element in list or " +
							"follow an attribute"), c.getConfiguration());
				}
				final QName qName = content.get(i).getNodeName().getValue();
				if (attributes.containsKey(qName)) {
					error(new XPathException(XPathException.ExceptionCode.XQDY0025,
						"Cannot construct element with two attributes " +
							"named '" + qName.toString() + "'."), c.getConfiguration());
				}
				attributes.put(qName, Boolean.TRUE);
			}
		}
		return content;
	}
	return new ArrayList<ModelNode>();
}

@Override
public void dump(final int ind)
{
	tab(ind);
	System.out.print("ElementConstructorInstruction");
	super.dump(ind);
	if (theContentExpression != null) {
		tab(ind + 1);
		System.out.println("Content expression:");
		theContentExpression.dump(ind + 2);
	}
}

@Override
public void rewrite()
{
	if (theContentExpression != null) {
		theContentExpression.rewrite();
	}
}

/**
 * Converts an item sequence into content nodes. Runs of atomic values become one text node, with a
 * single space between adjacent values; for example, (1, 2, <a/>, 3) gives text "1 2", a copy of
 * a, then text "3". Arrays are flattened and converted recursively.
 */
protected static final List<ModelNode> makeContentSequence(
	final XdmSequence value, final DynamicXQueryContext c,
	final NodeModel model) throws XPathException
{
	final ArrayList<ModelNode> content = new ArrayList<ModelNode>();
	StringBuilder text = new StringBuilder();
	boolean isLastAtomic = false;
	final Iterator<XdmItem> iter = value.iterator();
	while (iter.hasNext()) {
		final XdmItem v = iter.next();
		if (v instanceof XdmValue) {
			// adjacent atomic values are separated by a single space
			if (isLastAtomic) {
				text.append(" ");
			}
			text.append(v.getStringValue());
			isLastAtomic = true;
			continue;
		}

		if (v instanceof ModelNode) {
			isLastAtomic = false;
			// Pending atomic text is flushed before the node so document order is kept.
			if (text.length() != 0) {
				content.add(model.makeTextNode(text.toString()));
				text = new StringBuilder();
			}
			// An attribute cannot be a child of the emitter's document, so it is copied directly.
			if (((ModelNode) v).getNodeKind() == ModelNode.NodeKinds.ATTRIBUTE) {
				content.add(model.makeAttribute(((ModelNode) v).getNodeName().getValue(), v.getStringValue()));
				continue;
			}
			boolean preserve = false;
			boolean inherit = false;
			if (!((ModelNode) v).isDirectlyConstructed()) {
				preserve = !c.getStaticContext().getPreserveNamespaceInCopy();
				inherit = !c.getStaticContext().getInheritNamespaceInCopy();
			}
			// Non-attribute nodes are copied by emitting them into a fresh document and taking
			// that document's first child, so the content holds copies rather than the original
			// nodes.
			final ModelNodeEmitter en = model.newEmitter(null);
			en.emit((ModelNode) v);
			final XdmSequence childs =
				en.getDocument().getAxis(ModelNode.NodeAxis.CHILD);
			if (!childs.isEmpty()) {
				content.add((ModelNode) childs.first());
			}
			continue;
		}

		if (v instanceof Array) {
			content.addAll(makeContentSequence(((Array) v).flatten(), c, model));
		}
	}
	if (text.length() != 0) {
		try {
			content.add(model.makeTextNode(text.toString()));
		} catch (final OutOfMemoryError e) {
			throw new XPathException(XPathException.ExceptionCode.XPDY0130,
				"Limit exceeded: Sequence to long.");
		}
	}
	return content;
}

/**
 * Replaces each document node with copies of its children at the same position; for example, [t,
 * doc(a, b), c] becomes [t, a', b', c]. The index is not advanced after a replacement, so the
 * first inserted child is examined next.
 */
protected static final void removeDocumentNodes(final List<ModelNode> list)
	throws XPathException
{
	int i = 0;
	while (i < list.size()) {
		if (list.get(i).getNodeKind() == ModelNode.NodeKinds.DOCUMENT_NODE) {
			final XdmSequence children =
				list.get(i).getAxis(ModelNode.NodeAxis.CHILD);
			list.remove(i);
			int pos = 0;
			final Iterator<XdmItem> iter = children.iterator();
			while (iter.hasNext()) {
				final ModelNode n =
					(ModelNode) iter.next();
				final ModelNodeEmitter en =
					n.getNodeModel().newEmitter(n.getBaseURI());
				en.emit(n);
				final XdmSequence childs =
					en.getDocument().getAxis(ModelNode.NodeAxis.CHILD);
				if (!childs.isEmpty()) {
					list.add(i + pos, (ModelNode) childs.first());
				}
				pos++;
			}
		} else {
			i++;
		}
	}
}

/**
 * Merges a text node with the following text node and stays at the same index, so runs of any
 * length collapse into one; for example, "x", "y", "z" becomes "xy", "z" and then "xyz".
 */
protected static final void joinAdjacentTextNodes(
	final List<ModelNode> list, final NodeModel model)
{
	int i = 0;
	while (i < list.size()) {
		if (list.get(i).getNodeKind() == ModelNode.NodeKinds.TEXT &&
			i + 1 < list.size() &&
			list.get(i + 1).getNodeKind() == ModelNode.NodeKinds.TEXT) {
			final ModelNode textNode =
				model.makeTextNode(list.get(i).getStringValue() +
					list.get(i + 1).getStringValue());
			// The merged node is inserted at i, and the two originals, now at i+1 and i+2, are
			// both removed at i+1.
			list.add(i, textNode);
			list.remove(i + 1);
			list.remove(i + 1);
		} else {
			i++;
		}
	}
}

/**
 * Drops text nodes whose string value has zero length; callers run this after joining adjacent
 * text.
 */
protected static void removeEmptyTextNodes(final List<ModelNode> list)
{
	int i = 0;
	while (i < list.size()) {
		if (list.get(i).getNodeKind() == ModelNode.NodeKinds.TEXT &&
			list.get(i).getStringValue().length() == 0) {
			list.remove(i);
		} else {
			i++;
		}
	}

}

/**
 * Once any non-attribute node has been seen, a later attribute is an XQTY0024 error; a repeated
 * attribute QName is an XQDY0025 error.
 */
private void checkNodeSequence(final List<ModelNode> c,
	final XQueryConfiguration configuration) throws XPathException
{
	final HashMap<QName, Boolean> attributes = new HashMap<QName, Boolean>();
	boolean fMetNodeNotAttribute = false;
	for (int i = 0; i < c.size(); i++) {
		if (c.get(i).getNodeKind() == ModelNode.NodeKinds.ATTRIBUTE) {
			if (fMetNodeNotAttribute) {
				error(new XPathException(XPathException.ExceptionCode.XQTY0024,
					"Attribute must not follow content."), configuration);
			}
			final QName qName = c.get(i).getNodeName().getValue();
			if (attributes.containsKey(qName)) {
				error(new XPathException(XPathException.ExceptionCode.XQDY0025,
					"Attribute '" + qName.toString() +
						"' declared twice"), configuration);
			}
			attributes.put(qName, Boolean.TRUE);
		} else {
			fMetNodeNotAttribute = true;
		}
	}
}

/**
 * Construction mode strip annotates the new element as xs:untyped, and every other mode annotates
 * it as xs:anyType.
 */
private Class<? extends XS_AnyType> makeElementType(final DynamicXQueryContext c)
{
	if (c.getStaticContext().getConstructionMode() ==
		StaticXQueryContext.Modes.STRIP)
	{
		return XS_Untyped.class;
	} else {
		return XS_AnyType.class;
	}
}

}
