package com.dalrovio.morganaxdm;

import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.configuration.Collation;

import java.util.regex.Pattern;

import javax.xml.namespace.QName;

/**This implements the Type xs:NMTOKENS.
 * It is a list of tokens - each token are handled as String.
 * Similar to the name definition, each token may only consists of characters,
 * decimal digits, '-', '.', ':', '_'.
 */
public class XS_NMTOKENS extends XS_ListType
{

    public static final QName TheType = new QName("http://www.w3.org/2001/XMLSchema", "NMTOKENS");
    private static final Pattern pattern = Pattern.compile("[a-zA-Z0-9-_:\\.]+");
    private final String[] theTokens;
    private final String theTokenString;
    
    protected XS_NMTOKENS(String[] tokens, String wholeString)
    {
        theTokens = tokens;
        theTokenString = wholeString;
    }

    @Override
    public QName getTypeName()
    {
        return TheType;
    }
    
    /** Create a new XS_NMTOKENS based on the given data.
     * @param value the data for this item
     * @return the new XS_NMTOKENS
     * @throws XPathException if the given data is not convertable into a XS_NMTOKENS.
     */
    public static XS_NMTOKENS newInstance(XdmValue value) throws XPathException
    {
        String v = XS_Token.newInstance(value).getStringValue();
        // Splits on single spaces, so this relies on the token normalization above for the
        // spacing. A plain empty string gives one empty token, which the pattern check rejects.
        final String[] tokens = v.split("\\ ");
        // An empty array only comes from a string made of nothing but spaces, because split drops
        // trailing empty strings.
        if(tokens.length==0)  
            throw new XPathException(XPathException.ExceptionCode.FORG0001, "Value '"+v+"' is no valid value to xs:NMTOKENS");
        for(int i=0;i<tokens.length;i++)
            if(!pattern.matcher(tokens[i]).matches())
                throw new XPathException(XPathException.ExceptionCode.FORG0001, "Value '"+v+"' is no valid value to xs:NMTOKENS");
        // Keeps both the split tokens and the normalized string, so getStringValue returns the
        // text without rejoining the tokens.
        return new XS_NMTOKENS(tokens, v);
    }
    
    /**Compares the token lists of two xs:NMTOKENS.
     * Returns 0 if both lists hold the same tokens in the same order, 1 otherwise.
     */
    @Override
    public int compareValues(XS_AnySimpleType other, Collation c, XS_dayTimeDuration implicitTimezon) throws XPathException
    {
        // Only another xs:NMTOKENS can be compared. Any other type raises XPTY0004.
        if(!(other instanceof XS_NMTOKENS))
            throw new XPathException(XPathException.ExceptionCode.XPTY0004, "Can compare xs:NMTOKENS to "+other.getTypeName());

        final String[] o = (String[]) ((XS_NMTOKENS)other).getValue();
        // Lists of different length always give 1, even if one list is a prefix of the other.
        if(theTokens.length != o.length) return 1;
        for(int i=0; i<theTokens.length; i++)
        {
            // Tokens are matched by exact, case-sensitive string equality, position by position,
            // with no collation.
            if(!theTokens[i].equals(o[i])) return 1; 
        }
        return 0;
    }

    @Override
    public String getStringValue()
    {
        return theTokenString;
    }

    @Override
    public Object getValue()
    {
        // This is the internal array itself, not a copy. compareValues reads other instances
        // through it.
        return theTokens;
    }

    @Override
    public long size()
    {
        return theTokens.length;
    }

    @Override
    public XdmValue get(long pos)
    {
        // Valid positions are 1 to size(). Position 0, negatives and positions past the end raise
        // RuntimeException.
        if(pos < 1)
            throw new RuntimeException("XdmSequence is based by one.");
        if(pos>theTokens.length)
            throw new RuntimeException("Cannot get item "+pos+" from ItemList of size "+theTokens.length);
        // The int cast comes after the bounds check, so it cannot overflow. Position 1 maps to
        // index 0, and every call builds a new XS_NMTOKEN.
        return new XS_NMTOKEN(theTokens[((int)pos)-1]);
    }

}
