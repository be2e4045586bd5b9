/*
 * Performs an arithmetic operator whose operand types are only known at run time. Each operand is
 * atomized to exactly one value, and those values decide the path. If both are numeric, or count
 * as numeric, the work goes to a new NumericArithmetics. Otherwise an operator entry is looked up
 * for the sequences and its instruction performs the operation.
 */
package com.dalrovio.morganaxpath.instructions;

import com.dalrovio.morganaxdm.AtomizingIterator;
import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XS_Double;
import com.dalrovio.morganaxdm.XS_Numeric;
import com.dalrovio.morganaxdm.XS_UntypedAtomic;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxdm.XdmValue;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

public class GenericArithmetics extends ArithmeticInstruction {
    public GenericArithmetics(XS_Numeric.Operations o) {
        super(o);
    }

    /**
     * Reports one item of any type as the static result, because the concrete arithmetic is chosen
     * only during perform.
     */
    public SequenceType getResultType() {
        return SequenceType.ITEM_ONE;
    }

    public XdmSequence perform(XdmSequence left, XdmSequence right, DynamicXQueryContext dc) throws XPathException {
        // An empty operand gives an empty result without atomizing either side.
        if (left.isEmpty() || right.isEmpty())
            return EmptySequence.EmptySequence;
        AtomizingIterator leftIter = left.atomize();
        AtomizingIterator rightIter = right.atomize();
        XdmValue lval = leftIter.next();
        XdmValue rval = rightIter.next();
        // Each side must atomize to exactly one value; a second value raises XPTY0004.
        if (leftIter.hasNext())
            throw new XPathException(XPathException.ExceptionCode.XPTY0004, "Item expected for numerics , but found: " + left.getStringValue());
        if (rightIter.hasNext())
            throw new XPathException(XPathException.ExceptionCode.XPTY0004, "Item expected for numerics , but found: " + right.getStringValue());
        Class<?> l = lval.getClass();
        Class<?> r = rval.getClass();
        // Untyped values and nodes count as xs:double only for choosing the path; the original
        // sequences are passed on. For example, untypedAtomic + xs:integer takes the numeric path.
        if (l == XS_UntypedAtomic.class || (Object) lval instanceof ModelNode)
            l = XS_Double.class;
        if (r == XS_UntypedAtomic.class || (Object) rval instanceof ModelNode)
            r = XS_Double.class;
        if (XS_Numeric.class.isAssignableFrom(l) && XS_Numeric.class.isAssignableFrom(r)) {
            return (new NumericArithmetics(theOperation)).perform(left, right, dc);
        } else {
            // Lookup uses the original sequences. If it fails, the error names the classes used
            // for the decision.
            OperatorEntry oe = findOperation(theOperation, left, right);
            ArithmeticInstruction al = null;
            if (oe != null)
                al = oe.makeInstruction();
            if (al != null)
                return al.perform(left, right, dc);
            else
                throw new XPathException(XPathException.ExceptionCode.XPTY0004, "Operation " + theOperation.toString() +
                        " is not defined for (" + l.getSimpleName() + "," + r.getSimpleName() + ").");
        }
    }
}
