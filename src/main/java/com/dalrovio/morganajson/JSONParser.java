/*
 * Recursive-descent parser that pulls tokens from a JSONLexer and reports one JSON value to a
 * JSONParserHandler as nested start and end callbacks. parse drives it, and value dispatches on
 * the current token. object and array each start after their opening bracket has been consumed,
 * call value for each member or element, and return once the closing bracket has been read. Only
 * one top-level value is allowed, and any token after it is an error. The lexer, and with it the
 * reader, is closed when parse finishes or fails.
 */
package com.dalrovio.morganajson;

import com.dalrovio.morganaxdm.FunctionItem;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

public class JSONParser
{
    final private JSONLexer theLexer;

    final private boolean liberalParsing;

    /** 
     * Constructor for parsing JSON
     * @param source is the source reader to parse
     * @param liberalParsing the liberal parsing flag
     * @param escapes if 'true' the json-to-xdm function escapes are used
     * @param fallbackFunction optional custom fallback function
     * @param context the current context
     * 
     * This method does not check, if the custom fallback function is valid!
     */
    public JSONParser(Reader source, boolean liberalParsing, boolean escapes, FunctionItem fallbackFunction, DynamicXQueryContext context)
    {
        theLexer = new JSONLexer(source, escapes, fallbackFunction, context);
        this.liberalParsing = liberalParsing;
    }
    
    /** 
     * Constructor for parsing JSON
     * @param source is the JSON text to parse
     * @param liberalParsing the liberal parsing flag
     * @param escapes if 'true' the json-to-xdm function escapes are used
     * @param fallbackFunction optional custom fallback function
     * @param context the current context
     * 
     * @exception XPathException if a provided custom fallback function is not valid
     */
    public JSONParser(String source, boolean liberalParsing, boolean escapes, FunctionItem fallbackFunction, DynamicXQueryContext context)
            throws XPathException
    {
        // The arity check runs before the lexer is built, so an invalid fallback function fails
        // construction.
        checkFallbackFunction(fallbackFunction);
        theLexer = new JSONLexer(new StringReader(source), escapes, fallbackFunction, context);
        this.liberalParsing = liberalParsing;
    }

    /**
     * Only checks that a non-null function takes exactly one argument; null is accepted and means
     * U+FFFD replacement. Result types are checked later, by the lexer each time the function is
     * called.
     */
    public static void checkFallbackFunction(FunctionItem fallbackFunction)
            throws XPathException
    {
        if (fallbackFunction != null)
        {
            if (fallbackFunction.getArity() != 1)
                throw new XPathException(XPathException.ExceptionCode.XPTY0004,
                                         "Provided fallback function does not match 'function(xs:string):xs:string': Required arguments = "+fallbackFunction.getArity());
        }
    }

    /**
     * Empty or whitespace-only input produces no handler calls. Syntax errors go to
     * handler.handleException, which can rethrow or swallow them, while duplicate-key, XPath and
     * unchecked read errors propagate. In every case the finally block closes the reader.
     */
    public void parse(JSONParserHandler handler)
            throws IOException, JSONParserException, JSONDuplicateKeyException, XPathException
    {
        try
        {
            JSONLexer.SYMBOL symbol = theLexer.nextSymbol();
            if (symbol != JSONLexer.SYMBOL.EOF)
            {
                value(symbol, handler);
            }
            
            // After the single top-level value only end of input may follow; e.g. "1 2" fails
            // here.
            symbol = theLexer.nextSymbol();
            if (symbol != JSONLexer.SYMBOL.EOF)
                throw new JSONParserException(theLexer.getLine(), theLexer.getColumn(), "Unexpected symbol '"+symbol.toString()+" beyond end of expression.");
        }
        catch (JSONParserException e)
        {
            handler.handleException(e);
        }
        finally
        {
            theLexer.close();
        }
    }

    /**
     * Each value is wrapped in startOfValue and endOfValue, so nested values nest their callbacks.
     * Any token that cannot start a value lands in default, e.g. the ']' after the comma in [1,]
     * or a stray ':'.
     */
    private void value(JSONLexer.SYMBOL symbol, JSONParserHandler handler)
            throws JSONParserException, JSONDuplicateKeyException, XPathException
    {
        handler.startOfValue();
        switch (symbol)
        {
            case STRING:
                handler.reportString(theLexer.getString());
                break;
            case NUMBER:
                handler.reportNumber(theLexer.getString());
                break;
            case TRUE:
                handler.reportBoolean(true);
                break;
            case FALSE:
                handler.reportBoolean(false);
                break;
            case NULL:
                handler.reportNull();
                break;
            case SQUARE_BRACKET_OPEN:
                array(handler);
                break;
            case CURLY_BRACKET_OPEN:
                object(handler);
                break;
            default:
                throw new JSONParserException(theLexer.getLine(), theLexer.getColumn(), "Unexpected symbol: '"+symbol.name()+"'");
        }
        handler.endOfValue();
    }

    /**
     * Each member produces startOfMember(key), the callbacks of its value, then endOfMember, and a
     * duplicate-key check in the handler can stop parsing at either. After a comma the next token
     * must be a string, so a trailing comma as in {"a":1,} fails with 'String expected'.
     */
    public void object(JSONParserHandler handler) throws JSONParserException, JSONDuplicateKeyException, XPathException
    {
        handler.startOfMap();
        boolean looping = true;
        JSONLexer.SYMBOL symbol = theLexer.nextSymbol();
        if (symbol != JSONLexer.SYMBOL.CURLY_BRACKET_CLOSE)
        {
            do
            {
                if (symbol != JSONLexer.SYMBOL.STRING)
                    throw new JSONParserException(theLexer.getLine(), theLexer.getColumn(), "String expected in object, but found: '"+symbol.name()+"'");

                handler.startOfMember(theLexer.getString());

                symbol = theLexer.nextSymbol();
                if (symbol != JSONLexer.SYMBOL.COLON)
                    throw new JSONParserException(theLexer.getLine(), theLexer.getColumn(), "Unexpected symbol: '"+symbol.name()+"'. ':' required");

                symbol = theLexer.nextSymbol();
                value(symbol, handler);
                
                handler.endOfMember();
                
                // Anything but a comma ends the member list, and the check below then requires
                // '}'.
                symbol = theLexer.nextSymbol();
                if (symbol.equals(JSONLexer.SYMBOL.COMMA))
                    symbol = theLexer.nextSymbol();
                else
                    looping = false;
            } while (looping);
        }

        if (symbol != JSONLexer.SYMBOL.CURLY_BRACKET_CLOSE)
            throw new JSONParserException(theLexer.getLine(), theLexer.getColumn(), "'}' expected to finish map, but found: '"+symbol.name()+"'");

        handler.endOfMap();
    }

    /**
     * Called after '[' has been consumed. Each element's value is wrapped in startOfElement and
     * endOfElement, and an empty array gives only startOfArray and endOfArray.
     */
    public void array(JSONParserHandler handler) throws JSONParserException, JSONDuplicateKeyException, XPathException
    {
        handler.startOfArray();
        boolean looping = true;
        JSONLexer.SYMBOL symbol = theLexer.nextSymbol();
        if (symbol != JSONLexer.SYMBOL.SQUARE_BRACKET_CLOSE)
        {
            do
            {
                handler.startOfElement();
                
                value(symbol, handler);

                handler.endOfElement();
                
                symbol = theLexer.nextSymbol();
                if (symbol.equals(JSONLexer.SYMBOL.COMMA))
                    symbol = theLexer.nextSymbol();
                else
                    looping = false;
            } while (looping);
        }

        if (symbol != JSONLexer.SYMBOL.SQUARE_BRACKET_CLOSE)
            throw new JSONParserException(theLexer.getLine(), theLexer.getColumn(), "']' expected to finish array, but found: '"+symbol.name()+"'");

        handler.endOfArray();
    }
}
