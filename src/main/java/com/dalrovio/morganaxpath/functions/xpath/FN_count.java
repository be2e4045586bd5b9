package com.dalrovio.morganaxpath.functions.xpath;

import com.dalrovio.morganaxdm.XS_Integer;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * Implementation of the core function fn:count()
 */

public class FN_count implements XPathFunction {

    /**
     * The single parameter accepts any sequence, so items of every kind are counted.
     */
    private static final SequenceType[] ParType = new SequenceType[]{SequenceType.ANY_SEQUENCE};
    private static final SequenceType ResultType = SequenceType.INTEGER_ONE;

    private static final QName name = new QName("http://www.w3.org/2005/xpath-functions", "count");

    /**
     * Get the name of the function.
     *
     * @return the name of the function
     */
    @Override
    public QName getName() {
        return name;
    }

    /**
     * Test whether the function accepts the given number of arguments.
     *
     * @param args number of arguments
     * @param langVersion XPath version for which the function is needed
     */
    @Override
    public boolean acceptsArity(int args, float langVersion) {
        // Only the one-argument form exists.
        return args == 1;
    }

    @Override
    public boolean dependsOnContextItem(int arity, float langVersion) {
        return false;
    }

    /**
     * Get the definitions of the declared arguments. Used when checking calls
     * statically. If the function has variable arity, returns the list of argument types
     * for the minimum arity.
     */
    @Override
    public SequenceType[] getParameterDefinitions(float langVersion) {
        return ParType;
    }

    /**
     * Get the result type of the function.
     */
    @Override
    public SequenceType getResultType(List<SequenceType> paramTypes) {
        return ResultType;
    }

    /**
     * Call the function
     *
     * @param arguments the values of the arguments
     * @return a Sequence representing the return value
     */
    @Override
    public XdmSequence call(List<XdmSequence> arguments, DynamicXQueryContext context) throws XPathException {
        // The result is the number of items in the sequence as given, so an empty sequence yields
        // 0. Nothing is atomized first.
        return XS_Integer.makeXS_Integer(arguments.get(0).size());
    }
}
