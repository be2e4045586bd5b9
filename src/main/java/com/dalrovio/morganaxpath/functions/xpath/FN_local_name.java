/*
 * Returns the local part of a node's name as a string: call takes the node from the optional
 * argument or, when there is none, from the context item, then reads the QName held by
 * getNodeName().
 */
package com.dalrovio.morganaxpath.functions.xpath;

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

/** $fn:local-name$ function definition. */
public class FN_local_name implements XPathFunction {

	/** Definition of parameters for function. */
	static private final SequenceType[] ParType = {SequenceType.NODE_ZERO_OR_ONE};
	/** Name of function. */
	private static final QName name = new QName("http://www.w3.org/2005/xpath-functions", "local-name");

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
		// Only the zero-argument form depends on the context item.
		return arity == 0;
	}

	@Override
	public SequenceType[] getParameterDefinitions(float version) {
		return ParType;
	}

	@Override
	public SequenceType getResultType(List<SequenceType> paramTypes) {
		return SequenceType.STRING_ONE;
	}

	@Override
	public XdmSequence call(List<XdmSequence> params, DynamicXQueryContext context) throws XPathException {
		ModelNode node = null;
		// A non-empty argument list means arity 1, since acceptsArity only admits 0 or 1.
		if (params.size() != 0) {
			// An empty argument gives the empty string rather than the empty sequence, keeping the
			// declared exactly-one string result.
			if (params.get(0).isEmpty())
				return XS_String.EMPTY_STRING;
			node = (ModelNode) params.get(0).first();
		} else {
			// With no argument, a missing context or context item raises XPDY0002, and a context
			// item that is not a ModelNode raises XPTY0004.
			if (context == null || context.getContextItem() == null)
				throw new XPathException(XPathException.ExceptionCode.XPDY0002, "Context Items not defined for fn:local-name()");
			XdmItem item = context.getContextItem();
			if (!(item instanceof ModelNode))
				throw new XPathException(XPathException.ExceptionCode.XPTY0004, "Context item must be node for fn:local-name().");
			node = (ModelNode) item;
		}
		javax.xml.namespace.QName qname = node.getNodeName().getValue();
		// A node with no name gives the empty string. Otherwise the local part is returned without
		// any prefix, for example "item" for "x:item".
		if (qname == null)
			return XS_String.EMPTY_STRING;
		return new XS_String(qname.getLocalPart());
	}
}
