package com.dalrovio.morganaxquery.configuration;

import com.dalrovio.morganaxquery.XPathException;

/**
 * The interface ErrorListener responsible for reporting XPathExceptions and messages.
 *
 */
public interface ErrorListener {

	/**
	 * Handle an xpath exception so it can be printed/logged.
	 * @param exception
	 * @throws XPathException
	 */
	void error(XPathException exception) throws XPathException;

	/**
	 * Handle a message string.
	 * @param message
	 */
	void message(String message);

	/**
	 * Handle a message string, also supplying the class from which message
	 * originated.
	 * @param listenerClass
	 * @param message
	 */
	void message(Class<?> listenerClass, String message);
}
