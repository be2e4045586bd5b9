/*
 * Registers fn:min with one or two arguments and the same parameter and result types as fn:max.
 * Its call hands the whole argument list to FN_max.extreme with the LT comparer, so the search,
 * untypedAtomic and anyURI conversion, NaN handling and collation choice are shared with fn:max.
 */
package com.dalrovio.morganaxpath.functions.xpath;

import com.dalrovio.morganaxdm.XS_AnyAtomicType;
import com.dalrovio.morganaxdm.XS_AnyAtomicType.ValueComparers;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * Implements fn:min, which returns the smallest of a sequence of atomic values. It shares the
 * search, promotion and collation rules of fn:max.
 */
public class FN_min implements XPathFunction {
    private static final SequenceType ResultType = SequenceType.makeSequenceType(XS_AnyAtomicType.class, SequenceType.OccurrenceIndicator.ZERO_OR_ONE);
    /**
     * The second entry, a collation URI, is read only when acceptsArity's two-argument form is
     * called.
     */
    private static final SequenceType[] ParType = new SequenceType[]{SequenceType.makeSequenceType(XS_AnyAtomicType.class, SequenceType.OccurrenceIndicator.ZERO_OR_MORE), SequenceType.STRING_ONE};
    private static final QName name = new QName("http://www.w3.org/2005/xpath-functions", "min");

    public QName getName() {
        return name;
    }

    public boolean acceptsArity(int arity, float version) {
        return arity == 1 || arity == 2;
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
        // With LT, extreme replaces the current result only when a value compares strictly less,
        // so among equal values the first one seen is returned. The name "fn:min" appears only in
        // FORG0006 messages.
        return FN_max.extreme(arguments, ValueComparers.LT, context, "fn:min");
    }
}
