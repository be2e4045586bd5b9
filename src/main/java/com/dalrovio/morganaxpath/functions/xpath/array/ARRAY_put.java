/*
 * Implements array:put, returning a copy of an array in which the member at one 1-based position
 * is replaced by a new sequence. call checks the position against the array length, raising
 * FOAY0001 when it falls outside 1..length, then rebuilds the array member by member, appending
 * either the original entry or the replacement. The input array is only read here.
 */
package com.dalrovio.morganaxpath.functions.xpath.array;

import com.dalrovio.morganaxdm.Array;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.math.BigInteger;
import java.util.List;

import javax.xml.namespace.QName;

/**
 *
 * FN-ARRAY
 *
 * array:put( $array as array(* ), $position as xs:integer, $member as item()* ) as array(*)
 *
 */

public class ARRAY_put implements XPathFunction {

    private static final QName TheName = new QName("http://www.w3.org/2005/xpath-functions/array", "put");

    private static final SequenceType ParType[] = new SequenceType[]{SequenceType.ANY_ARRAY, SequenceType.INTEGER_ONE, SequenceType.ANY_SEQUENCE};

    public ARRAY_put() {
    }

    @Override
    public QName getName() {
        return TheName;
    }

    @Override
    public boolean acceptsArity(int arity, float xquery_version) {
        return arity == 3;
    }

    @Override
    public boolean dependsOnContextItem(int arity, float xquery_version) {
        return false;
    }

    @Override
    public SequenceType[] getParameterDefinitions(float v) {
        return ParType;
    }

    @Override
    public SequenceType getResultType(List<SequenceType> templateResultTypes) {
        return SequenceType.ANY_ARRAY;
    }

    @Override
    public XdmSequence call(List<XdmSequence> args, DynamicXQueryContext context) throws XPathException {

        Array array = (Array) args.get(0).first();
        // Reads the raw BigInteger behind the xs:integer and narrows it to int for the range check
        // and the copy loop.
        int position = ((BigInteger) args.get(1).first().getValue()).intValue();

        // Positions start at 1: for a 3-member array, 0 and 4 both raise FOAY0001 while 1 to 3
        // pass.
        if (position < 1 || position > array.length()) {
            throw new XPathException(XPathException.ExceptionCode.FOAY0001, "Index '" + position + "' in array:put out of range. Size = " + array.length());
        }

        XdmSequence newValue = args.get(2);

        // Construct the new array is a bit cumbersome right now: we need to copy the array and exchange the value
        // at the given index
        Array result = new Array();

        // Each pass appends at result.length()+1, so members keep their order; for [a, b, c] with
        // position 2 the result is [a, new, c].
        for (int i = 1; i <= array.length(); i++) {
            if (i == position) {
                // The replacement sequence goes in as one member, whatever its size.
                result = Array.insertBefore(result, (int)result.length()+1, newValue);
            } else {
                result = Array.insertBefore(result, (int)result.length()+1, array.getEntry(i));
            }
        }
        return result;
    }
}
