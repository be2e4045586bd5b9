package com.dalrovio.morganaxpath.functions.xpath;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XS_AnyAtomicType;
import com.dalrovio.morganaxdm.XS_AnyAtomicType.ValueComparers;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_Double;
import com.dalrovio.morganaxdm.XS_Numeric;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XS_UntypedAtomic;
import com.dalrovio.morganaxdm.XdmItemIterator;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.instructions.ValueCompareInstruction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.configuration.Collation;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * Implements fn:max, which returns the largest of a sequence of atomic values, strings compared
 * under a collation. The search itself is shared with fn:min.
 */
public class FN_max implements XPathFunction {
    private static final SequenceType ResultType = SequenceType.makeSequenceType(XS_AnyAtomicType.class, SequenceType.OccurrenceIndicator.ZERO_OR_ONE);
    private static final SequenceType[] ParType = new SequenceType[]{SequenceType.makeSequenceType(XS_AnyAtomicType.class, SequenceType.OccurrenceIndicator.ZERO_OR_MORE), SequenceType.STRING_ONE};
    private static final QName name = new QName("http://www.w3.org/2005/xpath-functions", "max");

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
        return extreme(arguments, ValueComparers.GT, context, "fn:max");
    }

    /**
     * Returns the item for which no other compares true under theOperation (GT for fn:max, LT for
     * fn:min). xs:untypedAtomic is cast to xs:double, xs:anyURI to xs:string, and numbers are
     * promoted to their common type, so max((1, 2.5e0)) is the xs:double 2.5. A NaN makes the
     * result NaN. Unordered or mutually incomparable values raise FORG0006.
     */
    protected static final XdmSequence extreme(List<XdmSequence> arguments, ValueComparers theOperation, DynamicXQueryContext context, String name) throws XPathException {
        if (arguments.get(0).isEmpty()) return EmptySequence.EmptySequence;
        // The default collation of the static context applies unless a second argument names
        // another collation, as in fn:compare.
        Collation c = context.getStaticContext().getCollation(context.getStaticContext().getDefaultCollation());
        if (arguments.size() == 2) {
            c = context.getStaticContext().getCollation(arguments.get(1).first().getStringValue());
        }
        XdmItemIterator iter = arguments.get(0).iterator();
        XS_AnyAtomicType ret = null;
        while (iter.hasNext()) {
            XS_AnyAtomicType value = (XS_AnyAtomicType) iter.next();
            if (value instanceof XS_UntypedAtomic) value = XS_Double.makeXS_Double((XS_UntypedAtomic) value);
            if (value instanceof XS_AnyURI) value = new XS_String(value.getStringValue());
            if (!value.isOrdered()) {
                throw new XPathException(XPathException.ExceptionCode.FORG0006, "Invalid argument type '" + value.getClass().getSimpleName() + "' in function " + name + ". Values must have a total order");
            }
            if (ret == null) {
                ret = value;
                continue;
            }
            if (ret instanceof XS_Numeric && value instanceof XS_Numeric) {
                XS_Numeric[] ops = XS_Numeric.makeOperands(ret, value);
                // Once NaN is found it stays the result, only promoted further.
                if (ops[0].isNaN() || ops[1].isNaN()) {
                    ret = ops[0].isNaN() ? ops[0] : ops[1];
                    continue;
                }
                ret = ops[0];
                value = ops[1];
            }
            try {
                if ((Boolean) ValueCompareInstruction.compareValues(theOperation, value, ret, c, context.getImplicitTimezone()).first().getValue())
                    ret = value;
            }
            catch (XPathException ex) {
                throw new XPathException(XPathException.ExceptionCode.FORG0006, "Incomparable values of type '" + ret.getClass().getSimpleName() + "' and '" + value.getClass().getSimpleName() + "' in function " + name);
            }
        }
        return ret;
    }
}
