/*
 * Curries a function item obtained at run time. Argument expressions are evaluated first. The
 * function value is then popped from the caller's stack and checked to be exactly one function
 * item of matching arity. It is wrapped in a curried function, which is pushed back.
 */
package com.dalrovio.morganaxpath.instructions;

import com.dalrovio.morganaxdm.CurriedFunction;
import com.dalrovio.morganaxdm.FunctionItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.Arrays;
import java.util.List;

public class DynamicCurriedFunctionCreator extends Instruction {
    /**
     * One list per argument position; a list whose first instruction is null marks a placeholder.
     */
    private final List<InstructionList> theArguments;

    public DynamicCurriedFunctionCreator(List<InstructionList> arguments) {
        theArguments = arguments;
    }

    @Override
    public void dump(int ntab) {
        super.dump(ntab);
        for(InstructionList list : theArguments) {
            if(list.get(0) == null) {
                tab(ntab + 1);
                System.out.println("?");
            } else {
                list.get(0).dump(ntab + 1);
            }
        }
    }

    @Override
    public void exec(ValueStack theStack, DynamicXQueryContext ctx) throws XPathException {
        ValueStack evalStack = new ValueStack();
        int placeholders;
        XdmSequence[] arguments = new XdmSequence[theArguments.size()];
        placeholders = 0;
        // For $f(?, 2) the array becomes [null, 2] with placeholders 1, so positions are kept for
        // later filling.
        for(int i = 0; i < theArguments.size(); ++i) {
            if(theArguments.get(i).get(0) != null) {
                theArguments.get(i).exec(evalStack, ctx);
                arguments[i] = evalStack.pop();
            } else {
                arguments[i] = null;
                ++ placeholders;
            }
        }
        // We have the arguments, now evaluate the function to be curried
        XdmSequence target = theStack.pop();
        // Arguments went to a private stack, so the function value must already be on top of the
        // caller's stack; an empty or multi-item value is XPTY0004.
        if(target.isEmpty() || target.size() != 1L) {
            throw new XPathException(XPathException.ExceptionCode.XPTY0004, "Left operand of dynamic function call must be exactly one function.");
        }
        if(!(target.get(1L) instanceof FunctionItem)) {
            throw new XPathException(XPathException.ExceptionCode.XPTY0004, "Left operand of dynamic function call must be a function.");
        }
        FunctionItem theFct = (FunctionItem)target.get(1L);
        // The arity check counts placeholders as arguments, so $f(?, 2) requires a function that
        // accepts two arguments.
        if(!theFct.checkArity(arguments.length)) {
            throw new XPathException(XPathException.ExceptionCode.XPTY0004, "Function '" + theFct.getFunctionName() +"' is curried with " + arguments.length + " parameters, but " + theFct.getArity() + " expected.");
        }
        theStack.push(new CurriedFunction(theFct, placeholders, Arrays.asList(arguments)));
    }

    @Override
    public void rewrite() {
    }
}
