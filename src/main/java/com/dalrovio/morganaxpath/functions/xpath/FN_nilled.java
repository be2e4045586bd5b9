package com.dalrovio.morganaxpath.functions.xpath;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

/** $fn:nilled$ function definition. */
public class FN_nilled implements XPathFunction {
	/**
	 * Name of the xsi:nil attribute. QName.equals compares namespace URI and local part only, so
	 * any prefix bound to this namespace matches.
	 */
	private static final javax.xml.namespace.QName tester = new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema-instance", "nil");

	/** Definition of parameters for function. */
	static private final SequenceType[] ParType = {SequenceType.NODE_ZERO_OR_ONE};
	/** Definition of result type of function. */
	static private final SequenceType ResultType = SequenceType.BOOLEAN_ZERO_OR_ONE;
	/** Name of function. */
	private static final QName name = new QName("http://www.w3.org/2005/xpath-functions", "nilled");

	@Override
	public QName getName() {
		return name;
	}

	@Override
	public boolean acceptsArity(final int arity, float version) {
		// The zero-argument form is accepted only from version 3.0. Arity 1 is accepted for every
		// version.
		if (version >= 3.0 && arity == 0)
			return true;
		return arity == 1;
	}

	@Override
	public boolean dependsOnContextItem(final int arity, float version) {
		// Only the zero-argument form reads the context item.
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
		// A call with no parameters is the arity-0 form.
		if (params.size() == 0) {
			XdmItem arg = context.getContextItem();
			if (arg == null)
				throw new XPathException(XPathException.ExceptionCode.XPDY0002, "No context item found for fn:nilled#0");
			if (! (arg instanceof ModelNode))
				throw new XPathException(XPathException.ExceptionCode.XPTY0004, "Context item for fn:nilled#0 must be a node, but is: " + arg.getClass().getSimpleName());
			node = (ModelNode) arg;
		} else {
			// An empty argument gives the empty sequence, as the ZERO_OR_ONE result type allows.
			if (params.get(0).isEmpty())
				return EmptySequence.EmptySequence;
			node = (ModelNode) params.get(0).first();
		}
		// Only elements can be nilled. Every other node kind yields the empty sequence rather than
		// false.
		if (node.getNodeKind()!= ModelNode.NodeKinds.ELEMENT)
			return EmptySequence.EmptySequence;
		return XS_Boolean.makeXS_Boolean(isNilled(node));
	}

	/** Static function to check if a node is nilled.
	 *
	 * @param node The node to test.
	 * @return true if the node is nilled, false otherwise.
	 * @throws XPathException
	 */
	public static final boolean isNilled(final ModelNode node) throws XPathException {
		// Scans every attribute and stops at the first xsi:nil whose value is true. Other
		// attributes and xsi:nil="false" are skipped.
		Iterator it = node.getAxis(ModelNode.NodeAxis.ATTRIBUTE).iterator();
		while (it.hasNext()) {
			ModelNode attribute = (ModelNode) it.next();
			if (attribute.getNodeName().getValue().equals(tester)) {
				// The comparison is made after lower-casing, so "true" and "TRUE" both count. The
				// lexical form "1" also counts; any other value leaves the node not nilled.
				String value = attribute.getTypedValue().getStringValue().toLowerCase();
				if (value.equals("true") || value.equals("1"))
					return true;
			}
		}
		return false;
	}
}
