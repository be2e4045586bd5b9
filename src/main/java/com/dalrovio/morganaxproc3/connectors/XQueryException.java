/*
 * Checked exception carrying only a message, thrown for XQuery connector failures.
 */
package com.dalrovio.morganaxproc3.connectors;

public class XQueryException extends Exception {
	public XQueryException(final String message) {
		super(message);
	}
	
	private static final long serialVersionUID = 1L;
}
