/*
 * Callbacks that JSONParser issues in document order: each value is bracketed by startOfValue and
 * endOfValue, object members by startOfMember and endOfMember, and array items by startOfElement
 * and endOfElement. handleException receives syntax errors and may rethrow them.
 */
package com.dalrovio.morganajson;

public interface JSONParserHandler
{
    void startOfValue();
    
    void endOfValue();

    void reportString(String value);

    void reportNumber(String value);

    void reportBoolean(boolean value);

    void reportNull();

    void handleException(JSONParserException exception) throws JSONParserException;

    void startOfMap();
    
    void endOfMap();

    void startOfMember(String s) throws JSONDuplicateKeyException;
    
    void endOfMember() throws JSONDuplicateKeyException;

    void startOfArray();

    void endOfArray();

    void startOfElement();
    
    void endOfElement();
}
