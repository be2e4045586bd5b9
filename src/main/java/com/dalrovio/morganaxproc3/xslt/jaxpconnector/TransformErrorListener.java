package com.dalrovio.morganaxproc3.xslt.jaxpconnector;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

/**
 * Error listener installed on the JAXP factory and transformer. Warnings (and the output of a
 * non-terminating xsl:message, which JAXP reports as a warning) go to stderr and processing
 * continues. Errors and fatal errors are rethrown, so they end the compilation or transformation
 * and reach the caller as an XSLTException.
 */
public class TransformErrorListener implements ErrorListener {

	@Override
	public void warning(final TransformerException exception) {
		System.err.println(exception.getMessageAndLocation());
	}

	@Override
	public void error(final TransformerException exception) throws TransformerException {
		throw exception;
	}

	@Override
	public void fatalError(final TransformerException exception) throws TransformerException {
		throw exception;
	}
}
