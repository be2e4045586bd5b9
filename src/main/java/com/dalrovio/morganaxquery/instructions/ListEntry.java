package com.dalrovio.morganaxquery.instructions;

import com.dalrovio.morganaxdm.XS_Double;
import com.dalrovio.morganaxdm.XS_Float;
import com.dalrovio.morganaxdm.XS_Numeric;
import com.dalrovio.morganaxdm.XS_dayTimeDuration;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxdm.XdmValue;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.configuration.Collation;

import java.util.ArrayList;

/**
 * One entry in the ordered result list
 * 
 *
 */
class ListEntry {
	// The values
	final XdmSequence value;
	
	// The sort-label
	final XdmValue[] label;

	/**
	 * Constructor
	 * @param value
	 * @param label
	 */
	protected ListEntry(XdmSequence value, XdmValue[] label) {
		super();
		this.value = value;
		this.label = label;
	}
	
	/**
	 * Compare with the values of the given label
	 * @param values The label to compare with
	 * @return negative value if this label is smaller(due to the order parameters)
	 * @throws XPathException in case of an mismatch between the given order parameters and the label 
	 */
	protected int compare(XdmValue[] values, DynamicXQueryContext context, ArrayList<OrderParameter> parameters ) throws XPathException {
		// Compares key by key, and the first position that differs decides. label, values and
		// parameters must all have the same length. A negative result means this entry sorts
		// before the given label.
		for (int i=0; i<label.length; i++) {
			int result=compare(label[i],values[i], context, parameters.get(i));
			if (0!=result) return result;
		}
		return 0;
	}

	/**
	 * Compare two values with each other. If the values are ok (comparable with each other) a negative
	 * number is returned if first is less than second. 
	 * 
	 * @param first The first atomic value
	 * @param second The second atomic value
	 * @param context The dynamic context providing the implicit timezone
	 * @param parameter The order parameter to be used
	 * @return A negative number, if first is less than second
	 * @throws XPathException In case of a type error
	 */
	private static final int compare(XdmValue first, XdmValue second, DynamicXQueryContext context, OrderParameter parameter) throws XPathException {
		// Null values: emptyLeast handling
		if (first==null && second==null) return 0;
		// null marks an empty order key. It goes first when emptyLeast is set, and the sort factor
		// flips that for descending order. For example, with emptyLeast and descending, -1*-1 = 1,
		// so this entry sorts after the other.
		if (first==null) {
			if (parameter.getEmptyLeast()) return -1*parameter.getSortFactor();
			return parameter.getSortFactor();
		}
		if (second==null) {
			if (parameter.getEmptyLeast()) return parameter.getSortFactor();
			return -1*parameter.getSortFactor();	
		}
			
		// Handle NaN
		if (isNaN(first) && isNaN(second)) return 0;
		// NaN is placed by the same emptyLeast rule as an empty key, relative to any non-NaN
		// value.
		if (isNaN(first)) {
			if (parameter.getEmptyLeast()) return -1*parameter.getSortFactor();
			return parameter.getSortFactor();
		}
		if (isNaN(second)) {
			if (parameter.getEmptyLeast()) return parameter.getSortFactor();
			return -1*parameter.getSortFactor();
		}
		
		// Compare the values:
		return compare(first,second,context.getImplicitTimezone(), parameter.getCollation()) * parameter.getSortFactor();
	}

	/*
	 * Get the kind of values involved and dispatch
	 */
	private static final int compare(XdmValue first, XdmValue second,  XS_dayTimeDuration itz, Collation collation) throws XPathException {
		// Values of the same runtime class compare directly with the collation and implicit
		// timezone. Mixed numerics are first brought to a common type by makeOperands. Any other
		// mix raises XQUERY_NOT_IMPLEMENTED.
		if (first.getClass().equals(second.getClass()))
			return first.compareValues(second, collation, itz);
		if (first instanceof XS_Numeric && second instanceof XS_Numeric) {
			XS_Numeric[] conv=XS_Numeric.makeOperands((XS_Numeric) first, (XS_Numeric) second);
			return conv[0].compareValues(conv[1], collation, itz);
		}
		// TODO: Implement some kind of casting for mixed types here ...
		throw new XPathException(XPathException.ExceptionCode.XQUERY_NOT_IMPLEMENTED,"Casting for compare not implemented yet");
	}

	/**
	 * Is this value as NaN
	 * @param v The value to check
	 * @return true, if the value is NaN
	 */
	private static final boolean isNaN(XdmValue v) {
		// Only double and float can hold NaN, so every other type gives false.
		if (v instanceof XS_Double) return ((XS_Double) v).getValue().isNaN();
		if (v instanceof XS_Float) return ((XS_Float) v).getValue().isNaN();
		return false;
	}
}
