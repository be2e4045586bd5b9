/*
 * Immutable pair of a function's QName and its arity, as returned by the getFunctionDescriptors
 * methods of compiled stylesheets and expressions.
 */
package com.dalrovio.morganaxproc3.connectors;

import javax.xml.namespace.QName;

public class FunctionDescriptor {

	public FunctionDescriptor(final QName theName, final int theArity) {
		this.theName = theName;
		this.arity = theArity;
	}
	
	public QName getName() {
		return theName;
	}
	
	public int getArity() {
		return arity;
	}
	
	private final QName theName;
	private final int arity;
}
