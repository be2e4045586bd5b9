/*
 * Implements array:remove, returning a copy of an array without the members at the given 1-based
 * positions. call first validates every position, raising FOAY0001 if the array is empty while
 * positions were given or if a position lies outside 1..length, so nothing is built for bad input.
 * It then walks the array in order and appends each entry whose position is not in the collected
 * list, consuming list entries as they match.
 */
package com.dalrovio.morganaxpath.functions.xpath.array;

import com.dalrovio.morganaxdm.Array;
import com.dalrovio.morganaxdm.XS_Integer;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

/**
 *
 * FN-ARRAY
 *
 * array:remove( $array as array(*), $positions as xs:integer* ) as array(*)
 *
 */

public class ARRAY_remove implements XPathFunction {

    private static final QName theName = new QName("http://www.w3.org/2005/xpath-functions/array", "remove");

    /**
     * The positions argument is xs:integer*, so an empty sequence is allowed and yields a copy of
     * the whole array.
     */
    private static final SequenceType ParType[] = new SequenceType[]{SequenceType.ANY_ARRAY, SequenceType.makeSequenceType(XS_Integer.class, SequenceType.OccurrenceIndicator.ZERO_OR_MORE)};

    public ARRAY_remove() {
    }

    @Override
    public QName getName() {
        return theName;
    }

    @Override
    public boolean acceptsArity(int arity, float xquery_version) {
        return arity == 2;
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
        XdmSequence positions = args.get(1);

        // Caught before the loop so the message can say the array is empty; against an empty array
        // any position would also fail the range check below.
        if (array.length() == 0 && positions.size() != 0) {
            throw new XPathException(XPathException.ExceptionCode.FOAY0001, "Array is empty, so nothing to remove.");
        }

        // Positions collected as ints in argument order; duplicates are kept.
        List<Integer> removeIndexes = new ArrayList<>();

        // Sanity check
        Iterator<XdmItem> iter = positions.iterator();

        while (iter.hasNext()) {
            // The position is narrowed from BigInteger to int before the bounds test.
            int position = ((BigInteger) iter.next().getValue()).intValue();
            // For a 4-member array, positions 0 and 5 fail while 1 to 4 pass.
            if (position > array.length() || position < 1) {
                throw new XPathException(XPathException.ExceptionCode.FOAY0001, "Cannot remove item '" + position + "' from an array with length " + array.length());
            }
            removeIndexes.add(position);
        }

        // Construct a new array
        Array result = new Array();

        for (int i = 1; i <= array.length(); i++) {
            // Stays true unless some listed position equals i.
            boolean insertPosition = true;

            // The loop condition stops scanning as soon as a match is found.
            for (int j=0; j < removeIndexes.size() && insertPosition; j++) {
                // The Integer is unboxed, so values are compared. With positions (2, 2) on [a, b,
                // c], the first 2 matches and is dropped, the second is never matched since i only
                // grows, and the result is [a, c].
                if (removeIndexes.get(j) == i) {
                    insertPosition = false;

                    // No need to remove it a second time, we've noted the fact that it is absent
                    removeIndexes.remove(j);
                }
            }

            if (insertPosition) {
                // Appending at result.length()+1 keeps the surviving members in their original
                // order.
                result = Array.insertBefore(result, (int)result.length()+1, array.getEntry(i));
            }
        }

        return result;
    }
}
