package com.dalrovio.morganaxpath.functions.xpath;

import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.kindtest.ElementTest;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

/** $fn:in-scope-prefixes$ function definition. */
public class FN_in_scope_prefixes implements XPathFunction {
	/** Definition of parameters for function. */
	static private final SequenceType[] ParType = {SequenceType.makeSequenceType(ElementTest.ElementTest)};
	/** Name of function. */
	private static final QName name = new QName("http://www.w3.org/2005/xpath-functions", "in-scope-prefixes");

	@Override
	public QName getName() {
		return name;
	}

	@Override
	public boolean acceptsArity(final int arity,final float xpathVersion) {
		return arity == 1;
	}

	@Override
	public boolean dependsOnContextItem(final int arity,final float xpathVersion) {
		return false;
	}

	@Override
	public SequenceType[] getParameterDefinitions(final float xpathVersion) {
		return ParType;
	}

	@Override
	public SequenceType getResultType(List<SequenceType> paramTypes) {
		return SequenceType.STRING_ZERO_OR_MORE;
	}

	@Override
	public XdmSequence call(List<XdmSequence> params, DynamicXQueryContext context) throws XPathException {
		// The parameter is declared as exactly one element, so its first item is taken without an
		// empty check. "xml" always comes first, and the default namespace gives "".
		ModelNode element = (ModelNode) params.get(0).first();
		return element.getInscopePrefixes();
	}
}
