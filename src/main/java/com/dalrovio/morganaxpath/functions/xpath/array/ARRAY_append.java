/*
 * Implements array:append, producing an array with the given sequence added as a new final member.
 * The work is delegated to Array.insertBefore, with a position one past the end.
 */
package com.dalrovio.morganaxpath.functions.xpath.array;

import com.dalrovio.morganaxdm.Array;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

public class ARRAY_append implements XPathFunction {
    private final static QName theName = new QName("http://www.w3.org/2005/xpath-functions/array", "append");

    /**
     * The first argument is the array and the second is the member to add, which may be any
     * sequence.
     */
    private final static SequenceType[] ParType = {SequenceType.ANY_ARRAY, SequenceType.ANY_SEQUENCE};

    @Override
    public QName getName() {
        return theName;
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
        // The array argument is a single item, so the operand's first item is taken and cast to
        // Array.
        final Array       array = (Array) operands.get(0).first();
        final XdmSequence param2 = operands.get(1);

        // Positions are 1-based. For an array of length 3, inserting before position 4 places the
        // new member after the last one. The long length is narrowed to int for the call.
        return Array.insertBefore(array, (int)array.length() + 1, param2);
    }
}
