/*
 * Implements fn:has-children, which takes its node from the single argument or from the context
 * item. It answers true when that node's child axis is not empty, and false for an empty argument.
 */
package com.dalrovio.morganaxpath.functions.xpath30;

import com.dalrovio.morganaxdm.Array;
import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.FunctionItem;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

public class FN_has_children implements XPathFunction {

    private final static QName TheName = new QName("http://www.w3.org/2005/xpath-functions", "has-children");
    private final static SequenceType[] Par_Type = {
            SequenceType.NODE_ZERO_OR_ONE
    };

    public QName getName() {
        return TheName;
    }

    public boolean acceptsArity(int arity, float XPathVersion) {
        // Zero arguments means the context item is used; one argument supplies the node, or
        // nothing.
        return arity <= 1;
    }

    public boolean dependsOnContextItem(int arg_no, float XPathVersion) { return arg_no == 0; }

    public SequenceType[] getParameterDefinitions(float XPathVersion) {
        return Par_Type;
    }

    public SequenceType getResultType(List<SequenceType> parameters) {
        return SequenceType.BOOLEAN_ONE;
    }

    public XdmSequence call(final List<XdmSequence> parameters, DynamicXQueryContext context) throws XPathException {

        ModelNode node = null;
        if (parameters.size() == 0) {
            XdmItem con_item = context.getContextItem();
            if (con_item == null)
                throw new XPathException(XPathException.ExceptionCode.XPDY0002, "Missing context item for call of " + TheName);
            // Unlike generate-id, this check rejects by listing kinds: atomic values, maps, arrays
            // and function items. Whatever remains is cast to ModelNode on the next line.
            if (con_item.isValue() || (con_item instanceof Map) || (con_item instanceof Array) || (con_item instanceof FunctionItem))
                throw new XPathException(XPathException.ExceptionCode.XPTY0004, "Context item for call of " + TheName + " must be node, but is: " + con_item.getClass().getSimpleName());
            node = (ModelNode) con_item;
        }
        else {
            // Empty input is matched by identity with the shared EmptySequence instance and
            // answers false instead of returning an empty sequence.
            if (parameters.get(0) == EmptySequence.EmptySequence)
                return XS_Boolean.FALSE;
            node = (ModelNode) parameters.get(0);
        }

        // The answer depends only on whether the child axis yields anything. For example, an
        // element whose only child is a text node gives true, and an element with no children
        // gives false.
        return XS_Boolean.makeXS_Boolean(! node.getAxis(ModelNode.NodeAxis.CHILD).isEmpty());

    }

}
