package com.dalrovio.morganaxproc3.compiler;

/**
 * A lexer exception for lexical XProc fatal errors
 * to be used up the parsing chain.
 */
public class XProcLexerException extends java.lang.Exception {

    private static final long serialVersionUID = 1L;

    private final XProcEventSourcePosition thePosition;


    public XProcLexerException(XProcEventSourcePosition position, String message) {
        // The message goes to Exception, so getMessage returns it. getLocation returns the
        // position given here.
        super(message);
        this.thePosition = position;
    }

    public XProcEventSourcePosition getLocation() {
        return thePosition;
    }
}
