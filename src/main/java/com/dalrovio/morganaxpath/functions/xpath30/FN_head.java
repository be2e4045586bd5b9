/*
 * Implements fn:head, which returns the first item of its single argument sequence. For empty
 * input, identified as the shared EmptySequence instance, it returns that same empty sequence.
 */
package com.dalrovio.morganaxpath.functions.xpath30;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

public class FN_head implements XPathFunction {

    private final static QName TheName = new QName("http://www.w3.org/2005/xpath-functions", "head");
    private final static SequenceType[] Par_Type = {
            SequenceType.ANY_SEQUENCE
    };

    public QName getName() {
        return TheName;
    }

    public boolean acceptsArity(int arity, float XPathVersion) {
        // Exactly one argument is required, and it never reads the context item.
        return arity == 1;
    }

    public boolean dependsOnContextItem(int arg_no, float XPathVersion) { return false; }

    public SequenceType[] getParameterDefinitions(float XPathVersion) {
        return Par_Type;
    }

    public SequenceType getResultType(List<SequenceType> parameters) {
        return SequenceType.ITEM_ZERO_OR_ONE;
    }

    public XdmSequence call(final List<XdmSequence> parameters, DynamicXQueryContext context) throws XPathException {

        // This early return depends on identity with the shared empty instance.
        if (parameters.get(0) == EmptySequence.EmptySequence)
            return EmptySequence.EmptySequence;

        // Input that is not empty yields its first item. For example, the sequence (3, 4, 5) gives
        // 3.
        return parameters.get(0).first();

    }

}
