/*
 * Implements fn:tail with a single argument: it returns the input sequence without its first item
 * and does not read the context item.
 */
package com.dalrovio.morganaxpath.functions.xpath30;

import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * XPath function fn:tail
 */
public class FN_tail implements XPathFunction {


    private static final javax.xml.namespace.QName theName = new javax.xml.namespace.QName("http://www.w3.org/2005/xpath-functions", "tail");
    /**
     * The single parameter accepts any sequence, including the empty one.
     */
    private static final SequenceType[] Par_Type = {SequenceType.ANY_SEQUENCE };

    public FN_tail() {
    }

    @Override
    public QName getName() {
        return theName;

    }

    @Override
    public boolean acceptsArity(int arity, float version) {
        return (arity == 1);
    }

    @Override
    public boolean dependsOnContextItem(int arity, float version) {
        return false;
    }


    @Override
    public SequenceType[] getParameterDefinitions(float version) {
        return Par_Type;
    }

    @Override
    public SequenceType getResultType(List<SequenceType> par) {
        return SequenceType.ANY_SEQUENCE;
    }

    @Override
    public XdmSequence call(List<XdmSequence> par, DynamicXQueryContext context) throws XPathException {
            // Start position 2 with an unbounded length drops only the first item, so (a, b, c)
            // yields (b, c). This follows the 1-based positions used by fn:subsequence.
            return par.get(0).subSequence(2L,Double.POSITIVE_INFINITY);
    }
}
