/*
 * Implements array:join, combining zero or more arrays into one new array. The only argument is a
 * sequence of arrays; an empty sequence short-circuits to a fresh empty array, and anything else
 * is passed whole to Array.join, which does the concatenation.
 */
package com.dalrovio.morganaxpath.functions.xpath.array;

import com.dalrovio.morganaxdm.Array;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.ArrayType;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * FN-ARRAY
 *
 * array:join( $arrays as array(*)* ) as array(*)
 *
 */

public class ARRAY_join implements XPathFunction {

    private static final QName theName = new QName("http://www.w3.org/2005/xpath-functions/array", "join");

    /**
     * The zero-or-more occurrence lets the caller pass an empty sequence, which call handles on
     * its own.
     */
    private static final SequenceType ParType[] = new SequenceType[]{SequenceType.makeSequenceType(ArrayType.ANY_ARRAY, SequenceType.OccurrenceIndicator.ZERO_OR_MORE)};

    public ARRAY_join() { }

    @Override
    public QName getName() {
        return theName;
    }

    @Override
    public boolean acceptsArity(int arity, float xquery_version) {
        return arity == 1;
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

    /**
     *
     * Join the arrays in the sequence into a new array
     *
     */
    @Override
    public XdmSequence call(List<XdmSequence> args, DynamicXQueryContext context) throws XPathException {

        XdmSequence arrays = args.get(0);

        // With no arrays the result is an empty array, built here without calling Array.join.
        if (arrays.isEmpty()) {
            return new Array();
        } else {
            // Array.join receives the whole sequence of arrays, not just its first item.
            return Array.join(arrays);
        }

    }
}
