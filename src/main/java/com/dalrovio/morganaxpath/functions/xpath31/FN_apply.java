/*
 * Implements the two-argument apply function. It takes a function item and an array, checks that
 * the array length equals the function's arity, unpacks the array members into positional
 * arguments, and invokes the function with the current dynamic context. The caller uses getName,
 * acceptsArity and getParameterDefinitions to select and type-check the function, and call does
 * the work.
 */
package com.dalrovio.morganaxpath.functions.xpath31;

import com.dalrovio.morganaxdm.Array;
import com.dalrovio.morganaxdm.CallableItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.XPathException.ExceptionCode;

import java.util.List;

import javax.xml.namespace.QName;

public class FN_apply implements XPathFunction {
    private static final QName TheName = new QName("http://www.w3.org/2005/xpath-functions", "apply");
    private static final SequenceType[] TheParType =
	    new SequenceType[] { SequenceType.ANY_FUNCTION, SequenceType.ANY_ARRAY };

    @Override
    public QName getName() {
	return TheName;
    }

    @Override
    public boolean acceptsArity(int arity, float version) {
	return arity == 2;
    }

    @Override
    public boolean dependsOnContextItem(int arity, float version) {
	return false;
    }

    @Override
    public SequenceType[] getParameterDefinitions(float version) {
	return TheParType;
    }

    @Override
    public SequenceType getResultType(List<SequenceType> parType) {
	return SequenceType.ANY_SEQUENCE;
    }

    @Override
    public XdmSequence call(List<XdmSequence> parVal, DynamicXQueryContext dynContext) throws XPathException {
	// ANY_FUNCTION
	CallableItem f = (CallableItem) parVal.get(0);
	// ANY_ARRAY
	Array arr = (Array) parVal.get(1);
	// The array length is narrowed to int. Each array member becomes one argument, so a
	// three-member array needs a function of arity 3; any other arity raises FOAP0001 before any
	// call is made.
	int size = (int) arr.length();
	if (size != f.getArity()) {
	    throw new XPathException(ExceptionCode.FOAP0001,
		    f.getStringValue() + " cannot be applied to " + size + " arguments");
	}
	XdmSequence[] parameters;
	parameters = new XdmSequence[size];
	// Array entries are 1-based, so entry i lands at index i-1: for a two-member array, entries 1
	// and 2 fill parameters[0] and parameters[1]. Each entry is passed as its whole sequence
	// value.
	for (int i = 1; i <= size; i++) {
	    parameters[i - 1] = arr.getEntry(i);
	}
	XdmSequence res = f.call(parameters, dynContext);
	return res;
    }
}
