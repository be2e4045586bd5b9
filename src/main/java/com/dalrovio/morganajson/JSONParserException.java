/*
 * Checked syntax error that carries the line and column where the lexer stood; the message appends
 * them as line/column, e.g. "Unfinished string literal at 3/7". The wrapping constructor stores -1
 * for both, so its message has no position.
 */
package com.dalrovio.morganajson;

public class JSONParserException extends Exception
{
    private static final long serialVersionUID = 1L;
    final private int theLine;
    final private int theColumn;
    
    public JSONParserException(int line, int column, String message)
    {
        super(message);
        theLine = line;
        theColumn = column;
    }
    
    public JSONParserException(Exception exception)
    {
        super(exception);
        theLine = -1;
        theColumn = -1;
    }

    public String getMessage()
    {
        if (theLine!=-1 && theColumn!=-1)
            return super.getMessage()+" at "+theLine+"/"+theColumn;
        return super.getMessage();
    }
}
