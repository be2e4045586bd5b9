/*
 * Implements fn:upper-case as a function object. The engine reads its name, arity and parameter
 * and result types, then invokes call with already-evaluated operand sequences. The result is
 * always a single string, even when the argument is empty.
 */
package com.dalrovio.morganaxpath.functions.xpath;

import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;
import java.util.Locale;

import javax.xml.namespace.QName;

/**
 * This class implements the builtin XPath function
 * fn:upper-case($arg as xs:string?) as xs:string
 *
 */
public class FN_upper_case implements XPathFunction {
    /**
     * One optional string parameter; an empty argument is handled in call rather than rejected.
     */
    private final static SequenceType[] ParType = {SequenceType.STRING_ZERO_OR_ONE};

    private final static QName name = new QName("http://www.w3.org/2005/xpath-functions", "upper-case");

    @Override
    public QName getName() { return name; }

    @Override
    public boolean acceptsArity(final int arity, final float version) {
        return arity == 1;
    }

    @Override
    public boolean dependsOnContextItem(final int arity, final float version) {
        return false;
    }

    @Override
    public SequenceType[] getParameterDefinitions(final float version) {
        return ParType;
    }

    @Override
    public SequenceType getResultType(final List<SequenceType> ParameterTypes) {
        return SequenceType.STRING_ONE;
    }

    @Override
    public XdmSequence call(final List<XdmSequence> operands, final DynamicXQueryContext dynamicXQueryContext) throws XPathException {
        final String resultValue;
        // An empty argument yields the zero-length string, which keeps to the declared result type
        // of exactly one string rather than an empty sequence.
        if( operands.get(0).isEmpty()) {
          resultValue = "";
        } else {
          resultValue = operands.get(0).first().getStringValue().toUpperCase(Locale.ROOT);
        }

        return new XS_String(resultValue);
    }
}
