/*
 * Wraps a function with some arguments already fixed, for partial application. The argument list
 * holds one entry per parameter of the original function: a fixed value, or null for a placeholder
 * still to be supplied. The constructor derives this function's parameter types from the
 * placeholder positions. call() merges the fixed values and the newly supplied arguments back into
 * a full argument array for the original function.
 */
package com.dalrovio.morganaxdm;

import com.dalrovio.morganaxpath.functions.xpath.FN_concat;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.XPathException.ExceptionCode;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

public class CurriedFunction extends FunctionItem {

    private final FunctionItem theOriginalFunction;
    /**
     * Null entries mark placeholders; the list must have at least as many entries as the original
     * function's arity, because call() reads one entry per original parameter.
     */
    private final List<XdmSequence> theArgumentValues;
    private final int theArity;
    private final SequenceType[] theParameterDefinitions;
    
    public CurriedFunction(FunctionItem function, int arity, List<XdmSequence> arguments) {
        theOriginalFunction = function;
        theArgumentValues = arguments;
        theArity = arity;
        List<SequenceType> newParams = new ArrayList<SequenceType>();
        SequenceType[] funcParams = theOriginalFunction.getParameterDefinitions();
        // Each placeholder takes the original parameter's type. Placeholders past the declared
        // parameters are accepted only for concat, which is variadic, and they get its any-atomic
        // sequence type.
        for (int i=0;i<theArgumentValues.size();i++) {
            if (theArgumentValues.get(i) == null) {
                if (i < funcParams.length) {
                    newParams.add(funcParams[i]);
                } else if(theOriginalFunction.getFunctionName().equals(FN_concat.name)) {
                    newParams.add(FN_concat.AnyAtomicTypeSequence);
                }
            }
        }
        theParameterDefinitions = newParams.toArray(new SequenceType[0]);
    }
    
    @Override
    public QName getFunctionName() {
        // Builds a synthetic name from "curried-", the original name, "#" and the arity, so a
        // partial concat of arity 2 ends in "concat#2".
        return new QName("curried-"+theOriginalFunction.getFunctionName()+"#"+theArity);
    }

    @Override
    public boolean checkArity(int arity) {
        return theArity == arity;
    }

    @Override
    public int getArity() {
        return theArity;
    }

    @Override
    public SequenceType[] getParameterDefinitions() {
        return theParameterDefinitions;
    }

    @Override
    public SequenceType getResultType() {
        return theOriginalFunction.getResultType();
    }

    @Override
    public XdmSequence call(XdmSequence[] parameters,
            DynamicXQueryContext context) throws XPathException {
        // Extra arguments beyond the arity are not rejected here; only the leading ones are
        // consumed, in order.
        if (parameters.length < getArity()) {
            throw new XPathException(ExceptionCode.XPTY0004, 
                    "Number of parameters for " + getFunctionName()
                    + " does not match: "+getArity()+" expected, but "
                    + parameters.length + " supplied.");
        }
        XdmSequence[] newParams = new XdmSequence[theOriginalFunction.getArity()];
        int paramctr = 0;
        // Fills the original argument array left to right and takes the next supplied argument for
        // each placeholder. For fixed values [x, null, z] and a call with [y], the original is
        // called with (x, y, z).
        for (int i=0;i<newParams.length;i++) {
            if (theArgumentValues.get(i) != null) {
                newParams[i] = theArgumentValues.get(i);
            } else {
                newParams[i] = parameters[paramctr++];
            }
        }
        return theOriginalFunction.call(newParams, context);
    }

	@Override
	public String getStringValue() {
		return null;
	}

}
