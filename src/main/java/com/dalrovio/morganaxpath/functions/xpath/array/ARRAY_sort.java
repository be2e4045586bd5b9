/*
 * Implements array:sort with one, two or three arguments, returning the array's members ordered by
 * sort keys. call starts from defaults, the static context's default collation and a key function
 * wrapping fn:data, then overrides them with a non-empty collation URI in the second argument and
 * with a key function in the third. The chosen collation, the implicit timezone, the key and the
 * dynamic context all go to Array.sort, which does the ordering.
 */
package com.dalrovio.morganaxpath.functions.xpath.array;

import com.dalrovio.morganaxdm.Array;
import com.dalrovio.morganaxdm.FunctionItem;
import com.dalrovio.morganaxdm.NamedFunction;
import com.dalrovio.morganaxdm.XS_AnyAtomicType;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.functions.xpath.FN_data;
import com.dalrovio.morganaxpath.type.FunctionType;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.configuration.Collation;

import java.util.List;

import javax.xml.namespace.QName;

/**
 *
 * FN-ARRAY
 *
 * array:sort( $array as array(*), $collation as xs:string?, $key as function(item()) as xs:anyAtomicType* ) as array(*)
 *
 */

public class ARRAY_sort implements XPathFunction {

    private static final QName theName = new QName("http://www.w3.org/2005/xpath-functions/array", "sort");

    /**
     * All three parameter types are listed even though one or two arguments are also accepted; the
     * key must take one item and return zero or more atomic values.
     */
    private static final SequenceType ParType[] = new SequenceType[]{SequenceType.ANY_ARRAY,
                    SequenceType.STRING_ZERO_OR_ONE,
                    SequenceType.makeSequenceType(new FunctionType(new SequenceType[]{SequenceType.ITEM_ONE}, SequenceType.makeSequenceType(XS_AnyAtomicType.class, SequenceType.OccurrenceIndicator.ZERO_OR_MORE)))
    };

    public ARRAY_sort() {
    }

    @Override
    public QName getName() {
        return theName;
    }

    @Override
    public boolean acceptsArity(int arity, float xquery_version) {
        // Arities 1, 2 and 3 are all valid; omitted trailing arguments fall back to the defaults
        // set in call.
        return arity >= 1 && arity <= 3;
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

        Array array = (Array) args.get(0);

        // Default collation, resolved by its URI; it is replaced below when a collation URI is
        // supplied.
        Collation collation = context.getStaticContext().getCollation(context.getStaticContext().getDefaultCollation());

        // Default key: fn:data bound as a one-argument function item, carrying the current XPath
        // version and the context item, position and size.
        FunctionItem key = new NamedFunction(new FN_data(), 1, context.getStaticContext().getConfiguration().getXPathVersion(), context.getContextItem(), context.getContextPosition(), context.getContextSize());

        // An empty second argument keeps the default collation, so sort($a, ()) orders like
        // sort($a).
        if (args.size() > 1 && args.get(1).isEmpty() == false) {
            String collationUri = args.get(1).getStringValue();
            collation = context.getStaticContext().getCollation(collationUri);
        }

        // With three arguments the caller's key function replaces fn:data.
        if (args.size() > 2) {
            key = (FunctionItem)args.get(2);
        }

        return array.sort(collation, context.getImplicitTimezone(), key, context);
    }
}
