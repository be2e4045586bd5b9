/*
 * Implements fn:node-name. It takes a node from the single argument or, in the zero-argument form,
 * from the dynamic context item, and returns that node's name or the empty sequence. The static
 * members report the function name, the accepted arities, the parameter type (zero or one node)
 * and the result type (zero or one xs:QName), so a caller can check a call before invoking it.
 */
package com.dalrovio.morganaxpath.functions.xpath;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

public class FN_node_name implements XPathFunction {
    private static final SequenceType ResultType = SequenceType.makeSequenceType(XS_QName.class,SequenceType.OccurrenceIndicator.ZERO_OR_ONE);
    private static final SequenceType[] ParType = new SequenceType[]{SequenceType.NODE_ZERO_OR_ONE};
    private static final QName name = new QName("http://www.w3.org/2005/xpath-functions", "node-name");

    @Override
    public QName getName() {
        return name;
    }

    @Override
    public boolean acceptsArity(int arity, float xpathVersion) {
        // && binds tighter than ||, so arity 1 is always accepted and arity 0 only from version
        // 3.0 on; for example, arity 0 at version 2.0 gives false.
        return (arity == 1 || xpathVersion >= 3.0f && arity == 0);
    }

    @Override
    public SequenceType[] getParameterDefinitions(float xpathVersion) {
        return ParType;
    }

    @Override
    public SequenceType getResultType(List<SequenceType> args) {
        return ResultType;
    }

    @Override
    public boolean dependsOnContextItem(int arity, float xpathVersion) {
        // Only the zero-argument form reads the context item, which matches the branch taken in
        // call.
        return (arity == 0);
    }

    @Override
    public XdmSequence call(List<XdmSequence> args, DynamicXQueryContext context) throws XPathException {
        ModelNode node = null;
        // With no arguments the node comes from the context: an absent item raises XPDY0002 and an
        // item that is not a node raises XPTY0004.
        if (args.size() == 0) {
            XdmItem ctxItem = context.getContextItem();
            if (ctxItem == null) {
                throw new XPathException(XPathException.ExceptionCode.XPDY0002,"No context item found for fn:node-name#0");
            }
            if (!(ctxItem instanceof ModelNode)) {
                throw new XPathException(XPathException.ExceptionCode.XPTY0004,"Context item for fn:node-name must be a node, but is: " + ctxItem.getClass().getSimpleName());
            }
            node = (ModelNode) ctxItem;
        } else {
            XdmSequence seq = args.get(0);
            if (seq.isEmpty()) {
                return EmptySequence.EmptySequence;
            }
            // The parameter is declared as zero or one node, so the first item is cast directly to
            // ModelNode.
            node = (ModelNode) seq.first();
        }
        ModelNode.NodeKinds nodeKind = node.getNodeKind();
        // text, document and comment nodes have no name
        if (nodeKind == ModelNode.NodeKinds.TEXT
                || nodeKind == ModelNode.NodeKinds.DOCUMENT_NODE
                || nodeKind == ModelNode.NodeKinds.COMMENT) {
            return EmptySequence.EmptySequence;
        }
        return node.getNodeName();
    }
}
