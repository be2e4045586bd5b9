package com.dalrovio.morganaxproc3.steplibraries.morganasteps;

import javax.xml.namespace.QName;

/**
 * Names for errors that are specific to Morgana steps.
 *
 */
public class MorganaStepError {

	/**
	 * Make a qualified name for a Morgana specific runtime error.
	 * 
	 * @param error the error code
	 * @return the qualified error name in the Morgana namespace
	 */
	public static QName makeMorganaStepErrorName(ErrorCodes error) {
		// All codes share the Morgana namespace and the prefix "mox"; the local name is the enum
		// constant, for example XC0003.
		return new QName("http://www.xml-project.com/morganaxproc", error.name(), "mox");
	}
	
	/**
	 * Names for error codes.
	 * 
	 *
	 */
	public static enum ErrorCodes {
		/**
		 * Constant names become error local names, so renaming one changes the reported error
		 * name.
		 */
		XC0001, XC0002, XC0003, XC0004, XC0005, XC0006, XC0007, 
		;
	}
	
}
