/*
 * Represents an anonymous inline function that captures a variable scope stack and a compiled
 * instruction body. A call checks the argument count, then matches or converts each argument
 * against its declared type. It then builds a fresh dynamic context over the captured variables,
 * binds the parameter names in a new scope, and runs the body on a value stack. The popped result
 * is checked against the declared result type in the same way. A focus function also gets a
 * context item, position and size.
 */
package com.dalrovio.morganaxdm;

import com.dalrovio.morganaxpath.instructions.FunctionCall;
import com.dalrovio.morganaxpath.instructions.InstructionList;
import com.dalrovio.morganaxpath.instructions.ValueStack;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.XPathException.ExceptionCode;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

public class InlineFunction extends FunctionItem {

    private final List<QName> theParameterNames;
    private final SequenceType[] theParameterTypes;
    private final SequenceType theResultType;
    private final InstructionList theBody;
    /**
     * Variables captured where the function was created; each call's context is built on them
     * rather than on the caller's variables.
     */
    private final DynamicXQueryContext.VariableScopeStack theVariables;
    private final boolean isFocusFunction;
    
    public InlineFunction(List<QName> names, List<SequenceType> paramTypes, SequenceType resultType, InstructionList body, DynamicXQueryContext.VariableScopeStack variables, boolean focus) {
        theParameterNames = names;
        theParameterTypes = paramTypes.toArray(new SequenceType[0]);
        theResultType = resultType;
        theBody = body;
        theVariables = variables;
        isFocusFunction = focus;
    }
    
	@Override
	public QName getFunctionName() {
		// Anonymous function
		return null;
	}

	@Override
	public int getArity() {
		return theParameterTypes.length;
	}

	@Override
	public boolean checkArity(int arity) {
		return arity == theParameterTypes.length;
	}

	@Override
	public SequenceType[] getParameterDefinitions() {
		return theParameterTypes;
	}

	@Override
	public SequenceType getResultType() {
		return theResultType;
	}

	@Override
	public XdmSequence call(XdmSequence[] args, DynamicXQueryContext incontext)
			throws XPathException {
		// A focus function may be called with exactly one argument even when its declared
		// parameter count differs.
		if (theParameterNames != null && theParameterNames.size() != args.length) {
		    if (!(isFocusFunction && args.length == 1)) {
	            throw new XPathException(ExceptionCode.XPTY0004, 
	                    "Function expects "+theParameterNames.size()+" parameters, but "+args.length+" are supplied.");
		    }
		}
		List<XdmSequence> parameters = new ArrayList<XdmSequence>();
		SequenceType[] paramtypes = getParameterDefinitions();
		// Each argument is accepted as is if it matches. If its cardinality is wrong it fails with
		// XPTY0004. Otherwise it is converted by the function-call rules for the configured XPath
		// version and must match after conversion.
		for (int i=0;i<args.length;i++) {
			if (paramtypes[i].matches(args[i])) {
				parameters.add(args[i]);
			} else if(!paramtypes[i].checkCardinality(args[i])) {
				throw new XPathException(ExceptionCode.XPTY0004, 
						"Exception in anonymous inline function#"+getArity()+" call: " + paramtypes[i].toString() 
						+ "' is expected for parameter #" + (i+1) + ", but supplied: " 
						+ "'"+args[i].getStringValue()+"'.");
			} else {
				 XdmSequence converted = FunctionCall.convertParameters(args[i], paramtypes[i], 
				            incontext.getStaticContext().getConfiguration().getXPathVersion());
				 if (paramtypes[i].matches(converted)) {
					 parameters.add(converted);
				 } else {
	                throw new XPathException(ExceptionCode.XPTY0004, 
	                        "Exception in anonymous inline function#"+getArity()+" call: " + paramtypes[i].toString() 
	                        + "' is expected for parameter #" + (i+1) + ", but supplied: " 
	                        + "'"+args[i].getStringValue()+"'.");
				 }
			}
		}
		ValueStack stack = new ValueStack();
		// In a focus function, the caller's context item is kept if present. Otherwise the first
		// item of the first argument becomes the focus, with position 1 and size 1. A non-focus
		// function gets no context item, position -1 and size 0.
		DynamicXQueryContext context = isFocusFunction ? 
				incontext.createDynamicContext(
				        incontext.getContextItem() != null || parameters.isEmpty() ? incontext.getContextItem() : parameters.get(0).first(), 
						1, 1, theVariables)
				: incontext.createDynamicContext(null, -1, 0, theVariables);
		// Opens a new scope before binding, so parameter values do not overwrite captured
		// variables of the same name.
		context.newVariableScope();
		if (theParameterNames.size() != 0) {
            for (int i=0;i<parameters.size();i++) {
                context.setVariable(theParameterNames.get(i), parameters.get(i));
            }
        }
		// The body leaves its result on the stack, so exactly one pop gives the function's value.
		theBody.exec(stack, context);
		XdmSequence result = stack.pop();
		// The result follows the same match, cardinality and conversion steps as the arguments,
		// and any failure is reported as XPTY0004.
		if (theResultType.matches(result)) {
			return result;
		} else if(!theResultType.checkCardinality(result)) {
            throw new XPathException(ExceptionCode.XPTY0004, 
                    "Function result of inline function#"+getArity()+"' '" + result.getStringValue()
                    + "' does not match declared type " + theResultType.toString());
        } else {
            XdmSequence converted = FunctionCall.convertParameters(result, theResultType, 
                    incontext.getStaticContext().getConfiguration().getXPathVersion());
            if (theResultType.matches(converted)) {
                return converted;
            } else {
                throw new XPathException(ExceptionCode.XPTY0004, 
                        "Function result of inline function#"+getArity()+"' '" + result.getStringValue()
                        + "' does not match declared type " + theResultType.toString());
            }
        }
	}

	@Override
	public String getStringValue() {
		return "anonymous-function#"+getArity();
	}

}
