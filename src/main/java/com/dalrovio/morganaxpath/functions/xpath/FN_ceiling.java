/*
 * Implements fn:ceiling for one optional numeric value, returning the empty sequence for empty
 * input and otherwise delegating to XS_Numeric.function with CEILING. The parameter and the result
 * share one SequenceType, so the declared output type is the same optional numeric as the input.
 */
package com.dalrovio.morganaxpath.functions.xpath;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XS_Numeric;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * Funktion: XPathFunction-Klasse zur Berechnung der Ceiling-Funktion Logic
 *
 */

public class FN_ceiling implements XPathFunction {
    /**
     * Function definition
     */
    private static final SequenceType ResultType = SequenceType.makeSequenceType(XS_Numeric.class, SequenceType.OccurrenceIndicator.ZERO_OR_ONE);
    private static final SequenceType[] ParType = new SequenceType[1];
    private static final QName name = new QName("http://www.w3.org/2005/xpath-functions", "ceiling");

    static {
        // Reusing ResultType works because its declaration comes before this block, and static
        // initialisers run in textual order; moving it below would leave the parameter type null.
        ParType[0] = ResultType;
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
        if (arguments.get(0).isEmpty()) return EmptySequence.EmptySequence;
        // Only the first item is read, matching the at-most-one parameter type; the numeric
        // subtype of the result is decided inside XS_Numeric.function.
        return ((XS_Numeric) arguments.get(0).first()).function(XS_Numeric.Functions.CEILING, 0);
    }
}
