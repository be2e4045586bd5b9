/*
 * Checked exception for XSLT failures. It holds a message, an error code, a source position and a
 * flag for user termination. Missing values fall back to defaults: the code is a QName with local
 * part "Unknown error", line and column are -1, and the system ID is "unknown source". toString
 * joins them into one line.
 */
package com.dalrovio.morganaxproc3.connectors;

import javax.xml.namespace.QName;

public class XSLTException extends Exception {

	public XSLTException(final String theMessage) {
		this(theMessage, false);
	}
	
	/**
	 * No position is known here, so line and column are -1 and the system ID is the fallback text.
	 */
	public XSLTException(final String theMessage, final boolean userError) {
		this.theMessage = theMessage;
		this.theErrorCode = new QName("Unknown error");
		this.theLineNumber = -1;
		this.theColumnNumber = -1;
		this.theSystemID = "unknown source";
		this.theUserTermination = userError;
	}
	

	/**
	 * A null code falls back to the default QName, and a null or empty system ID becomes "unknown
	 * source". Line and column are kept as given, even when negative.
	 */
	public XSLTException(final QName theErrorCode, final boolean userTermination, final String theMessage, final int theLineNumber, final int theColumnNumber, final String theSystemID) {
	    if (theErrorCode == null) {
	      this.theErrorCode = new QName("Unknown error");
	    } else {
	      this.theErrorCode = theErrorCode;
	    }
	    
	    this.theUserTermination = userTermination;
		
		this.theMessage = theMessage;
		this.theLineNumber = theLineNumber;
		this.theColumnNumber = theColumnNumber;
		
		if (theSystemID == null || "".equals(theSystemID)) {
			this.theSystemID = "unknown source";
		} else {
			this.theSystemID = theSystemID;
		}
	}
	
	/**
	 * This overrides Throwable.getMessage because no constructor passes the message to the
	 * superclass.
	 */
	public  String getMessage() {
		return theMessage;
	}
	
	public String getErrorMessage() {
		return theMessage;
	}

	public boolean isUserTerminated() {
		return theUserTermination;
	}
	
	public QName getErrorCode() {
		return theErrorCode;
	}
	
	public int getLineNumber() {
		return theLineNumber;
	}
	
	public int getColumnNumber() {
		return theColumnNumber;
	}
	
	public String getSystemID() {
		return theSystemID;
	}
	
	public String toString() {
		return "Error '" + getErrorCode().toString() + "': " + getErrorMessage() + ". (" + getSystemID() + 
				" at " + getLineNumber() + "/" + getColumnNumber() + ")";
	}
	
	private final String theMessage;
	private final QName theErrorCode;
	private final int theLineNumber;
	private final int theColumnNumber;
	private final String theSystemID;
	private final boolean theUserTermination;

	private static final long serialVersionUID = 1L;
}
