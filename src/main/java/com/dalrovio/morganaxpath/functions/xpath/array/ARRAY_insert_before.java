/*
 * Implements array:insert-before, producing an array with a new member placed ahead of the given
 * 1-based position. call unwraps the array, turns the xs:integer position into a Java int and
 * passes the whole third argument as one member to Array.insertBefore, which builds the result.
 * The put and remove functions call the same helper with position length()+1 to append.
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
 * array:insert-before( $array as array(*), $position as xs:integer, $member as item()* ) as array(*)
 *
 */

public class ARRAY_insert_before implements XPathFunction {

    private static final QName theName = new QName("http://www.w3.org/2005/xpath-functions/array", "insert-before");

    /**
     * The third parameter accepts any sequence, because the entire sequence becomes a single
     * member.
     */
    private static final SequenceType ParType[] = new SequenceType[]{SequenceType.ANY_ARRAY, SequenceType.INTEGER_ONE, SequenceType.ANY_SEQUENCE};

    public ARRAY_insert_before() {
    }

    @Override
    public QName getName() {
        return theName;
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
        // The xs:integer value is narrowed to a Java int before insertion.
        int position = ((XS_Integer) args.get(1).first()).getValue().intValue();
        // Taken as the whole sequence, not its first item, so a multi-item argument stays one
        // member.
        XdmSequence newItems = args.get(2);

        return Array.insertBefore(array, position, newItems);
    }
}
