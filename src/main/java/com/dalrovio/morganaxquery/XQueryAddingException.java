package com.dalrovio.morganaxquery;

/**
 * Raised when an item cannot be added to the result being built.
 */
public class XQueryAddingException extends Exception {

	private static final long serialVersionUID = 1L;

	public XQueryAddingException(final String message) {
		super(message);
	}
}
