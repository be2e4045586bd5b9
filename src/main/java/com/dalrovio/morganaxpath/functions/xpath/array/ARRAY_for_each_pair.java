/*
 * Implements array:for-each-pair, applying a caller-supplied two-argument function to the members
 * at matching positions of two arrays and collecting each call's result as one member of a new
 * array. The engine finds the function through getName and acceptsArity, checks arguments against
 * the parameter types, then calls call with the three argument sequences. Pairing stops at the end
 * of the shorter array, so surplus members of the longer one are ignored.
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

/**
 *
 * FN-ARRAY
 *
 * array:for-each-pair( $input1 as array(*), $input2 as array(*), $action as function(item()*, item()*) as item()* ) as array(*)
 *
 */

public class ARRAY_for_each_pair implements XPathFunction {

    private static final QName TheName = new QName("http://www.w3.org/2005/xpath-functions/array", "for-each-pair");

    /**
     * Signature the third argument must match: a function taking two sequences of any items and
     * returning any sequence.
     */
    private static final FunctionType Function = new FunctionType(new SequenceType[]{SequenceType.ANY_SEQUENCE, SequenceType.ANY_SEQUENCE}, SequenceType.ANY_SEQUENCE);
    /**
     * One entry per argument, in call order: two arrays, then the pairing function.
     */
    private static final SequenceType ParType[] = new SequenceType[]{SequenceType.ANY_ARRAY, SequenceType.ANY_ARRAY, SequenceType.makeSequenceType(Function)};

    public ARRAY_for_each_pair() {
    }

    @Override
    public QName getName() {
        return TheName;
    }

    @Override
    public boolean acceptsArity(int arity, float xquery_version) {
        // Only the three-argument form exists.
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

        // Each array argument arrives as a one-item sequence, so the array is its first item.
        Array array1 = (Array) args.get(0).first();
        Array array2 = (Array) args.get(1).first();

        FunctionItem function = (FunctionItem) args.get(2).first();

        Array result = new Array();

        // Process the pairs of values, remain within the length of the shortest array
        for (int i = 1; i <= array1.length() && i <= array2.length(); i++) {
            // Positions are 1-based; with lengths 3 and 5 the loop runs for i = 1, 2, 3 and yields
            // a 3-member array.
            XdmSequence item1 = array1.get(XS_Integer.makeXS_Integer(i));
            XdmSequence item2 = array2.get(XS_Integer.makeXS_Integer(i));

            // Each call's whole result sequence becomes a single member, and the array returned by
            // Array.add replaces result so the next pass appends after it.
            result = Array.add(result, function.call(new XdmSequence[]{item1, item2}, context));
        }
        return result;

    }
}
