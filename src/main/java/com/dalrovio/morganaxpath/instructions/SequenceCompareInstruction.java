/*
 * Implements general comparisons: the result is true when some atomized left value compares true
 * with some atomized right value under the stored comparer. perform rejects compatibility mode,
 * then passes the default collation and the implicit timezone to compare. compare runs containsOne
 * over the right side once for each left value.
 */
package com.dalrovio.morganaxpath.instructions;

import com.dalrovio.morganaxdm.AtomizingIterator;
import com.dalrovio.morganaxdm.XS_AnyAtomicType;
import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XS_Double;
import com.dalrovio.morganaxdm.XS_Numeric;
import com.dalrovio.morganaxdm.XS_UntypedAtomic;
import com.dalrovio.morganaxdm.XS_dayTimeDuration;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxdm.XdmValue;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.configuration.Collation;

public class SequenceCompareInstruction extends DyadicInstruction {
    private final XS_AnyAtomicType.ValueComparers theComparer;

    public SequenceCompareInstruction(XS_AnyAtomicType.ValueComparers theComparer) {
        this.theComparer = theComparer;
    }

    /**
     * @see DyadicInstruction
     */
    public XdmSequence perform(XdmSequence theLeftSequence, XdmSequence theRightSequence, DynamicXQueryContext theDynamicContext) throws XPathException {
        // Compatibility mode is refused before either operand is atomized.
        if (theDynamicContext.getConfiguration().getCompatibilityMode()) {
            throw new XPathException(XPathException.ExceptionCode.XPATH_NOT_IMPLEMENTED, this.getClass().getName() +
                    " doesnt implement compatibility mode yet");
        }

        return XS_Boolean.makeXS_Boolean(
                compare(theComparer,
                        theLeftSequence.atomize(),
                        theRightSequence,
                        theDynamicContext.getStaticContext().getCollation(theDynamicContext.getStaticContext().getDefaultCollation()),
                        theDynamicContext.getImplicitTimezone()));
    }

    public static boolean compare(XS_AnyAtomicType.ValueComparers theComparer, AtomizingIterator theLeftSequence,
                                  XdmSequence theRightSequence, Collation theCollation, XS_dayTimeDuration timezone) throws XPathException {
        // Either side being empty gives false without atomizing the right side, so () = 1 is
        // false.
        if (!theLeftSequence.hasNext() || theRightSequence.isEmpty()) {
            return false;
        }

        AtomizingIterator theRightIterator = theRightSequence.atomize();
        while (theLeftSequence.hasNext()) {
            XdmValue theValue = theLeftSequence.next();
            // A new iterator over the right values is taken for each left value, so the right side
            // is scanned again each time; the first match returns true.
            if (containsOne(theRightIterator.newIterator(), theValue, theComparer, theCollation, timezone)) {
                return true;
            }
        }

        return false;
    }

    private static boolean containsOne(AtomizingIterator iterator, XdmItem theTestItem, XS_AnyAtomicType.ValueComparers comparer,
                                       Collation collation, XS_dayTimeDuration timezone) throws XPathException {
        while (iterator.hasNext()) {
            XdmItem next = iterator.next();
            XdmItem theItem = theTestItem;

            // Untyped atomic values are cast to xs:double when compared
            // with a numeric value.
            if (next instanceof XS_UntypedAtomic && theTestItem instanceof XS_Numeric) {
                // For a right untyped "10" against a left integer 10, the "10" becomes xs:double
                // 10, so the pair is compared as numbers and not as a string against a number.
                next = XS_Double.makeXS_Double(next.getStringValue());
            } else if (next instanceof XS_Numeric && theTestItem instanceof XS_UntypedAtomic) {
                theItem = XS_Double.makeXS_Double(theTestItem.getStringValue());
            }

            // Every other pair is compared as given; the casts rely on atomization having produced
            // atomic values.
            if (((XS_AnyAtomicType) theItem).test((XS_AnyAtomicType) next, comparer, collation, timezone))
                return true;
        }

        return false;
    }
}
