/*
 * Implements array:subarray, returning the members of an array from a 1-based start position for a
 * given count. call reads the start, derives a default length that reaches the end of the array,
 * replaces it with the third argument when present, and leaves the slicing to Array.subarray.
 */
package com.dalrovio.morganaxpath.functions.xpath.array;

import com.dalrovio.morganaxdm.Array;
import com.dalrovio.morganaxdm.XS_Integer;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

/**
 *
 * FN-ARRAY
 *
 * array:subarray( $array as array(*), $start as xs:integer, $length as xs:integer ) as array(*)
 *
 */

public class ARRAY_subarray implements XPathFunction {

    private static final QName theName = new QName("http://www.w3.org/2005/xpath-functions/array", "subarray");

    /**
     * Three entries cover the longest form; the two-argument call uses only the first two.
     */
    private static final SequenceType parType[] = new SequenceType[]{
        SequenceType.ANY_ARRAY,
        SequenceType.INTEGER_ONE,
        SequenceType.INTEGER_ONE,
    };

    public ARRAY_subarray() { }

    @Override
    public QName getName() {
        return theName;
    }

    @Override
    public boolean acceptsArity(int arity, float xquery_version) {
        // The length argument is optional.
        return arity == 2 || arity == 3;
    }

    @Override
    public boolean dependsOnContextItem(int arity, float xquery_version) {
        return false;
    }

    @Override
    public SequenceType[] getParameterDefinitions(float v) {
        return parType;
    }

    @Override
    public SequenceType getResultType(List<SequenceType> templateResultTypes) {
        return SequenceType.ANY_ARRAY;
    }

    @Override
    public XdmSequence call(List<XdmSequence> args, DynamicXQueryContext context) throws XPathException {


        Array array = (Array) args.get(0).first();
        int start = ((XS_Integer) args.get(1).first()).getValue().intValue();
        // The default runs to the last member: for 5 members and start 2, length is 5 - 2 + 1 = 4,
        // covering positions 2 to 5.
        int length = (int)array.length() - start + 1;

        // An explicit length overrides the derived one.
        if (args.size() == 3) {
            length = ((XS_Integer)args.get(2).first()).getValue().intValue();
        }

        // Start and length go to Array.subarray exactly as computed here.
        return array.subarray(start, length);
    }
}
