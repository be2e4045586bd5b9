/*
 * Implements array:head, returning the first member of an array. The single array argument is
 * unwrapped from its one-item sequence and the member at position 1 is fetched through getEntry,
 * so what an empty array yields is decided by getEntry.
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
 * array:head( $array as array(*) ) as item()*
 *
 */

public class ARRAY_head implements XPathFunction {

    private static final QName theName = new QName("http://www.w3.org/2005/xpath-functions/array", "head");

    private static final SequenceType ParType[] = new SequenceType[]{SequenceType.ANY_ARRAY};

    public ARRAY_head() {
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
        // The first member can itself be any sequence, not just one item.
        return SequenceType.ANY_SEQUENCE;
    }

    @Override
    public XdmSequence call(List<XdmSequence> args, DynamicXQueryContext context) throws XPathException {

        Array array = (Array) args.get(0).first();

        // Positions are 1-based, so entry 1 is the head.
        return array.getEntry(1);
    }
}
