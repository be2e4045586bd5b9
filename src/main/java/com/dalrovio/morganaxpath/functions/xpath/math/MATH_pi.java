/*
 * Provides the zero-argument math pi function. It declares no parameters and a required double
 * result. call always returns one shared XS_Double holding Math.PI.
 */
package com.dalrovio.morganaxpath.functions.xpath.math;

import com.dalrovio.morganaxdm.XS_Double;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

public class MATH_pi implements XPathFunction {
    
    private static final QName theName = new QName("http://www.w3.org/2005/xpath-functions/math", "pi");

    /**
     * This instance is built once when the class loads and is reused by every call, so no object
     * is created per evaluation.
     */
    private static final XS_Double PI = new XS_Double(Math.PI);

    @Override
    public QName getName() {
        return theName;
    }

    @Override
    public boolean acceptsArity(int arity, float version) {
        return arity == 0;
    }

    @Override
    public boolean dependsOnContextItem(int arity, float version) {
        return false;
    }

    @Override
    public SequenceType[] getParameterDefinitions(float version) {
        // The function takes no parameters, and this is reported as null rather than as an empty
        // array.
        return null;
    }

    @Override
    public SequenceType getResultType(List<SequenceType> args) {
        return SequenceType.DOUBLE_ONE;
    }

    @Override
    public XdmSequence call(List<XdmSequence> args, DynamicXQueryContext context) throws XPathException {
        // The arguments and the context are not read.
        return PI;
    }
    
}
