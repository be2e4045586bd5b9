/*
 * Wraps another WarningReceiver and passes each warning on with a prefix naming the step type, the
 * step QName, the step URI and the line/column from the locator.
 */
package com.dalrovio.morganaxproc3.connectors;

import com.dalrovio.mopl.info.MoPLLocator;

import javax.xml.namespace.QName;

public class AdvancedWarningReceiver implements WarningReceiver {

	public AdvancedWarningReceiver(final WarningReceiver theFinalReceiver, final QName theStep, final String theType, final MoPLLocator theLocator) {
		this.theFinalReceiver = theFinalReceiver;
		// The prefix is built once here, so a later call only concatenates. For example, it might
		// read "Warning raised in T (S) of U (3/7): ".
		this.theWarningPrefix = "Warning raised in " + theType + " (" + theStep.toString() + ") of " + theLocator.getStepURI() + " (" +
			theLocator.getLineNumber() + "/" + theLocator.getColumnNumber() + "): ";
	}
	
	@Override
	public void receiveWarning(final String theWarning) {
		theFinalReceiver.receiveWarning(theWarningPrefix + theWarning);
	}
	
	private final WarningReceiver theFinalReceiver;
	private final String theWarningPrefix;
}
