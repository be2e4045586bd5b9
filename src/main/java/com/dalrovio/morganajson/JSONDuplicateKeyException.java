/*
 * Checked exception that the member callbacks of JSONParserHandler may throw for a repeated map
 * key; it keeps the key and quotes it in its message.
 */
package com.dalrovio.morganajson;

public class JSONDuplicateKeyException extends Exception
{
    private static final long serialVersionUID = 1L;
    
    final private String keyValue;

    public JSONDuplicateKeyException(String key)
    {
        keyValue = key;
    }
    
    public String getKey()
    {
        return keyValue;
    }

    public String getMessage()
    {
        return "Duplicate key '"+keyValue+"' found";
    }
}
