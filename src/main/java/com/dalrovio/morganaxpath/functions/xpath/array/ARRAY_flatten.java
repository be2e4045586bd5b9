/*
 * Implements array:flatten with one argument of any sequence type. The whole operand is handed to
 * Array.flatten, whose result is returned as is.
 */
package com.dalrovio.morganaxpath.functions.xpath.array;

import com.dalrovio.morganaxdm.Array;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

public class ARRAY_flatten implements XPathFunction {
    private final static QName theName = new QName("http://www.w3.org/2005/xpath-functions/array", "flatten");

    /**
     * The parameter accepts any sequence, not only a single array, so arrays mixed with other
     * items pass the type check.
     */
    private final static SequenceType[] ParType = {SequenceType.ANY_SEQUENCE};

    @Override
    public QName getName() {
        return theName;
    }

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
    public SequenceType getResultType(final List<SequenceType> parameterTypes) {
        // The result is declared as an arbitrary sequence, since flattening yields plain items
        // rather than an array.
        return SequenceType.ANY_SEQUENCE;
    }

    @Override
    public XdmSequence call(final List<XdmSequence> operands, final DynamicXQueryContext dynamicXQueryContext) throws XPathException {
        // No checks or iteration happen here; how nested arrays are expanded is decided entirely
        // inside Array.flatten.
        return Array.flatten(operands.get(0));
    }
}
