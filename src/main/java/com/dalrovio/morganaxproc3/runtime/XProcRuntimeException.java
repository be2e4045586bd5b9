/*
 * A checked exception carrying an XProc dynamic error constant and optional message text.
 * makeQName and dynamicErrorOf convert between constants and QNames in the XProc error namespace,
 * using the constant's name as the local part.
 */
package com.dalrovio.morganaxproc3.runtime;

import javax.xml.namespace.QName;

public class XProcRuntimeException extends Exception {
	
	private static final long serialVersionUID = 1L;
	private final String theMessage;
	private final DynamicErrors theError;
	
	public static QName makeQName(final DynamicErrors theError) {
		// For example, XD0030 becomes local name "XD0030" with prefix "err" in the XProc error
		// namespace.
		return new QName("http://www.w3.org/ns/xproc-error", theError.name(), "err");
	}
	
	/**
	 * The reverse of makeQName: the constant that an error name in the XProc error namespace
	 * names, or null for any other name.
	 */
	public static DynamicErrors dynamicErrorOf(final QName theErrorName) {
		// Only the namespace URI and local part are compared, so any prefix is accepted.
		// theErrorName must not be null.
		if (!"http://www.w3.org/ns/xproc-error".equals(theErrorName.getNamespaceURI())) {
			return null;
		}
		try {
			// valueOf is case-sensitive and throws IllegalArgumentException for names with no
			// constant, which this method turns into null.
			return DynamicErrors.valueOf(theErrorName.getLocalPart());
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
	
	public XProcRuntimeException(final DynamicErrors theError) {
		this(theError, null);
	}
	
	/**
	 * No message is passed to the Exception constructor, so getMessage is overridden to build the
	 * text from the code and message.
	 */
	public XProcRuntimeException(final DynamicErrors theError, final String theMessage) {
		this.theMessage = theMessage;
		this.theError = theError;
	}
	
	public DynamicErrors getErrorCode() {
		return theError;
	}
	
	public String getErrorText() {
		// Returns an empty string rather than null when no text was given.
		return theMessage == null ? "" : theMessage;
	}
	
	@Override
	public String getMessage() {
		
		// For example, XC0001 with "bad input" gives "XC0001: bad input", and without text gives
		// just "XC0001".
		return theMessage == null ? theError.name() : theError.name() + ": " + theMessage;
	}
	
	/**
	 * Constant names serve directly as QName local parts in makeQName and dynamicErrorOf, so
	 * renaming a constant changes the error name it produces and the names it matches.
	 */
	public enum DynamicErrors {
	
		Pending1,

	    XC0001,
	    XC0003,
	    XC0008, XC0007,
	    XC0009,
	    XC0010, XC0011,
	    XC0012, XC0013,
	    XC0014,
	    XC0017,
	    XC0019,
	    XC0023, XC0024,
	    XC0025,
	    XC0029,
	    XC0030,
	    XC0032, XC0033,
	    XC0034,
	    XC0036, XC0037, XC0038,
	    XC0039,
	    XC0050,
	    XC0051, XC0052, XC0053, XC0054,
	    XC0056,
	    XC0058,
	    XC0059,
	    XC0060,
	    XC0063,
	    XC0064,
	    XC0069,
	    XC0071, XC0072, XC0073, XC0074,
	    XC0076, XC0077,
	    XC0078, XC0079,
	    XC0080, XC0081,
	    XC0084, XC0085,
	    XC0090,
	    XC0091, XC0092,
	    XC0093, XC0094,
	    XC0095,
	    XC0096,
	    XC0098,
	    XC0099, XC0100,
	    XC0101, XC0102, XC0103,
	    XC0104,
	    XC0105, XC0106,
	    XC0107,
	    XC0108, XC0109,
	    XC0110, XC0111,
	    XC0112, XC0113,
	    XC0114, XC0115,
	    XC0116, XC0117,
	    XC0119, XC0120, XC0121, XC0122, XC0123,
	    XC0124, XC0125,
	    XC0126, XC0127, XC0128,
	    XC0131,
	    XC0133,
	    XC0134,
	    XC0135,
	    XC0136,
	    XC0137,
	    XC0138,
	    XC0139,
	    XC0140, XC0141, XC0142,
	    XC0143, XC0144,
	    XC0145, XC0146, XC0147, XC0148,
	    XC0149, XC0150, XC0151,
	    XC0152, XC0153,
	    XC0154,
	    XC0155, XC0156,
	    XC0157,
	    XC0158, XC0159, XC0160,
	    XC0161, XC0162, XC0163,
	    XC0164, XC0165,
	    XC0200,
	    XC0201, XC0202, XC0203, XC0204, XC0205, XC0206,
	    XC0207,
	    XC0210, XC0211, XC0212,

	    XD0001,
	    XD0006, XD0007, XD0010, XD0011,
	    XD0015, XD0016, XD0017, XD0018, XD0019, XD0020,
	    XD0022, XD0023,
	    XD0028,
	    XD0030, XD0034, XD0036, XD0038,
	    XD0039, XD0040, XD0042,
	    XD0049,
	    XD0050, XD0051,
	    XD0053, XD0054, XD0055, XD0056,
	    XD0057,
	    XD0058, XD0059, XD0060, XD0061,
	    XD0062, XD0063, XD0064, XD0065,
	    XD0066, XD0067,
	    XD0068,
	    XD0069, XD0070, XD0072, XD0073,
	    XD0074, XD0075, XD0076, XD0077,
	    XD0078, XD0079, XD0080,

	    XS0018
	}
	
}
