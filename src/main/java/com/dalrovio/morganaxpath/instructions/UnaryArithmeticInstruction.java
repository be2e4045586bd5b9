/*
 * Implements unary plus and minus through two shared instances that differ only in isMinus. The
 * operand becomes a numeric through makeOperand, using the first item's own numeric class if it
 * has one and xs:double otherwise. Minus then negates it; plus returns it as it is.
 */
package com.dalrovio.morganaxpath.instructions;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XS_Double;
import com.dalrovio.morganaxdm.XS_Numeric;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

public class UnaryArithmeticInstruction extends UnaryInstruction {
    public static final UnaryArithmeticInstruction UnaryPlusInstruction = new UnaryArithmeticInstruction(false);
    public static final UnaryArithmeticInstruction UnaryMinusInstruction = new UnaryArithmeticInstruction(true);

    private final boolean isMinus;

    private UnaryArithmeticInstruction(boolean isMinus) {
        this.isMinus = isMinus;
    }

    public XdmSequence perform(XdmSequence theValue, DynamicXQueryContext theDynamicContext) throws XPathException {
        // Empty input gives an empty result, and so does a null from makeOperand below.
        if (theValue.isEmpty()) {
            return EmptySequence.EmptySequence;
        }

        XdmItem theItem = theValue.first();
        XS_Numeric theNumeric = null;
        if (theItem instanceof XS_Numeric) {
            theNumeric = XS_Numeric.makeOperand(
                    theValue,
                    1,
                    XS_Numeric.Operations.Neg,
                    ((XS_Numeric) theItem).getClass()
            );
        } else {
            theNumeric = XS_Numeric.makeOperand(
                    theValue,
                    1,
                    XS_Numeric.Operations.Neg,
                    XS_Double.class
            );
        }

        if (theNumeric == null) {
            return EmptySequence.EmptySequence;
        }

        if (isMinus) {
            // Negation takes no second operand, hence the null.
            return theNumeric.arithmetic(XS_Numeric.Operations.Neg, null);
        }

        return theNumeric;
    }

}
