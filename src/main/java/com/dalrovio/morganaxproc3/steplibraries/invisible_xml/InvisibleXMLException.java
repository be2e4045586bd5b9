package com.dalrovio.morganaxproc3.steplibraries.invisible_xml;

/**
 * Exception thrown in case anything goes wrong when invoking iXML.
 *
 */
public class InvisibleXMLException extends Exception {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Codes returned by getErrorCode. IXMLStep gives Source_Document_Is_Unparsable its own step
	 * error and maps all other codes to one shared error.
	 */
	public final static int Invalid_Grammar_Exception = 1;
	public final static int Unsupported_Grammar_Format = 2;
	public final static int Source_Document_Is_Unparsable = 3;
	public final static int Other_Exception = 99;
	
	private final int theError;
	/**
	 * The message is stored here rather than passed to the superclass; getMessage is overridden to
	 * return it.
	 */
	private final String theMessage;
		
	/**
	 * Constructor for an exception.
	 * 
	 * @param id
	 * 			an id for the exception; see the available constants
	 * @param message
	 * 			a string explaining what exactly went wrong
	 */
	public InvisibleXMLException (int id, String message) {
		theError = id;
		theMessage = message;
	}

	/**
	 * Gets the error code (there are constants defined).
	 * 
	 * @return the error code
	 */
	public int getErrorCode() {
		return theError;
	}
	
	/**
	 * Gets the message describing what went wrong
	 * 
	 */
	@Override
	public String getMessage() {
		return theMessage;
	}
	
}
