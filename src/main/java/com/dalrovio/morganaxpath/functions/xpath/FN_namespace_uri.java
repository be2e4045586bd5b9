/*
 * Implements fn:namespace-uri as an XPathFunction that takes zero or one node and returns an
 * xs:anyURI. The node comes from the argument or, for arity 0, from the context item, which must
 * exist and be a node. The result is the namespace URI of the node's name, or an anyURI built from
 * the empty string when the argument is empty or the node has no name.
 */
package com.dalrovio.morganaxpath.functions.xpath;

import com.dalrovio.morganaxdm.ValueFactory;
import com.dalrovio.morganaxdm.XS_AnyAtomicType;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

/** $fn:namespace-uri$ function definition. */
public class FN_namespace_uri implements XPathFunction {
	/** Definition of parameters for function. */
	static private final SequenceType[] ParType = {SequenceType.NODE_ZERO_OR_ONE};
	/** Definition of result type of function. */
	static private final SequenceType ResultType = SequenceType.makeSequenceType(XS_AnyURI.class);
	/** Name of function. */
	private static final QName name = new QName("http://www.w3.org/2005/xpath-functions", "namespace-uri");

	@Override
	public QName getName() {
		return name;
	}

	@Override
	public boolean acceptsArity(final int arity, float version) {
		return arity == 0 || arity == 1;
	}

	@Override
	public boolean dependsOnContextItem(final int arity, float version) {
		return arity == 0;
	}

	@Override
	public SequenceType[] getParameterDefinitions(float version) {
		return ParType;
	}

	@Override
	public SequenceType getResultType(List<SequenceType> paramTypes) {
		return ResultType;
	}

	@Override
	public XdmSequence call(List<XdmSequence> params, DynamicXQueryContext context) throws XPathException {
		ModelNode node = null;
		// Built up front because two separate return paths hand back this same empty anyURI.
		XS_AnyAtomicType emptyString = ValueFactory.newInstance(XS_AnyURI.class, XS_String.EMPTY_STRING);
		if (params.size() == 0) {
			// With zero arguments the node is the context item: a missing item raises XPDY0002 and
			// a non-node item raises XPTY0004.
			XdmItem contextItem = context.getContextItem();
			if (contextItem == null)
				throw new XPathException(XPathException.ExceptionCode.XPDY0002, "No argument provided and no context item found for fn:namespace-uri");
			if (! (contextItem instanceof ModelNode))
				throw new XPathException(XPathException.ExceptionCode.XPTY0004, "No argument provided and context item is no node in fn:namespace-uri");
			node = (ModelNode) contextItem;
		} else {
			XdmSequence nodes = params.get(0);
			// An empty argument returns the empty anyURI rather than the empty sequence, because
			// the result type has no ZERO_OR_ONE indicator.
			if (nodes.isEmpty())
				return emptyString;
			node = (ModelNode) nodes.first();
		}
		javax.xml.namespace.QName qname = node.getNodeName().getValue();
		// A node whose name value is null also gives the empty anyURI.
		if (qname == null)
			return emptyString;
		// QName reports a name in no namespace as the empty string, never null, so such names also
		// produce an empty anyURI.
		String nsuri = qname.getNamespaceURI();
		// The string is converted to xs:anyURI through ValueFactory instead of constructing
		// XS_AnyURI directly.
		return ValueFactory.newInstance(XS_AnyURI.class, new XS_String(nsuri));
	}
}
