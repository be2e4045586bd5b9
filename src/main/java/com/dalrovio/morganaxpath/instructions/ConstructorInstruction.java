/*
 * Evaluates a type constructor call by converting an operand to the target atomic or local union
 * type and pushing the converted value. The operand is either the current context item or the
 * value on top of the stack. The constructor applies the same XPST0080 check as the cast
 * instruction, so xs:NOTATION and xs:anyAtomicType targets fail before any evaluation.
 */
package com.dalrovio.morganaxpath.instructions;

import com.dalrovio.morganaxdm.ValueFactory;
import com.dalrovio.morganaxdm.XS_AnyAtomicType;
import com.dalrovio.morganaxdm.XS_NOTATION;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.type.AtomicType;
import com.dalrovio.morganaxpath.type.LocalUnionType;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

public class ConstructorInstruction extends Instruction {

    private final SequenceType theSequenceType;
    /**
     * Selects the operand source: the dynamic context item when true, the top of the value stack
     * when false.
     */
    private final boolean useContextItem;

    public ConstructorInstruction(SequenceType resultType, boolean useContext) throws XPathException {
        theSequenceType = resultType;
        useContextItem = useContext;
        if (theSequenceType.getItemType() instanceof AtomicType) {
            Class theClass = ((AtomicType) theSequenceType.getItemType()).getAtomicType();
            if (theClass == XS_NOTATION.class || theClass == XS_AnyAtomicType.class) {
                throw new XPathException(XPathException.ExceptionCode.XPST0080, "Casting to XS:NOTATION and XS:anyAtomicType is not allowed");
            }
        }

    }

    @Override
    public void exec(ValueStack theStack, DynamicXQueryContext ctx) throws XPathException {
        XdmSequence cast = null;
        if (useContextItem) {
            cast = ctx.getContextItem();
            // A missing context item is the dynamic error XPDY0002 rather than an empty
            // conversion.
            if (cast == null) {
                throw new XPathException(XPathException.ExceptionCode.XPDY0002, "No context item for constructor.");
            }
        } else {
            cast = theStack.pop();
        }
        AtomicType[] theTypes = null;
        // A local union yields its member atomic types in the order getAtomicTypes returns them;
        // any other item type is treated as a single atomic type.
        if (theSequenceType.getItemType() instanceof LocalUnionType) {
            theTypes = (((LocalUnionType) theSequenceType.getItemType()).getAtomicTypes().toArray(new AtomicType[0]));
        } else {
            theTypes = new AtomicType[]{(AtomicType) theSequenceType.getItemType()};
        }
        XPathException theLastException = null;
        // Member types of a union target are tried in order. The first successful cast pushes its
        // result onto the stack and ends the call.
        for (int i = 0; i < theTypes.length; i++) {
            try {
                // The push happens only when the cast returns, so a failing member never leaves a
                // partial result on the stack before the next member is tried.
                theStack.push(ValueFactory.cast(cast, theTypes[i].getAtomicType(), theSequenceType.getOccurenceIndicator(),
                        ctx.getStaticContext()));
                return;
            } catch (XPathException ex) {
                theLastException = ex;
            }
        }
        // If no member type succeeded, the last error is rethrown after the loop.
        if (theLastException != null) {
            throw theLastException;
        }

    }

    @Override
    public void rewrite() {
    }
}
