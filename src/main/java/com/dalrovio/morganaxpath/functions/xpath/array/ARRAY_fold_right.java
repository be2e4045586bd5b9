/*
 * Implements array:fold-right, combining members from last to first with a two-argument function
 * and an initial value. Each step passes the current member first and the accumulator second, and
 * the function's result becomes the next accumulator. The result therefore nests to the right.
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

public class ARRAY_fold_right implements XPathFunction {
    private final static QName TheName = new QName("http://www.w3.org/2005/xpath-functions/array", "fold-right");

    /**
     * The folding function's signature is a member and an accumulator, each any sequence,
     * returning any sequence.
     */
    private final static FunctionType TheFunction =
            new FunctionType(new SequenceType[] {SequenceType.ANY_SEQUENCE, SequenceType.ANY_SEQUENCE}, SequenceType.ANY_SEQUENCE);
    private final static SequenceType[] TheParType =
            {SequenceType.ANY_ARRAY, SequenceType.ANY_SEQUENCE, SequenceType.ANY_SEQUENCE, SequenceType.makeSequenceType(TheFunction, SequenceType.OccurrenceIndicator.ONE)};

    @Override
    public QName getName() {
        return TheName;
    }

    @Override
    public boolean acceptsArity(final int arity, final float version) {
        return arity == 3;
    }

    @Override
    public boolean dependsOnContextItem(final int arity, final float version) {
        return false;
    }

    @Override
    public SequenceType[] getParameterDefinitions(final float version) {
        return TheParType;
    }

    @Override
    public SequenceType getResultType(final List<SequenceType> parameterTypes) {
        return SequenceType.ANY_SEQUENCE;
    }

    @Override
    public XdmSequence call(final List<XdmSequence> operands, final DynamicXQueryContext dynamicXQueryContext) throws XPathException {
        final Array array = (Array) operands.get(0).first();
        final XdmSequence initValue = operands.get(1);
        final FunctionItem function = (FunctionItem) operands.get(2);

        // An empty array gives back the initial value without calling the function.
        if( array.length() == 0 )
            return initValue;

        XdmSequence value = initValue;
        // The index runs as a long from the length down to 1. With subtraction, members (1), (2),
        // (3) and initial value 0, the calls are 3-0=3, then 2-3=-1, then 1-(-1)=2, so 2 is
        // returned, matching 1-(2-(3-0)).
        for( long i = array.length(); i >= 1; i-- ) {
            final XdmSequence seq = array.get(XS_Integer.makeXS_Integer(i));
            // Passing the member before the accumulator, the reverse of fold-left, is what
            // produces the right-nested result.
            value = function.call(new XdmSequence[] {seq, value}, dynamicXQueryContext);
        }

        return value;
    }
}
