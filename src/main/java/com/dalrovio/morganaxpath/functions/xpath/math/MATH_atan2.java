/*
 * Provides the two-argument math atan2 function. The signature declares two required doubles and a
 * required double result. call returns the angle, in radians, of the point whose y coordinate is
 * the first argument and whose x coordinate is the second, as a new XS_Double.
 */
package com.dalrovio.morganaxpath.functions.xpath.math;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XS_Double;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

public class MATH_atan2 implements XPathFunction {
    
    private static final QName theName = new QName("http://www.w3.org/2005/xpath-functions/math", "atan2");

    private static final SequenceType[] PAR_Type = {SequenceType.DOUBLE_ONE, SequenceType.DOUBLE_ONE};

    @Override
    public QName getName() {
        return theName;
    }

    @Override
    public boolean acceptsArity(int arity, float version) {
        // Exactly two arguments match; the version plays no part.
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
        return SequenceType.DOUBLE_ONE;
    }

    @Override
    public XdmSequence call(List<XdmSequence> args, DynamicXQueryContext context) throws XPathException {
        // Only the first argument is tested for emptiness, and when it is empty the second
        // argument is never read.
        if(args.get(0).isEmpty()) {
            return EmptySequence.EmptySequence;
        } 
        // The order follows Math.atan2(y, x). For example, atan2(1.0, -1.0) gives about 2.3562,
        // the angle of the point (-1, 1). Both item values must be Doubles for the casts.
        return new XS_Double(Math.atan2((Double)args.get(0).first().getValue(), (Double)args.get(1).first().getValue()));
    }
    
}
