/*
 * Implements the XPath fn:generate-id function, which picks a node from the single argument or,
 * when there are no arguments, from the context item. It returns the string "id" followed by the
 * hash code of that node's underlying value. An empty argument gives the empty string.
 */
package com.dalrovio.morganaxpath.functions.xpath30;

import com.dalrovio.morganaxdm.EmptySequence;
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

public class FN_generate_id implements XPathFunction {

    private final static QName TheName = new QName("http://www.w3.org/2005/xpath-functions", "generate-id");
    /**
     * The one parameter is an optional node, so acceptsArity admits both the zero-argument form,
     * which reads the context item, and the one-argument form.
     */
    private final static SequenceType[] Par_Type = {
            SequenceType.NODE_ZERO_OR_ONE
    };

    public QName getName() {
        return TheName;
    }

    public boolean acceptsArity(int arity, float XPathVersion) {
        return arity <= 1;
    }

    public boolean dependsOnContextItem(int arg_no, float XPathVersion) { return arg_no == 0; }

    public SequenceType[] getParameterDefinitions(float XPathVersion) {
        return Par_Type;
    }

    public SequenceType getResultType(List<SequenceType> parameters) {
        return SequenceType.STRING_ONE;
    }

    public XdmSequence call(final List<XdmSequence> parameters, DynamicXQueryContext context) throws XPathException {

        ModelNode node = null;
        if (parameters.size() == 0) {
            XdmItem con_item = context.getContextItem();
            if (con_item == null)
                throw new XPathException(XPathException.ExceptionCode.XPDY0002, "Missing context item for call of " + TheName);
            // The context item must be a ModelNode and not a value, because the cast below relies
            // on it; anything else raises XPTY0004.
            if (con_item.isValue() || !(con_item instanceof ModelNode))
                throw new XPathException(XPathException.ExceptionCode.XPTY0004, "Context item for call of " + TheName + " must be node, but is: " + con_item.getClass().getSimpleName());
            node = (ModelNode) con_item;
        }
        else {
            // The empty argument is detected by identity with the shared EmptySequence instance.
            // It yields a zero-length string rather than an empty sequence, so the result always
            // has exactly one string.
            if (parameters.get(0) == EmptySequence.EmptySequence)
                return XS_String.EMPTY_STRING;
            // The argument sequence itself is cast, because a single node serves as its own
            // one-item sequence.
            node = (ModelNode) parameters.get(0);
        }

        // The hash of the underlying value can be negative, which keeps a minus sign in the
        // result; for example, a hash of -42 gives "id-42".
        int hash = node.getValue().hashCode();
        return new XS_String("id" + hash);

    }

}
