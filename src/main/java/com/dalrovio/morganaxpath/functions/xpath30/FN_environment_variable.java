/*
 * Implements fn:environment-variable with exactly one string argument. call looks the name up with
 * System.getenv and returns the value as an xs:string, or the empty sequence when the variable is
 * not set. Nothing is read from the context.
 */
package com.dalrovio.morganaxpath.functions.xpath30;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * Implements fn:environment-variable, which returns the value of a variable of the process
 * environment, or the empty sequence when it is not set.
 */
public class FN_environment_variable implements XPathFunction {

    private final static QName TheName = new QName("http://www.w3.org/2005/xpath-functions", "environment-variable");
    /**
     * STRING_ONE guarantees one name, so call reads first() without an empty check.
     */
    private final static SequenceType[] Par_Type = {
            SequenceType.STRING_ONE
    };

    public QName getName() {
        return TheName;
    }

    public boolean acceptsArity(int arity, float XPathVersion) {
        return arity == 1;
    }

    public boolean dependsOnContextItem(int arg_no, float XPathVersion) { return false; }

    public SequenceType[] getParameterDefinitions(float XPathVersion) {
        return Par_Type;
    }

    public SequenceType getResultType(List<SequenceType> parameters) {
        // Zero or one, since an unset name gives the empty sequence.
        return SequenceType.STRING_ZERO_OR_ONE;
    }

    public XdmSequence call(final List<XdmSequence> parameters, DynamicXQueryContext context) throws XPathException {
        // System.getenv returns null for a name that is not set, and that null is mapped to the
        // empty sequence below.
        String value = System.getenv(parameters.get(0).first().getStringValue());
        if (value == null)
            return EmptySequence.EmptySequence;
        return new XS_String(value);
    }

}
