package com.dalrovio.morganaxpath.functions.xpath;

import com.dalrovio.morganaxdm.XS_dayTimeDuration;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * Implementation of the core function fn:implicit-timezone()
 */

public class FN_implicit_timezone implements XPathFunction {

    private static final SequenceType ResultType = SequenceType.makeSequenceType(XS_dayTimeDuration.class);

    private static final QName name = new QName("http://www.w3.org/2005/xpath-functions", "implicit-timezone");

    @Override
    public QName getName() {
        return name;
    }

    @Override
    public boolean acceptsArity(int args, float langVersion) {
        // Only the zero-argument form exists.
        return args == 0;
    }

    @Override
    public boolean dependsOnContextItem(int arity, float langVersion) {
        return false;
    }

    @Override
    public SequenceType[] getParameterDefinitions(float langVersion) {
        // Null is returned instead of an empty array because the function takes no arguments.
        return null;
    }

    @Override
    public SequenceType getResultType(List<SequenceType> paramTypes) {
        return ResultType;
    }

    @Override
    public XdmSequence call(List<XdmSequence> arguments, DynamicXQueryContext context) throws XPathException {
        // The implicit timezone is fetched from the dynamic context, which takes it from the
        // configuration.
        return context.getImplicitTimezone();
    }
}
