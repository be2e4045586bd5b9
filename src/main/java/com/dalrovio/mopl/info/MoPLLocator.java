/*
 * Immutable source position made of a step URI and line and column numbers, where Unknown (-1)
 * marks a number that is not known. The one-argument constructor sets both numbers to Unknown, as
 * UnknownPosition does.
 */
package com.dalrovio.mopl.info;

public class MoPLLocator {

	final public static int Unknown = -1;
	final public static MoPLLocator UnknownPosition = new MoPLLocator(
			"unknown");

	final private String theStepURI;
	final private int theLineNr;
	final private int theColumnNr;

	public MoPLLocator(String stepURI, int lineNr, int columnNr) {
		theStepURI = stepURI;
		theLineNr = lineNr;
		theColumnNr = columnNr;
	}

	public MoPLLocator(String executionPath) {
		this(executionPath, Unknown, Unknown);
	}

	public String getStepURI() {
		return theStepURI;
	}

	public int getLineNumber() {
		return theLineNr;
	}

	public int getColumnNumber() {
		return theColumnNr;
	}
}
