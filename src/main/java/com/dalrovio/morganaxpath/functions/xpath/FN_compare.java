/*
 * Implements fn:compare, ordering two optional strings under a collation and returning -1, 0 or 1,
 * or the empty sequence when either string is empty. With two arguments the static context's
 * default collation is used; a third argument names the collation URI instead. Only the sign of
 * XS_String.compareValues is kept.
 */
package com.dalrovio.morganaxpath.functions.xpath;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XS_Integer;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.configuration.Collation;

import java.util.List;

import javax.xml.namespace.QName;

public class FN_compare implements XPathFunction {
    private static final SequenceType[] ParType = new SequenceType[3];

    static {
        ParType[0] = SequenceType.STRING_ZERO_OR_ONE;
        ParType[1] = SequenceType.STRING_ZERO_OR_ONE;
        ParType[2] = SequenceType.STRING_ONE;
    }


    private static final SequenceType ResultType = SequenceType.makeSequenceType(XS_Integer.class, SequenceType.OccurrenceIndicator.ZERO_OR_ONE);
    private static final QName name = new QName("http://www.w3.org/2005/xpath-functions", "compare");

    public QName getName() {
        return name;
    }

    public boolean acceptsArity(int arity, float version) {
        return arity == 2 || arity == 3;
    }

    public boolean dependsOnContextItem(int arity, float version) {
        return false;
    }

    @Override
    public SequenceType[] getParameterDefinitions(float version) {
        return ParType;
    }

    @Override
    public SequenceType getResultType(List<SequenceType> argumentTypes) {
        return ResultType;
    }

    public XdmSequence call(List<XdmSequence> arguments, DynamicXQueryContext context) throws XPathException {
        // Emptiness is checked before the collation is chosen, so an empty string argument returns
        // the empty sequence before the third argument is even read.
        if (arguments.get(0).isEmpty() || arguments.get(1).isEmpty()) return EmptySequence.EmptySequence;
        // The default collation is fetched first and replaced only when a third argument is
        // present.
        Collation c = context.getStaticContext().getCollation(context.getStaticContext().getDefaultCollation());
        if (arguments.size() == 3) {
            String col = arguments.get(2).first().getStringValue();
            c = context.getStaticContext().getCollation(col);
        }
        int i = ((XS_String) arguments.get(0).first()).compareValues((XS_String) arguments.get(1).first(), c, context.getImplicitTimezone());
        // Only the sign matters: a raw result of -7 becomes -1 and 12 becomes 1, so callers see
        // just these three values.
        if (i < 0) return XS_Integer.MINUS_ONE;
        if (i > 0) return XS_Integer.ONE;
        return XS_Integer.ZERO;
    }
}
