package com.dalrovio.morganaxpath.functions.xpath;

import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;
import java.util.Locale;

import javax.xml.namespace.QName;

/** $fn:lang$ function definition. */
public class FN_lang implements XPathFunction {

	/** Definition of parameters for function. */
	static private final SequenceType[] ParType = {SequenceType.STRING_ZERO_OR_ONE, SequenceType.NODE_ONE};
	/** Name of function. */
	private static final QName name = new QName("http://www.w3.org/2005/xpath-functions", "lang");

	@Override
	public QName getName() {
		return name;
	}

	@Override
	public boolean acceptsArity(final int arity, float version) {
		// Arity 1 tests the context item, and arity 2 tests the explicit node.
		return arity == 1 || arity == 2;
	}

	@Override
	public boolean dependsOnContextItem(final int arity, float version) {
		return arity == 1;
	}

	@Override
	public SequenceType[] getParameterDefinitions(float version) {
		return ParType;
	}

	@Override
	public SequenceType getResultType(List<SequenceType> paramTypes) {
		return SequenceType.BOOLEAN_ONE;
	}

	@Override
	public XdmSequence call(List<XdmSequence> params, DynamicXQueryContext context) throws XPathException {
		// An empty test language is tested as "".
		String testlang = params.get(0).isEmpty() ? "" : params.get(0).first().getStringValue();
		ModelNode node = null;
		if (params.size() == 2) {
			node = (ModelNode) params.get(1).first();
		} else {
			// A missing context or context item raises XPDY0002.
			if (context == null || context.getContextItem() == null)
				throw new XPathException(XPathException.ExceptionCode.XPDY0002, "Context Items not defined for fn:lang()");
			XdmItem item = context.getContextItem();
			// A context item that is not a node raises XPTY0004.
			if (!(item instanceof ModelNode))
				throw new XPathException(XPathException.ExceptionCode.XPTY0004, "Context item must be node for fn:lang().");
			node = (ModelNode) item;
		}
		// The nearest xml:lang of the node or its ancestors, or null when none declares one.
		String lang = node.getXMLLang();
		if (lang == null)
			return XS_Boolean.makeXS_Boolean(false);
		// Case is ignored, and a subtag may follow: "en" matches "EN" and "en-US", but not "enx".
		return XS_Boolean.makeXS_Boolean(lang.equalsIgnoreCase(testlang)
				|| lang.toLowerCase(Locale.ROOT).startsWith(testlang.toLowerCase(Locale.ROOT) + "-"));
	}
}
