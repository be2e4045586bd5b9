/*
 * Implements fn:not by negating the effective boolean value of its single argument, which may be
 * any sequence.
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

public class FN_not implements XPathFunction {
    /**
     * ANY_SEQUENCE lets items of any kind and count through, so deciding truth is left entirely to
     * the effective boolean value rules.
     */
    private static final SequenceType[] ParType = new SequenceType[]{SequenceType.ANY_SEQUENCE};
    private static final SequenceType ResultType = SequenceType.BOOLEAN_ONE;
    private static final QName name = new QName("http://www.w3.org/2005/xpath-functions", "not");

    @Override
    public QName getName() {
        return name;
    }

    @Override
    public boolean acceptsArity(int arity, float xpathVersion) {
        return arity == 1;
    }
    
    @Override
    public boolean dependsOnContextItem(int arity, float xpathVersion) {
    	return false;
    }

    @Override
    public SequenceType[] getParameterDefinitions(float xpathVersion) {
        return ParType;
    }

    @Override
    public SequenceType getResultType(List<SequenceType> args) {
        return ResultType;
    }

    @Override
    public XdmSequence call(List<XdmSequence> args, DynamicXQueryContext context) throws XPathException {
        // The whole argument sequence goes to effectiveBooleanValue without unwrapping. Its result
        // is inverted and wrapped as an xs:boolean, and any XPathException it throws reaches the
        // caller.
        return XS_Boolean.makeXS_Boolean(!XS_Boolean.effectiveBooleanValue(args.get(0)));
    }
}
