/*
 * Implements fn:namespace-uri-for-prefix as an XPathFunction that takes an optional prefix string
 * and an element and returns an optional xs:anyURI, ignoring the context item. call asks the
 * element to resolve the prefix and returns the URI, or the empty sequence when no non-empty URI
 * comes back.
 */
package com.dalrovio.morganaxpath.functions.xpath;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.kindtest.ElementTest;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

/** $fn:namespace-uri-for-prefix$ function definintion. */
public class FN_namespace_uri_for_prefix implements XPathFunction {
	/** Definition of parameters for function. */
	static private final SequenceType[] ParType = {SequenceType.STRING_ZERO_OR_ONE, SequenceType.makeSequenceType(ElementTest.ElementTest)};
	/** Definition of result type of function. */
	static private final SequenceType ResultType = SequenceType.makeSequenceType(XS_AnyURI.class,SequenceType.OccurrenceIndicator.ZERO_OR_ONE);
	/** Name of function. */
	private static final QName name = new QName("http://www.w3.org/2005/xpath-functions", "namespace-uri-for-prefix");

	@Override
	public QName getName() {
		return name;
	}

	@Override
	public boolean acceptsArity(final int arity,final float xpathVersion) {
		return arity == 2;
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
		return ResultType;
	}

	@Override
	public XdmSequence call(List<XdmSequence> params, DynamicXQueryContext context) throws XPathException {
		// An absent prefix argument is treated as the empty prefix.
		String prefix = "";
		XdmSequence prefixNode = params.get(0);
		if (!prefixNode.isEmpty())
			prefix = prefixNode.first().getStringValue();
		// Only the first item of the second argument is read and cast to ModelNode, and resolving
		// the prefix is left entirely to the element.
		ModelNode element = (ModelNode) params.get(1).first();
		String uri = element.getUriForPrefix(prefix);
		// A null URI and an empty URI are both treated as no binding and give the empty sequence,
		// so an unresolved prefix returns () rather than an empty anyURI.
		if (uri != null && !"".equals(uri))
			return XS_AnyURI.makeXS_AnyURI(uri);
		return EmptySequence.EmptySequence;
	}
}
