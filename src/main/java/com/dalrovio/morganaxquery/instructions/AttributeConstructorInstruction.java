package com.dalrovio.morganaxquery.instructions;

import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.instructions.BlockInstruction;
import com.dalrovio.morganaxpath.instructions.Instruction;
import com.dalrovio.morganaxpath.instructions.InstructionList;
import com.dalrovio.morganaxpath.instructions.ValueStack;
import com.dalrovio.morganaxpath.nodes.NodeModel;
import com.dalrovio.morganaxpath.tools.Verifier;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import javax.xml.namespace.QName;

/**
 * <BNF>AttrInstr ::= 'name' NameExpr '{' ContentExpr? '}'
 * | attribute QName '{' ContentExpr? '}'</BNF> An instruction for
 * processing AttributeConstructors.<br/> Example:
 * <code>name {expression}</code><br/> <code>attribute QName
 * {expression}</code>
 */
public class AttributeConstructorInstruction
	extends NamedConstructorInstruction
{
private final InstructionList theContentExpression;
private final boolean isDirectMode;
/**
 * Creates an AttributeConstructorInstruction.
 *
 * @param eName
 *            the name of the attribute
 * @param eContentExpression
 *            the expression that evaluates to the content of the attribute
 * @param pDirectMode
 *            is this a direct constructor
 */
public AttributeConstructorInstruction(final QName eName,
	final InstructionList eContentExpression, final boolean pDirectMode)
{
	this(eName, null, eContentExpression, pDirectMode);
}
/**
 * Creates an AttributeConstructorInstruction.
 *
 * @param eNameExpression
 *            the expression that evaluates to the name of the attribute
 * @param eContentExpression
 *            the expression that evaluates to the content of the attribute
 * @param pDirectMode
 *            is this a direct constructor
 */
public AttributeConstructorInstruction(
	final InstructionList eNameExpression,
	final InstructionList eContentExpression, final boolean pDirectMode)
{
	this(null, eNameExpression, eContentExpression, pDirectMode);
}

private AttributeConstructorInstruction(final QName eName,
	final InstructionList eNameExpression,
	final InstructionList eContentExpression, final boolean pDirectMode)
{
	super(eName, eNameExpression);
	theContentExpression = eContentExpression;
	isDirectMode = pDirectMode;
}
@Override
public void exec(final ValueStack st, final DynamicXQueryContext c)
	throws XPathException
{
	QName name = makeNodeName(c, "AttributeConstructor", false);
	// When hasName() is false and the evaluated name has a namespace URI but an empty prefix, a
	// prefix is attached. Under XML Namespaces an unprefixed attribute is in no namespace, so
	// without a prefix the URI would be lost.
	if (!hasName() && name.getPrefix().equals("") &&
		!name.getNamespaceURI().equals("")) {
		name = new QName(name.getNamespaceURI(), name.getLocalPart(), "foo");
	}
	final NodeModel model = c.getConfiguration().getNodeModel();
	final StringBuilder value = new StringBuilder();
	if (theContentExpression != null) {
		// In computed mode the content expression runs once. Its result is atomized and its string
		// value becomes the attribute value.
		if (!isDirectMode) {
			theContentExpression.exec(st, c);
			final XdmSequence val = st.pop();
			value.append(val.atomize().getStringValue());
		} else {
			// In direct mode literal parts and enclosed blocks are concatenated in order, and
			// get() returning null ends the loop. A doubled brace in a literal is an escape, so
			// "{{a}}" becomes "{a}".
			int i = 0;
			Instruction inst = theContentExpression.get(i++);
			while (inst != null) {
				if (inst instanceof LiteralStringValueInstruction) {
					// Whitespace in literal parts is normalized before references are expanded, so
					// a reference that decodes to a newline stays a newline instead of becoming a
					// space. Values of enclosed blocks are kept as they are.
					value.append(expandCharacterReferences(normalizedAttribute(
						((LiteralStringValueInstruction) inst).getValue().
						replaceAll("\\{\\{", "{").
						replaceAll("\\}\\}", "}"))));
				} else if (inst instanceof BlockInstruction) {
					inst.exec(st, c);
					final XdmSequence val = st.pop();
					value.append(val.atomize().getStringValue());
				} else {
					error(new XPathException(XPathException.ExceptionCode.INTERNAL_ERROR,
						"Unexpected instruction of type '" +
							inst.getClass().getName() +
							"' found in AttributeConstructorInstruction."), c.
								getConfiguration());
				}
				inst = theContentExpression.get(i++);
			}
		}
	}
	// An xml:space value other than "preserve" or "default" is rejected. For xml:id only a message
	// is sent.
	if (name.getPrefix().equals("xml")) {
		if (name.getLocalPart().equals("id")) {
			c.getConfiguration().getErrorListener().message(getClass(),
				"xml:id-treatment not yet implemented");
		}
		if (name.getLocalPart().equals("space") &&
			!value.toString().equals("preserve") &&
			!value.toString().equals("default")) {
			error(new XPathException(XPathException.ExceptionCode.XQDY0092,
				"Value of attribute 'xml:space'" + " must be one of " +
					"(preverse|default), but is: " +
					value), c.getConfiguration());
		}
	}
	final String stringValue = value.toString();
	// The check uses only the local part, so a prefixed name such as p:xmlns is rejected too.
	if (name.getLocalPart().equals("xmlns")) {
		error(new XPathException(XPathException.ExceptionCode.XQDY0044,
			"Attribute with name 'xmlns' not allowed"), c.getConfiguration());
	}
	st.push(model.makeAttribute(name, stringValue));
}

@Override
public void dump(final int ind)
{
	tab(ind);
	System.out.print("AttributeConstructorInstruction");
	super.dump(ind);
	if (theContentExpression != null) {
		tab(ind);
		System.out.println("Content expression:");
		theContentExpression.dump(ind + 1);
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
 * Each newline, carriage return and tab becomes one space, so the length never changes: "a\r\nb"
 * becomes "a  b".
 */
private static final String normalizedAttribute(final String p)
{
	String v = p;
	v = v.replaceAll("\n", " ");
	v = v.replaceAll("\r", " ");
	v = v.replaceAll("\t", " ");
	return v;
}

/**
 * Text between an '&' and the next ';' is passed to Verifier.decodeCharacterReference without the
 * delimiters, and the whole reference is replaced by the result. An '&' with no later ';' is left
 * in place.
 */
private static final String expandCharacterReferences(final String v)
	throws XPathException
{
	String val = v;
	int posStart = v.indexOf("&");
	while (posStart != -1) {
		final int posEnd = val.indexOf(";", posStart);
		if (posEnd != -1) {
			final String literal =
				Verifier.decodeCharacterReference(val.substring(posStart + 1,
					posEnd));
			val = val.substring(0, posStart) + literal + val.substring(posEnd +
				1);
		} else {
			posStart++;
		}
		posStart = val.indexOf("&", posStart + 1);
	}
	return val;
}
}
