/*
 * Holds one static error found while compiling a pipeline: an error code, an optional source
 * position and a message, all fixed at construction. getCode turns the code into a qualified name,
 * and toString renders a one-line report.
 */
package com.dalrovio.morganaxproc3.compiler;

import javax.xml.namespace.QName;

public class StaticError {
	
	public enum ErrorCode {
		
		NotImplemented,
		InternalError,
		
		XS0001,
		XS0002,
		XS0003,
		XS0004,
		XS0008,
		XS0010,
		XS0011,
		XS0014,
		XS0015,
		XS0017,
		XS0018,
		XS0022,
		XS0025,
		XS0028,
		XS0029,
		XS0030,
		XS0031,
		XS0032,
		XS0036,
		XS0037,
		XS0038,
		XS0043,
		XS0044,
		XS0052,
		XS0053,
		XS0057,
		XS0059,
		XS0060,
		XS0062,
		XS0063,
		XS0064,
		XS0065,
		XS0066,
		XS0067,
		XS0068,
		XS0069,
		XS0072,
		XS0073,
		XS0074,
		XS0075,
		XS0077,
		XS0079,
		XS0080,
		XS0081,
		XS0082,
		XS0083,
		XS0085,
		XS0086,
		XS0087,
		XS0088,
		XS0089,
		XS0090,
		XS0091,
		XS0092,
		XS0095,
		XS0096,
		XS0097,
		XS0098,
		XS0099,
		XS0100,
		XS0101,
		XS0102,
		XS0104,
		XS0105,
		XS0106,
		XS0107,
		XS0108,
		XS0109,
		XS0110,
		XS0111,
		XS0112,
		XS0113,
		XS0114,
		XS0115,

		XD0036,
		XD0050,
		XD0069,
	
		XS_Pending_0001
		;
	}

	private final ErrorCode	theCode;

	private final XProcEventSourcePosition	thePosition;

	private final String					theMessage;
	
	/**
	 * Gives the error the code InternalError.
	 */
	StaticError (XProcEventSourcePosition aPosition, String aMessage) {
		
		this (ErrorCode.InternalError,aPosition,aMessage);
		
	}
	
	StaticError (ErrorCode aCode, XProcEventSourcePosition aPosition, String aMessage) {
		
		theCode			= aCode;
		thePosition		= aPosition;
		theMessage		= aMessage;
	}

	/**
	 * Uses the XProc error namespace with the enum constant's name as the local part, so XS0001
	 * becomes the name XS0001 in that namespace; a null code throws NullPointerException here.
	 */
	public javax.xml.namespace.QName getCode() {
		
		javax.xml.namespace.QName theErrorCode = new javax.xml.namespace.QName("http://www.w3.org/ns/xproc-error",theCode.toString());
			return theErrorCode;
	}
	
	/**
	 * Example: code XS0001, some position and the message "bad port" give "Error XS0001 at
	 * <position>: bad port". A null code prints "Syntax error" instead, a null position drops the
	 * " at" part, and a null message prints as "null".
	 */
	public String toString() {
	
		StringBuilder	theBuilder = new StringBuilder();

		if (theCode != null) {
			
			theBuilder.append("Error " + theCode.toString());
				
		}
		else 
			
			theBuilder.append("Syntax error");

		if (thePosition != null) {

			theBuilder.append(" at " + thePosition.toString());
			
		}
		
		theBuilder.append(": " + theMessage);

		return theBuilder.toString();	

	}
	
}
