/*
 * Implements fn:base-uri with zero or one argument, returning the base URI of a node or the empty
 * sequence. With one argument the node comes from that argument; with none it comes from the
 * dynamic context item, which is why dependsOnContextItem reports true only for arity 0. The
 * node's own getBaseURI supplies the value.
 */
package com.dalrovio.morganaxpath.functions.xpath;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

public class FN_base_uri implements XPathFunction {
    private static final SequenceType[] ParType = new SequenceType[1];

    static {
        ParType[0] = SequenceType.NODE_ZERO_OR_ONE;
    }

    private static final SequenceType ResultType = SequenceType.makeSequenceType(XS_AnyURI.class, SequenceType.OccurrenceIndicator.ZERO_OR_ONE);
    private static final QName name = new QName("http://www.w3.org/2005/xpath-functions", "base-uri");

    public QName getName() {
        return name;
    }

    public boolean acceptsArity(int arity, float version) {
        return arity == 0 || arity == 1;
    }

    public boolean dependsOnContextItem(int arity, float version) {
        return arity == 0;
    }

    @Override
    public SequenceType[] getParameterDefinitions(float version) {
        return ParType;
    }

    @Override
    public SequenceType getResultType(List<SequenceType> argumentTypes) {
        return ResultType;
    }

    @Override
    public XdmSequence call(List<XdmSequence> arguments, DynamicXQueryContext context) throws XPathException {
        ModelNode node;

        if (arguments.size() == 1) {
            // An empty argument gives the empty sequence; otherwise the cast expects the single
            // item to be a node, matching the NODE_ZERO_OR_ONE parameter type.
            if (arguments.get(0).isEmpty()) return EmptySequence.EmptySequence;
            node = (ModelNode) arguments.get(0).first();
        } else {
            XdmItem item = context.getContextItem();
            // With no argument, a missing context item raises XPDY0002 and a non-node context item
            // such as an atomic value raises XPTY0004, checked in that order.
            if (item == null)
                throw new XPathException(XPathException.ExceptionCode.XPDY0002, "No context item defined for fn:base-uri()");
            if (!(item instanceof ModelNode))
                throw new XPathException(XPathException.ExceptionCode.XPTY0004, "Context item for fn:base-uri() is not a node");
            node = (ModelNode) item;
        }
        XS_AnyURI uri = node.getBaseURI();
        // A node with no base URI yields the empty sequence rather than a null result.
        if (uri == null) return EmptySequence.EmptySequence;
        return uri;
    }
}
