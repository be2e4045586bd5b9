/*
 * No-op implementation of every JSONParserHandler callback, so a subclass overrides only the
 * events it needs. The inherited handleException does nothing, so a syntax error is then dropped
 * and JSONParser.parse returns normally after whatever events were already delivered; override it
 * to rethrow.
 */
package com.dalrovio.morganajson;

public abstract class JSONParserHandlerAdapter implements JSONParserHandler
{
    @Override
    public void startOfValue() { }

    @Override
    public void endOfValue() { }

    @Override
    public void reportString(String value) { }

    @Override
    public void reportNumber(String value) { }

    @Override
    public void reportBoolean(boolean value) { }

    @Override
    public void reportNull() { }

    @Override
    public void handleException(JSONParserException exception) throws JSONParserException { }

    @Override
    public void startOfMap() { }

    @Override
    public void endOfMap() { }

    @Override
    public void startOfMember(String s) throws JSONDuplicateKeyException { }

    @Override
    public void endOfMember() throws JSONDuplicateKeyException { }

    @Override
    public void startOfArray() { }

    @Override
    public void endOfArray() { }

    @Override
    public void startOfElement() { }

    @Override
    public void endOfElement() { }
}
