/*
 * Implements subsequence: it takes a start position and an optional length as doubles and passes
 * the rounded start to the sequence's own subSequence method. Infinite and NaN starts are settled
 * here before rounding. A NaN or positive-infinite start gives the empty sequence, as does a
 * negative-infinite start with a positive-infinite length. A negative-infinite start with no
 * length is moved to 1.
 */
package com.dalrovio.morganaxpath.functions.xpath;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XS_Double;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

public class FN_subsequence implements XPathFunction {

    /**
     * Exactly one double; it is used for both position arguments.
     */
    private final static SequenceType DoublePar =
            SequenceType.makeSequenceType(XS_Double.class);
    private final static SequenceType[] ParType = {
        SequenceType.ANY_SEQUENCE,
        DoublePar,
        DoublePar
    };

    private final static QName name =
            new QName("http://www.w3.org/2005/xpath-functions", "subsequence");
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
        return ParType;
    }

    @Override
    public SequenceType getResultType(List<SequenceType> args) {
        return SequenceType.ANY_SEQUENCE;
    }

    @Override
    public XdmSequence call(List<XdmSequence> args, DynamicXQueryContext context) throws XPathException {
        XdmSequence arg0 = args.get(0);

        Double startDouble = ((XS_Double)args.get(1).first()).getValue();
        // Stays null in the two-argument form and is passed to subSequence that way.
        Double lengthDouble = null;

        if ( args.size() == 3) {
            lengthDouble = ((XS_Double)args.get(2).first()).getValue();
            if ( startDouble.equals(Double.NEGATIVE_INFINITY) && lengthDouble.equals(Double.POSITIVE_INFINITY))
                return EmptySequence.EmptySequence;
        } else {
            if ( startDouble.equals(Double.NEGATIVE_INFINITY)) {
                startDouble = 1.0d;
            }
        }

        // Boxed Double.equals compares bit patterns, so it matches NaN here even though NaN == NaN
        // is false for primitives.
        if ( startDouble.equals(Double.NaN) || startDouble.equals(Double.POSITIVE_INFINITY) ) {
            return EmptySequence.EmptySequence;
        }

        // Math.round rounds halves up, so a start of 1.5 becomes 2 and 2.4 becomes 2.
        long start = Math.round(startDouble.doubleValue());
        XdmSequence result = arg0.subSequence(start, lengthDouble);

        return result;
    }
}
