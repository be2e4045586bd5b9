/*
 * Provides the math log function, the natural logarithm. It declares one optional double parameter
 * and an optional double result. call returns the empty sequence for an empty argument; otherwise
 * it returns Math.log of the value as a new XS_Double.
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

public class MATH_log implements XPathFunction {
    
    private static final QName theName = new QName("http://www.w3.org/2005/xpath-functions/math", "log");

    private static final SequenceType[] PAR_Type = {SequenceType.DOUBLE_ZERO_OR_ONE};

    @Override
    public QName getName() {
        return theName;
    }

    @Override
    public boolean acceptsArity(int arity, float version) {
        // A call with any argument count other than one is rejected, whatever the version.
        return arity == 1;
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
        if(args.get(0).isEmpty()) {
            return EmptySequence.EmptySequence;
        } 
        // Math.log gives the base-e logarithm, so log(1.0) is 0.0, log(0.0) is negative infinity,
        // and any negative input gives NaN. The item's value must be a Double.
        return new XS_Double(Math.log((Double)args.get(0).first().getValue()));
    }
    
}
