/*
 * Implements array:reverse, returning the members of one array in opposite order. The array is
 * unwrapped from its one-item argument sequence and the work is delegated entirely to
 * Array.reverse; the members themselves are not inspected here.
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

/**
 * FN-ARRAY
 *
 * array:reverse( $array as array(*) ) as array(*)
 *
 */

public class ARRAY_reverse implements XPathFunction {

    private static final QName theName = new QName("http://www.w3.org/2005/xpath-functions/array", "reverse");

    private static final SequenceType ParType[] = new SequenceType[]{SequenceType.ANY_ARRAY};

    public ARRAY_reverse() { }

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
        // The result is declared as any array, whatever member types the input had.
        return SequenceType.ANY_ARRAY;
    }

    @Override
    public XdmSequence call(List<XdmSequence> args, DynamicXQueryContext context) throws XPathException {


        // The argument sequence holds the array as its first item.
        Array array = (Array) args.get(0).first();

        return array.reverse();
    }
}
