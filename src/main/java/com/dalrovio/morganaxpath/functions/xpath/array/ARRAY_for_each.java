/*
 * Implements array:for-each, mapping a one-argument function over the members of an array in index
 * order. Each call's whole result is added as one member of a new array, so the output keeps the
 * input's order and has one member per call.
 */
package com.dalrovio.morganaxpath.functions.xpath.array;

import com.dalrovio.morganaxdm.Array;
import com.dalrovio.morganaxdm.FunctionItem;
import com.dalrovio.morganaxdm.XS_Integer;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.FunctionType;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

public class ARRAY_for_each implements XPathFunction {
    private final static QName TheName = new QName("http://www.w3.org/2005/xpath-functions/array", "for-each");

    /**
     * The second parameter is a function from any sequence to any sequence.
     */
    private final static SequenceType[] ParType = {SequenceType.ANY_ARRAY,
            SequenceType.makeSequenceType(new FunctionType(new SequenceType[] {SequenceType.ANY_SEQUENCE}, SequenceType.ANY_SEQUENCE))};

    @Override
    public QName getName() {
        return TheName;
    }

    @Override
    public boolean acceptsArity(final int arity, final float version) {
        return arity == 2;
    }

    @Override
    public boolean dependsOnContextItem(final int arity, final float version) {
        return false;
    }

    @Override
    public SequenceType[] getParameterDefinitions(final float version) {
        return ParType;
    }

    @Override
    public SequenceType getResultType(final List<SequenceType> parameterTypes) {
        return SequenceType.ANY_ARRAY;
    }

    @Override
    public XdmSequence call(final List<XdmSequence> operands, final DynamicXQueryContext dynamicXQueryContext) throws XPathException {
        final Array array = (Array) operands.get(0).first();
        final FunctionItem function = (FunctionItem) operands.get(1).first();

        // The result starts empty and is reassigned with the array that Array.add returns, so each
        // result lands after the previous ones.
        Array value = new Array();
        // Indices run from 1 to the length, 1-based; an empty array makes no calls and returns an
        // empty array.
        for( int i = 1; i <= array.length(); i++ ) {
            final XdmSequence seq = array.get(XS_Integer.makeXS_Integer(i));
            // Each call's result sequence is passed to Array.add as a single member. A function
            // returning (x, x), for example, maps members (1), (2) to members (1, 1) and (2, 2).
            value = Array.add(value, function.call(new XdmSequence[] {seq}, dynamicXQueryContext));
        }

        return value;
    }
}
