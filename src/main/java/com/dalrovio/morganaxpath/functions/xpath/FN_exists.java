/*
 * Implements exists as the negation of isEmpty on its single argument. Any sequence with at least
 * one item gives true, and the context item is never read.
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

public class FN_exists implements XPathFunction
{
    private static final SequenceType[] ParType = { SequenceType.ANY_SEQUENCE };

    private static final QName name = new QName("http://www.w3.org/2005/xpath-functions", "exists");

    public boolean acceptsArity(int arity, float version) {
        return arity == 1;
    }

    public boolean dependsOnContextItem(int arity, float version) {
        return false;
    }

    public QName getName() {
        return name;
    }

    public SequenceType[] getParameterDefinitions(float version) {
        return ParType;
    }

    public SequenceType getResultType(List<SequenceType> arguments) {
        return SequenceType.BOOLEAN_ONE;
    }

    public XdmSequence call(List<XdmSequence> arguments, DynamicXQueryContext context)
            throws XPathException {
        // For example, (0) gives true even though its only item is zero, and () gives false.
        return XS_Boolean.makeXS_Boolean(!arguments.get(0).isEmpty());
    }
}
