/*
 * Implements fn:boolean, turning one sequence of any type and length into a single xs:boolean. The
 * work is done by XS_Boolean.effectiveBooleanValue; this class declares the name, the single
 * item()* parameter and the boolean result, and wraps the computed value with makeXS_Boolean.
 */
package com.dalrovio.morganaxpath.functions.xpath;

import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

public class FN_boolean implements XPathFunction {
    /**
     * Parameter Definition
     */
    private static final SequenceType[] ParType = new SequenceType[1];
    /**
     * Function definition
     */
    private static final SequenceType ResultType = SequenceType.BOOLEAN_ONE;
    private static final QName name = new QName("http://www.w3.org/2005/xpath-functions", "boolean");

    static {
        ParType[0] = SequenceType.ANY_SEQUENCE;
    }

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
        return ResultType;
    }

    public XdmSequence call(List<XdmSequence> arguments, DynamicXQueryContext context) throws XPathException {
        // The argument is passed whole, not atomized first, so effectiveBooleanValue sees nodes
        // and atomic values as they are.
        return XS_Boolean.makeXS_Boolean(XS_Boolean.effectiveBooleanValue(arguments.get(0)));
    }
}
