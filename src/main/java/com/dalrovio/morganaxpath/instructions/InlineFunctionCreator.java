/*
 * Evaluates an inline function expression. At run time it builds an InlineFunction from the stored
 * parameter names and types, result type, body and focus flag, together with the variable scope
 * frozen at that moment, and pushes it on the value stack. No arguments are consumed and the body
 * is not run here.
 */
package com.dalrovio.morganaxpath.instructions;

import com.dalrovio.morganaxdm.InlineFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

public class InlineFunctionCreator extends Instruction {
    private final List<QName> theParameterNames;
    private final List<SequenceType> theParameterTypes;
    private final SequenceType theResultType;
    private final InstructionList theBody;
    private final boolean isFocusFunction;

    public InlineFunctionCreator(List<QName> parnames, List<SequenceType> partypes,
                                 SequenceType resultType, InstructionList body, boolean focusFunction) {
        theParameterNames = parnames;
        theParameterTypes = partypes;
        theResultType = resultType;
        isFocusFunction = focusFunction;
        theBody = body;
    }

    public void exec(ValueStack stack, DynamicXQueryContext dc) throws XPathException {
        // The frozen scope travels with the function value, so a later call of the body works with
        // the variables taken here rather than those active at the call.
        DynamicXQueryContext.VariableScopeStack VS = dc.freezeVariableStack();
        stack.push(new InlineFunction(theParameterNames, theParameterTypes, theResultType, theBody, VS, isFocusFunction));
    }

    public void rewrite() {

    }
}
