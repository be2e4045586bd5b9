package com.dalrovio.morganaxproc3;

public class XProcInterfaceException extends Exception {
	private static final long serialVersionUID = 1L;

	private final Object theRaiser;
	
	public XProcInterfaceException(Object raiser, String message) {
		super(message);
		theRaiser=raiser;
	}

	/**
	 * This message returns the original message, prefixed with the simple name of the raiser's class if there is a raiser.
	 */
	@Override
	public String getMessage(){
		// The raiser may be null. Otherwise the message gets a prefix, e.g. "CommandLineParser:
		// bad input".
		if (theRaiser!=null){
			return theRaiser.getClass().getSimpleName()+": "+super.getMessage();
		} else {
			return super.getMessage();
		}
	}
	
}
