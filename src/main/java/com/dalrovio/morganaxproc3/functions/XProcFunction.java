package com.dalrovio.morganaxproc3.functions;

import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxproc3.XProcConfiguration;

/** 
 * Replacement for XPathFunction Acts as a holder for the XProc configuration.
 *
 */
public abstract class XProcFunction implements XPathFunction {

	/**
	 * Set once in the constructor and returned as given to the function implementations.
	 */
	private final XProcConfiguration theConfiguration;
	
	public XProcFunction(XProcConfiguration theConfiguration) {
		this.theConfiguration = theConfiguration;
	}

	public XProcConfiguration getXProcConfiguration() {
		return theConfiguration;
	}
	
}
