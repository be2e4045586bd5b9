/*
 * Implements string-length, which counts the code points in the string value of its argument or,
 * with no argument, of the context item. An empty argument counts as zero, and a missing context
 * item in the zero-argument form raises XPDY0002.
 */
package com.dalrovio.morganaxpath.functions.xpath;

import com.dalrovio.morganaxdm.XS_Integer;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

public class FN_string_length implements XPathFunction {

    private final static SequenceType ParType[] = {
            SequenceType.STRING_ZERO_OR_ONE
    };

    private final static QName name =
            new QName("http://www.w3.org/2005/xpath-functions", "string-length");

    @Override
    public QName getName() {
        return name;
    }

    @Override
    public boolean acceptsArity(int n, float version) {
        return ( n == 0 || n == 1 );
    }

    @Override
    public boolean dependsOnContextItem(int n, float version) {
        // Only the zero-argument form reads the context item.
        return ( n == 0 );
    }

    @Override
    public SequenceType[] getParameterDefinitions(float version) {
        return ParType;
    }

    @Override
    public SequenceType getResultType(List<SequenceType> args) {
        return SequenceType.INTEGER_ONE;
    }

    @Override
    public XdmSequence call(List<XdmSequence> args, DynamicXQueryContext context) throws XPathException {

        XdmItem item = null;

        if ( args.size() != 0 ) {
            // An empty-sequence argument returns zero before any string is built.
            if (args.get(0).isEmpty())
                return XS_Integer.ZERO;
            item = args.get(0).first();
        }
        else {
            item = context.getContextItem();
            if ( item == null ) {
                throw new XPathException(XPathException.ExceptionCode.XPDY0002, "No argument provided for fn:string-length and no context item found");
            }
        }
        // Counting code points rather than Java chars makes a character outside the Basic
        // Multilingual Plane, which Java stores as a surrogate pair of two chars, count as one.
        XS_String str = new XS_String(item.getStringValue());
        Integer[] codePoints = XS_String.toCodepoints(str);

        // The result is the length of the code point array; for "héllo" that is 5.
        XS_Integer res = XS_Integer.makeXS_Integer(codePoints.length);
        return res;
    }
}
