/*
 * Provides the two-argument math pow function. The base is an optional double and the exponent may
 * be any numeric item. call returns the empty sequence for an empty base, promotes a non-double
 * exponent to double, handles the cases where the base is 1 or -1 and the exponent is infinite or
 * NaN, and otherwise delegates to Math.pow.
 */
package com.dalrovio.morganaxpath.functions.xpath.math;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XS_Double;
import com.dalrovio.morganaxdm.XS_Numeric;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

public class MATH_pow implements XPathFunction {
    
    private static final QName theName = new QName("http://www.w3.org/2005/xpath-functions/math", "pow");
    
    /**
     * A shared result reused by the special cases below.
     */
    private static final XS_Double ONE = new XS_Double(1.0);

    private static final SequenceType[] PAR_Type = {SequenceType.DOUBLE_ZERO_OR_ONE, SequenceType.makeSequenceType(XS_Numeric.class)};

    @Override
    public QName getName() {
        return theName;
    }

    @Override
    public boolean acceptsArity(int arity, float version) {
        return arity == 2;
    }

    @Override
    public boolean dependsOnContextItem(int arity, float version) {
        return false;
    }

    @Override
    public SequenceType[] getParameterDefinitions(float version) {
        return PAR_Type;
    }

    @Override
    public SequenceType getResultType(List<SequenceType> args) {
        return SequenceType.DOUBLE_ZERO_OR_ONE;
    }

    @Override
    public XdmSequence call(List<XdmSequence> args, DynamicXQueryContext context) throws XPathException {
        // Only the base is checked for emptiness; the exponent's first item is read without a
        // test.
        if(args.get(0).isEmpty()) {
            return EmptySequence.EmptySequence;
        } 
        double x = (Double)args.get(0).first().getValue();
        XS_Numeric y = (XS_Numeric)args.get(1).first();
        double dVal; 
        // The exponent's type local name decides the path. A double is read directly; any other
        // numeric type is promoted to XS_Double first, so an xs:integer 3 becomes 3.0.
        if("double".equals(y.getTypeName().getLocalPart())){
            dVal = (Double)y.getValue();
        } else {
            dVal = (Double)XS_Numeric.promoteTo(y,  XS_Double.class).getValue();
        }

        // These branches differ from Math.pow, which gives NaN when the base is 1 or -1 and the
        // exponent is infinite, and also gives NaN for a NaN exponent. Here pow(-1, INF) and
        // pow(1, NaN) give 1.0, while pow(-1, NaN) stays NaN.
        if((x==1 || x==-1) && (dVal==Double.POSITIVE_INFINITY || dVal==Double.NEGATIVE_INFINITY)){
            return ONE;
        } else if (x== 1 && Double.isNaN(dVal)){
            return ONE;
        } else if (x==-1 && Double.isNaN(dVal)){
            return new XS_Double(Double.NaN);
        }

        // Math.pow handles every other case, so pow(2.0, 3) gives 8.0 and pow(0.0, -1.0) gives
        // positive infinity.
        return new XS_Double(Math.pow(x, dVal));
    }
    
}
