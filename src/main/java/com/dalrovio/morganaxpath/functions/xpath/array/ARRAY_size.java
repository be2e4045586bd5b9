/*
 * Implements array:size, returning the number of members of an array as an xs:integer. The array
 * is taken from its one-item argument sequence and its length is wrapped with
 * XS_Integer.makeXS_Integer.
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
 * FN-ARRAY
 *
 * array:size( $array as array(*) ) as xs:integer
 *
 */

public class ARRAY_size implements XPathFunction {

    private static final QName theName = new QName("http://www.w3.org/2005/xpath-functions/array", "size");

    private static final SequenceType ParType[] = new SequenceType[]{SequenceType.ANY_ARRAY};

    public ARRAY_size() {
    }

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
        // Declared as exactly one xs:integer, matching the value call builds.
        return SequenceType.INTEGER_ONE;
    }

    @Override
    public XdmSequence call(List<XdmSequence> args, DynamicXQueryContext context) throws XPathException {

        Array array = (Array) args.get(0).first();

        // The XS_Integer itself is returned as the result sequence, so no separate wrapping
        // sequence is built.
        return XS_Integer.makeXS_Integer(array.length());
    }
}
