/*
 * Builds a partially applied function from a static function reference, an existing function item,
 * or a constructor function for an atomic class. Some arguments are fixed and others are left as
 * placeholders. At evaluation the fixed arguments are computed and the target function item is
 * resolved. A curried function recording the placeholder count is then pushed.
 */
package com.dalrovio.morganaxpath.instructions;

import com.dalrovio.morganaxdm.ConstructorFunction;
import com.dalrovio.morganaxdm.CurriedFunction;
import com.dalrovio.morganaxdm.FunctionItem;
import com.dalrovio.morganaxdm.NamedFunction;
import com.dalrovio.morganaxdm.XS_AnyType;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

public class CurriedFunctionCreator extends Instruction {
    /**
     * One entry per argument position; a null entry marks a placeholder whose value is supplied
     * later.
     */
    private final List<InstructionList> theParameters;
    private final XPathFunction theFunction;
    private final FunctionItem theFunctionItem;

    public CurriedFunctionCreator(XPathFunction function, List<InstructionList> parameters) {
        theFunction = function;
        theParameters = parameters;
        theFunctionItem = null;
    }

    public CurriedFunctionCreator(FunctionItem function, List<InstructionList> parameters) {
        theFunction = null;
        theFunctionItem= function;
        theParameters = parameters;
    }

    public CurriedFunctionCreator(Class<? extends XS_AnyType> theClass, QName name, List<InstructionList> parameters) {
        theFunction = null;
        theFunctionItem = new ConstructorFunction(theClass, name);
        theParameters = parameters;
    }

    @Override
    public void exec(ValueStack theStack, DynamicXQueryContext ctx) throws XPathException {
        // Arguments are evaluated on a private stack so the caller's stack gains only the final
        // curried function.
        ValueStack evaluation = new ValueStack();
        List<XdmSequence> theValues = new ArrayList<>();
        // For f(1, ?, 3) the values become [1, null, 3] and placeholders is 1, so each value stays
        // at its argument position.
        int placeholders = 0;
        for(InstructionList i : theParameters) {
            if(i == null) {
                theValues.add(null);
                ++placeholders;
            } else {
                i.exec(evaluation, ctx);
                theValues.add(evaluation.pop());
            }
        }

        FunctionItem theFct = null;
        if(theFunction != null) {
            // A named function is created on each evaluation, with arity equal to the total number
            // of argument positions including placeholders.
            theFct = new NamedFunction(theFunction, theValues.size(), ctx.getConfiguration().getXPathVersion(), null, -1L, -1L);
        } else {
            theFct = theFunctionItem;
        }
        theStack.push(new CurriedFunction(theFct, placeholders, theValues));
    }

    @Override
    public void rewrite() {
    }
}
