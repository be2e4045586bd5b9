/*
 * Implements fn:codepoints-to-string, building one xs:string from a sequence of integer code
 * points in their given order. Each integer is checked with CompilerCommons.isValidChar and then
 * appended as one code point, so characters outside the Basic Multilingual Plane become surrogate
 * pairs in the Java string. An empty sequence gives the empty string.
 */
package com.dalrovio.morganaxpath.functions.xpath;

import com.dalrovio.morganaxdm.XS_Integer;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.CompilerCommons;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

public class FN_codepoints_to_string implements XPathFunction {
    private static final SequenceType[] ParType = new SequenceType[1];

    static {
        ParType[0] = SequenceType.INTEGER_ZERO_OR_MORE;
    }

    private static final QName name = new QName("http://www.w3.org/2005/xpath-functions", "codepoints-to-string");

    public QName getName() {
        return name;
    }

    public boolean acceptsArity(int arity, float version) {
        return arity == 1;
    }

    public boolean dependsOnContextItem(int arity, float version) {
        return false;
    }

    @Override
    public SequenceType[] getParameterDefinitions(float version) {
        return ParType;
    }

    @Override
    public SequenceType getResultType(List<SequenceType> argumentTypes) {
        return SequenceType.STRING_ONE;
    }

    public XdmSequence call(List<XdmSequence> arguments, DynamicXQueryContext context) throws XPathException {
        StringBuilder b = new StringBuilder();
        Iterator it = arguments.get(0).iterator();
        while (it.hasNext()) {
            // The XS_Integer value is narrowed with intValue, and that int is what both checks
            // below see.
            int i = ((XS_Integer) it.next()).getValue().intValue();
            // Invalid characters raise FOCH0001; the catch below maps any IllegalArgumentException
            // from the String constructor to the same code.
            if (!CompilerCommons.isValidChar(i))
                throw new XPathException(XPathException.ExceptionCode.FOCH0001, "Illegal codepoint found in fn:codepoints-to-string");
            try {
                b.append(new String(new int[]{i}, 0, 1));
            } catch (IllegalArgumentException e) {
                throw new XPathException(XPathException.ExceptionCode.FOCH0001, "Illegal codepoint found in fn:codepoints-to-string");
            }
        }
        // For the input (72, 105) the builder holds "Hi"; for an empty input it holds nothing and
        // the result is the zero-length string.
        return new XS_String(b.toString());
    }
}
