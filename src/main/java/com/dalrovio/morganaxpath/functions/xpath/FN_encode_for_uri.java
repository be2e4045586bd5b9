/*
 * Percent-encodes strings for URIs. call reads the optional string argument, with an empty
 * sequence read as "". It passes the string to encodeToURI with the unreserved punctuation list,
 * so letters, digits and "-_.~" pass through unchanged and every other character is written as its
 * UTF-8 bytes in %XX form. With a null list, encodeToURI instead keeps every printable ASCII
 * character from space to tilde; the one-argument overload and FN_escape_html_uri use that mode.
 * addHexValue writes each byte as two uppercase hex digits.
 */
package com.dalrovio.morganaxpath.functions.xpath;

import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.io.UnsupportedEncodingException;
import java.util.List;

import javax.xml.namespace.QName;

public class FN_encode_for_uri implements XPathFunction
{
    private static final SequenceType[] ParType = { SequenceType.STRING_ZERO_OR_ONE };
    private static final SequenceType ResultType = SequenceType.STRING_ONE;
    private static final QName name = new QName("http://www.w3.org/2005/xpath-functions", "encode-for-uri");

    /**
     * The same four characters are also passed as a literal in call.
     */
    private static final String NonEscapeList = "-_.~";

    public QName getName() { return name; }

    public boolean acceptsArity(int arity, float version) {
        return arity == 1;
    }

    public boolean dependsOnContextItem(int arity, float version) {
        return false;
    }

    public SequenceType[] getParameterDefinitions(float version) {
        return ParType;
    }

    public SequenceType getResultType(List<SequenceType> arguments) {
        return ResultType;
    }

    public XdmSequence call(List<XdmSequence> arguments, DynamicXQueryContext context)
            throws XPathException {
        String arg1 = "";
        if (!arguments.get(0).isEmpty())
            arg1 = arguments.get(0).first().getStringValue();
        return new XS_String(encodeToURI(arg1, "-_.~"));
    }

    public static final String encodeToURI(String arg1)
    {
        return encodeToURI(arg1, null);
    }

    // Without a list, printable ASCII is kept; with a list, only alphanumerics and the listed characters are kept
    public static final String encodeToURI(String arg1, String nonEscapeList)
    {
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < arg1.length(); i++) {
            char curChar = arg1.charAt(i);

            // An example with a list: in "a b" the letters are kept and the space becomes %20.
            // Without a list, the space is kept.
            if (((nonEscapeList != null) && (((curChar >= 'A') && (curChar <= 'Z')) || ((curChar >= 'a') && (curChar <= 'z')) || ((curChar >= '0') && (curChar <= '9')) || (nonEscapeList.indexOf(curChar) != -1))) || ((nonEscapeList == null) && (curChar >= ' ') && (curChar <= '~')))
            {
                value.append(curChar);
            }
            else {
                try {
                    // Keep surrogate pairs together so they encode as one character
                    int end = (Character.isHighSurrogate(curChar) && (i + 1 < arg1.length()) && Character.isLowSurrogate(arg1.charAt(i + 1))) ? i + 2 : i + 1;
                    byte[] bytes = arg1.substring(i, end).getBytes("UTF-8");
                    // Setting i to end - 1 lets the loop's i++ also step past a low surrogate that
                    // was just consumed.
                    i = end - 1;

                    // The 0xFF mask turns Java's signed bytes into values from 0 to 255; for
                    // example, "é" becomes the bytes C3 A9, which gives %C3%A9.
                    for (int j = 0; j < bytes.length; j++)
                        addHexValue(value, 0xFF & bytes[j]);
                }
                catch (UnsupportedEncodingException e) {
                    value.append(e.getMessage());
                }
            }
        }return value.toString();
    }
    public static final void addHexValue(StringBuilder value, int intValue) {
        value.append("%");
        // Values below 16 get a leading zero so every escape has two digits; for example, 10
        // becomes %0A.
        if (intValue < 16) {
            value.append("0");
        }
        value.append(Integer.toHexString(intValue).toUpperCase());
    }
}
