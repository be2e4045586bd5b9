/*
 * Reports nothing itself: error rethrows the exception to the caller, and both message methods
 * print to standard error with a "Message" prefix.
 */
package com.dalrovio.morganaxquery.configuration;

import com.dalrovio.morganaxquery.XPathException;

public class StandardErrorListener implements ErrorListener {

	@Override
	public void error(XPathException exception) throws XPathException {
		throw exception;
	}

	@Override
	public void message(String message) {
		System.err.println("Message:" + message);
	}

	@Override
	public void message(Class<?> listenerClass, String message) {
		System.err.println("Message from " + listenerClass.getName() + ": " + message);
	}
}
