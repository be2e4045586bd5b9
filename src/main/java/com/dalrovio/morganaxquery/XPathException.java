/*
 * Carries one engine error both as an ExceptionCode and as a QName, and derives each from the
 * other. The code-based constructors build the QName in the error namespace with the prefix err.
 * The QName-based constructor maps the name back to a code, and falls back to USER_DEFINED_ERROR
 * for names outside that namespace. Line and column are -1 when no position is known, and
 * getMessage then leaves the location out.
 */
package com.dalrovio.morganaxquery;

import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxquery.lexer.LexedSymbol;

import javax.xml.namespace.QName;

/**
 * A static or dynamic error of the XPath/XQuery engine. Its name is either one of the codes in
 * ExceptionCode (in the namespace http://www.w3.org/2005/xqt-errors) or any QName, as raised by
 * fn:error. getMessage() gives the name before the message, getRawMessage() the message alone.
 */
public class XPathException extends Exception {

	private static final long serialVersionUID = 1L;
	public static final String ErrorNamespace = "http://www.w3.org/2005/xqt-errors";

	private final ExceptionCode theCode;
	private final QName theErrorName;
	private final String theMessage;
	private final XdmSequence theErrorObject;
	private final int theLine;
	private final int theColumn;

	/**
	 * No position is known, so line and column are -1 and getMessage shows no location.
	 */
	public XPathException(final ExceptionCode code, final String message) {
		this(code, message, -1, -1);
	}

	/**
	 * A null position gives -1 for both line and column, the same as the two-argument form.
	 */
	public XPathException(final ExceptionCode code, final String message, final LexedSymbol.Position position) {
		this(code, message, position == null ? -1 : position.getLine(), position == null ? -1 : position.getColumn());
	}

	public XPathException(final ExceptionCode code, final String message, final int line, final int col) {
		theCode = code;
		// The local part is the constant's name, so XPTY0004 becomes err:XPTY0004.
		// USER_DEFINED_ERROR gets the same treatment.
		theErrorName = new QName(ErrorNamespace, code.toString(), "err");
		theMessage = message;
		theErrorObject = null;
		theLine = line;
		theColumn = col;
	}

	/**
	 * The QName is kept as given and the error object travels with the exception. No position is
	 * known here.
	 */
	public XPathException(final XS_QName errorName, final String message, final XdmSequence errorObject) {
		theErrorName = errorName.getValue();
		theCode = codeFor(theErrorName);
		theMessage = message;
		theErrorObject = errorObject;
		theLine = -1;
		theColumn = -1;
	}

	/**
	 * Matches by local part only inside the error namespace: {error namespace}FORG0001 gives
	 * FORG0001. A name in any other namespace, or with an unknown local part, gives
	 * USER_DEFINED_ERROR.
	 */
	private static ExceptionCode codeFor(final QName name) {
		if (ErrorNamespace.equals(name.getNamespaceURI()))
			for (ExceptionCode code : ExceptionCode.values())
				if (code.name().equals(name.getLocalPart()))
					return code;
		return ExceptionCode.USER_DEFINED_ERROR;
	}

	public ExceptionCode getExceptionCode() {
		return theCode;
	}

	public QName getErrorName() {
		return theErrorName;
	}

	public String getRawMessage() {
		return theMessage;
	}

	public XdmSequence getErrorObject() {
		return theErrorObject;
	}

	/**
	 * Compares the derived code. An error raised by name with a standard local part in the error
	 * namespace therefore matches too.
	 */
	public boolean is(final ExceptionCode code) {
		return theCode == code;
	}

	@Override
	public String getMessage() {
		// An empty prefix shows the local part alone, so an unprefixed name E yields just "E".
		String name = theErrorName.getPrefix().isEmpty() ? theErrorName.getLocalPart() : theErrorName.getPrefix() + ":" + theErrorName.getLocalPart();
		String where = theLine < 0 ? "" : " (line " + theLine + ", column " + theColumn + ")";
		return theMessage == null ? name + where : name + where + ": " + theMessage;
	}

	/**
	 * getMessage uses the constant names as the local parts of error names, and codeFor matches
	 * names back through name(). A renamed constant therefore changes both directions.
	 */
	public enum ExceptionCode {
		FOAP0001, FOAR0001, FOAR0002, FOAY0001, FOAY0002, FOCA0002, FOCA0005, FOCH0001, FOCH0002, FOCH0003,
		FOCH0005, FODC0001, FODC0002, FODC0004, FODC0005, FODC0006, FODF1280, FODF1310, FODT0001, FODT0002,
		FODT0003, FOER0000, FOFD1340, FOFD1350, FOJS0001, FOJS0003, FOJS0004, FOJS0005, FOJS0006, FOJS0007,
		FOMP0001, FONS0004, FONS0005, FOQM0006, FORG0001, FORG0002, FORG0003, FORG0004, FORG0005, FORG0006,
		FORG0008, FORG0010, FORX0001, FORX0002, FORX0003, FORX0004, FOTY0013, FOTY0014, FOTY0015, FOUT1170,
		FOUT1190, FOXT0004, INTERFACE_ERROR, INTERNAL_ERROR, SENR0001, SEPM0004, SEPM0009, SEPM0016, SEPM0017, SEPM0018,
		SEPM0019, SERE0014, SERE0015, SERE0020, SERE0021, SERE0022, SERE0023, SESU0007, SESU0011, SESU0013,
		USER_DEFINED_ERROR, UnionTestError, XPATH_NOT_IMPLEMENTED, XPDY0002, XPDY0050, XPDY0130, XPST0003, XPST0005, XPST0008, XPST0017,
		XPST0051, XPST0080, XPST0081, XPTY0004, XPTY0018, XPTY0019, XPTY0020, XPTY0117, XQDY0025, XQDY0026,
		XQDY0041, XQDY0044, XQDY0064, XQDY0072, XQDY0074, XQDY0092, XQDY0096, XQDY0137, XQST0031, XQST0033, XQST0034, XQST0039,
		XQST0049, XQST0054, XQST0059, XQST0070, XQST0090, XQST0118, XQST0134, XQTY0024, XQUERY_NOT_IMPLEMENTED, XSLT_PATTERN_ERROR
	;
	}
}
