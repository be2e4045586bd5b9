/*
 * Implements array:get, returning the member of an array at a given 1-based position as a
 * sequence. The array and the integer position are unwrapped from their one-item argument
 * sequences and handed to Array.get, which does the lookup; any handling of a position outside the
 * array is left to that method.
 */
package com.dalrovio.morganaxpath.functions.xpath.array;

import com.dalrovio.morganaxdm.Array;
import com.dalrovio.morganaxdm.XS_AnyAtomicType;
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
 * array:get( $array as array(*), $position as xs:integer ) as item()*
 *
 */

public class ARRAY_get implements XPathFunction {

    private static final QName theName = new QName("http://www.w3.org/2005/xpath-functions/array", "get");

    /**
     * The array comes first, then a single xs:integer position.
     */
    private static final SequenceType ParType[] = new SequenceType[]{SequenceType.ANY_ARRAY, SequenceType.INTEGER_ONE};

    public ARRAY_get() {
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
        // A member may be any sequence, so the result type is item()*.
        return SequenceType.ANY_SEQUENCE;
    }

    @Override
    public XdmSequence call(List<XdmSequence> args, DynamicXQueryContext context) throws XPathException {

        Array array = (Array) args.get(0).first();
        // Kept as the general atomic type because Array.get takes its index in that form.
        XS_AnyAtomicType index = (XS_AnyAtomicType) args.get(1).first();

        return array.get(index);
    }
}
