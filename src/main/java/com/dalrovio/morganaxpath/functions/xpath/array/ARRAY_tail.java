/*
 * Implements array:tail, returning an array of every member except the first. The array is
 * unwrapped from its one-item argument sequence and Array.remove drops position 1; what an empty
 * array produces is decided by that method.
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
 * array:tail( $array as array(*) ) as item()*
 *
 */

public class ARRAY_tail implements XPathFunction {

    private static final QName theName = new QName("http://www.w3.org/2005/xpath-functions/array", "tail");

    private static final SequenceType ParType[] = new SequenceType[]{SequenceType.ANY_ARRAY};

    public ARRAY_tail() { }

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
        // Declared as item()*, though call returns the array produced by remove.
        return SequenceType.ANY_SEQUENCE;
    }

    @Override
    public XdmSequence call(List<XdmSequence> args, DynamicXQueryContext context) throws XPathException {

        Array array = (Array) args.get(0).first();

        // Positions are 1-based, so removing position 1 drops the head.
        return array.remove(1);
    }
}
