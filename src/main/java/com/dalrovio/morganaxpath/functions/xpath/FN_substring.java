/*
 * Implements substring over code points. It rounds the start, rounds the length if one is given,
 * and copies each code point whose 1-based position lies from start up to, but not including,
 * start plus length. An empty string argument gives the zero-length string. From version 4.0 the
 * length parameter may be the empty sequence, which the call treats the same as leaving the length
 * out.
 */
package com.dalrovio.morganaxpath.functions.xpath;

import com.dalrovio.morganaxdm.XS_Double;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

public class FN_substring implements XPathFunction {

    private final static SequenceType ParTypeOld[] = {
      SequenceType.STRING_ZERO_OR_ONE,
      SequenceType.DOUBLE_ONE,
      SequenceType.DOUBLE_ONE
    };

    private final static  SequenceType ParTypeNew[] = {
            SequenceType.STRING_ZERO_OR_ONE,
            SequenceType.DOUBLE_ONE,
            SequenceType.DOUBLE_ZERO_OR_ONE
    };
    private final static QName name =
            new QName("http://www.w3.org/2005/xpath-functions", "substring");

    @Override
    public QName getName() {
        return name;
    }

    @Override
    public boolean acceptsArity(int n, float version) {
        return ( n == 2 || n == 3);
    }

    @Override
    public boolean dependsOnContextItem(int n, float version) {
        return false;
    }

    @Override
    public SequenceType[] getParameterDefinitions(float version) {
        // Below 4.0 the length must be a single double; 4.0 and later also accept an empty length.
        if ( version < 4.0f )
            return ParTypeOld;
        else
            return ParTypeNew;
    }

    @Override
    public SequenceType getResultType(List<SequenceType> args) {
        return SequenceType.STRING_ONE;
    }

    @Override
    public XdmSequence call(List<XdmSequence> args, DynamicXQueryContext context) throws XPathException {
        XS_String str;
        StringBuffer sbs = new StringBuffer();

        if ( ! args.get(0).isEmpty()) {
            // Adding 0.5 and then flooring rounds halves upward, so a start of 1.5 becomes 2.0 and
            // 2.4 becomes 2.0.
            Double startDouble = Math.floor(((XS_Double)args.get(1).first()).getValue() + 0.5);
            // The prefix makes code point indices 1-based
            String res = "_" + args.get(0).first().getStringValue();
            Integer[] codePoints = XS_String.toCodepoints(new XS_String(res));

            // When there is no usable length, every position from the start onward is kept.
            long length = Long.MAX_VALUE;
            if ( args.size() == 3 ) {
                if ( !args.get(2).isEmpty() ) {
                    Double lengthDouble = ((XS_Double) args.get(2).first()).getValue();
                    length = Math.round(lengthDouble);
                }
            }

            for ( int i = 1; i < codePoints.length; i++ ) {
                // The bounds are compared as doubles; for "motor" with start 2 and length 3,
                // positions 2 to 4 are kept, giving "oto". Index 0 holds the prefix and is never
                // copied.
                if ( i >= startDouble && i < startDouble + length  ) {
                    sbs.append(new String( new int[]{ codePoints[i] },0,1));
                }
            }

        }
        str = new XS_String(sbs.toString());
        return str;
    }
}
