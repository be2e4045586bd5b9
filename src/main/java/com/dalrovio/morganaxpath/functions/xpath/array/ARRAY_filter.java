/*
 * Implements array:filter, building a new array from the members of the input for which a supplied
 * predicate returns true. The predicate is a function item called once per member, in index order,
 * with that member's sequence as its only argument. Kept members are appended in the same order,
 * so their relative order is preserved.
 */
package com.dalrovio.morganaxpath.functions.xpath.array;

import com.dalrovio.morganaxdm.Array;
import com.dalrovio.morganaxdm.FunctionItem;
import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XS_Integer;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.FunctionType;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

public class ARRAY_filter implements XPathFunction {
    private final static QName theName = new QName("http://www.w3.org/2005/xpath-functions/array", "filter");

    /**
     * The predicate's signature is one argument of any sequence, returning exactly one boolean.
     */
    private final static FunctionType TheFunction = new FunctionType(new SequenceType[] {SequenceType.ANY_SEQUENCE}, SequenceType.BOOLEAN_ONE);
    private final static SequenceType[] ParType = {SequenceType.ANY_ARRAY, SequenceType.makeSequenceType(TheFunction)};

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
        final Array array = (Array) operands.get(0).first();
        final FunctionItem filterFunction = (FunctionItem) operands.get(1).first();

        // The result starts empty and is reassigned on each match with the array that Array.add
        // returns.
        Array result = new Array();

        // Members are addressed by 1-based index from 1 to the length, so an empty array skips the
        // loop and yields an empty array.
        for( int i = 1; i <= array.length(); i++ ) {
            final XdmSequence seq = array.get(XS_Integer.makeXS_Integer(i));
            // Only the first item of the predicate's result is inspected.
            final XdmItem filterResult = filterFunction.call(new XdmSequence[] {seq}, dynamicXQueryContext).first();
            // A result that is not an XS_Boolean is rejected with the type error XPTY0004 rather
            // than converted to a boolean.
            if( ! (filterResult instanceof XS_Boolean) )
                throw new XPathException(XPathException.ExceptionCode.XPTY0004, "Boolean result of 'filter()' expectec.");
            final XS_Boolean booleanResult = (XS_Boolean) filterResult;

            // For example, with members (1), (2), (3) and a predicate that tests for even numbers,
            // only (2) is added, giving a one-member array.
            if( booleanResult.getBooleanValue() ) {
                result = Array.add(result, seq);
            }
        }

        return result;
    }
}
