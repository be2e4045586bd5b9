/*
 * Base type for atomic values that defines comparison under the six value operators. compareValue
 * is the strict path: NaN rules come first, then unordered types are rejected for ordering
 * operators, then the subclass's compareValues result is mapped by makeCompareResult. test is the
 * general path: it casts an untypedAtomic operand toward the other side, unifies numeric operands,
 * and lets strings and anyURIs be compared as strings. Any other pair must share a type name or
 * class, or XPTY0004 is raised. Subclasses supply isOrdered and the three-way compareValues.
 */
package com.dalrovio.morganaxdm;

import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.configuration.Collation;

import javax.xml.namespace.QName;

public abstract class XS_AnyAtomicType extends XS_AnySimpleType {
    public  static final QName TypeName = new QName("http://www.w3.org/2001/XMLSchema", "anyAtomicType");

    /**
     * Being static, this is hidden rather than overridden. Each class declares its own version,
     * and a call through a class name picks that class's result.
     */
    public static Class<? extends XS_AnyType> getRestrictionBase() {
        return XS_AnySimpleType.class;
    }

    /**
     * When this is false, compareValue allows only EQ and NE.
     */
    public abstract boolean isOrdered();


    public XdmSequence compareValue (ValueComparers anOp,
                                     XS_AnyAtomicType aValue,
                                     Collation aCollation,
                                     XS_dayTimeDuration anImplicitTimezone
    ) throws XPathException {
        // A NaN on either side makes every operator false except NE, which is true. So NaN eq NaN
        // is false and NaN ne 1 is true.
        if (isNaN(this) || isNaN(aValue)) {
            if (anOp == ValueComparers.NE) return XS_Boolean.TRUE;
            return XS_Boolean.FALSE;
        }
        // An unordered type rejects LT, LE, GT and GE before any comparison is attempted.
        if (!this.isOrdered() && !anOp.equals(ValueComparers.EQ) && !anOp.equals(ValueComparers.NE))
            throw new XPathException(XPathException.ExceptionCode.XPTY0004, " Cannot compare '" + this.getClass().getSimpleName() + "' with op " + anOp.toString());
            // compareValues returns a negative, zero or positive number, and the subclass casts
            // the argument to its own type.
            int cnv = compareValues(aValue, aCollation, anImplicitTimezone);
        boolean result = makeCompareResult(anOp, cnv);
        if (result)
            return XS_Boolean.TRUE;
        else
            return XS_Boolean.FALSE;
    }

    public boolean test(XS_AnyAtomicType aValue,
                        ValueComparers anOp,
                        Collation aCollation,
                        XS_dayTimeDuration anImplicitTimezone) throws XPathException {
        boolean result;
        // Two untypedAtomic values are compared as strings under the given collation.
        if (this instanceof XS_UntypedAtomic && aValue instanceof XS_UntypedAtomic) {
            result = makeCompareResult(anOp,
                    (new XS_String(((XS_UntypedAtomic) this).getStringValue()))
                            .compareValues(new XS_String(((XS_UntypedAtomic) aValue).getStringValue()),aCollation, anImplicitTimezone));
        }
        else if (this instanceof XS_UntypedAtomic || aValue instanceof XS_UntypedAtomic) {
            // Exactly one side is untypedAtomic here. That side is cast to the primitive base
            // class of the other operand's class before the comparison.
            if (this instanceof XS_UntypedAtomic)
                result = makeCompareResult(anOp,
                        ValueFactory.castSingleValue(this, SchemaTypeTools.getPrimitiveBase(aValue.getClass())).
                                compareValues(aValue,aCollation, anImplicitTimezone));
            else
                result = makeCompareResult(anOp,
                        this.compareValues(ValueFactory.castSingleValue(aValue, SchemaTypeTools.getPrimitiveBase(this.getClass())),
                                aCollation, anImplicitTimezone));        }
        else if (this instanceof XS_Numeric && aValue instanceof XS_Numeric) {
            // The NaN rule is repeated because this path does not go through compareValue.
            if (isNaN(this) || isNaN(aValue)) {
                if (anOp == ValueComparers.NE) return true;
                return false;
            }
            // makeOperands receives both numerics, and the first element of the returned pair is
            // compared with the second. Mixed numeric types are therefore compared through this
            // pair, not directly.
            XS_Numeric unified[] = XS_Numeric.makeOperands((XS_Numeric) this, (XS_Numeric) aValue);
            result = makeCompareResult(anOp,
                    unified[0].compareValues(unified[1],aCollation, anImplicitTimezone));
        }
        else if (this instanceof XS_String && aValue instanceof XS_String) {
            result = makeCompareResult(anOp,
                    compareValues(aValue,aCollation, anImplicitTimezone));
        }
        else if (getTypeName().equals(aValue.getTypeName())) {
            result = makeCompareResult(anOp,
                    compareValues(aValue, aCollation, anImplicitTimezone));
        }
        else if (this.getClass() == aValue.getClass()) {
            result = makeCompareResult(anOp,
                    compareValues(aValue, aCollation, anImplicitTimezone));
        }
        else if (this instanceof XS_String && aValue instanceof XS_AnyURI) {
            result = makeCompareResult(anOp,
                    compareValues(new XS_String(((XS_AnyURI) aValue).getStringValue()),aCollation, anImplicitTimezone));
        }
        else if (this instanceof XS_AnyURI && aValue instanceof XS_String) {
            result = makeCompareResult(anOp,
                    new XS_String(this.getStringValue()).compareValues(aValue,aCollation, anImplicitTimezone));
        }
        else
            throw new XPathException(XPathException.ExceptionCode.XPTY0004,
                    "Cannot compare " + getClass().getSimpleName() + " and " + aValue.getClass().getSimpleName());
        return result;
    }

    public enum ValueComparers {EQ, NE, LT, LE, GT, GE};

    /**
     * Maps a three-way result to a boolean. For example, LE with -1 gives true, and GT with 0
     * gives false.
     */
    public static boolean makeCompareResult(ValueComparers andOp, int aCompareResult) throws XPathException {
        switch (andOp) {
            case EQ: return aCompareResult == 0;
            case NE: return aCompareResult != 0;
            case LT: return aCompareResult < 0;
            case LE: return aCompareResult <= 0;
            case GT: return aCompareResult > 0;
            case GE: return aCompareResult >= 0;
        }
        // The switch covers all six current constants, so this is reached only for an operator
        // without a case above.
        throw new XPathException(XPathException.ExceptionCode.INTERNAL_ERROR, "Unknown compare operation '" + andOp.toString());
    }

    /**
     * NaN is detected by the string form "NaN", and only for double and float. Values of any other
     * type are never treated as NaN.
     */
    private boolean isNaN(XS_AnyAtomicType aValue) throws XPathException {
        if (aValue instanceof XS_Double || aValue instanceof XS_Float) {
            return aValue.getStringValue().equals("NaN");
        } else
            return false;
    }
}
