package com.dalrovio.morganaxpath.functions.xpath;

import com.dalrovio.morganaxdm.XS_Date;
import com.dalrovio.morganaxdm.XS_DateTime;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * Implementation of the core function fn:current-date()
 */

public class FN_current_date implements XPathFunction {

    /**
     * No occurrence indicator is passed here, unlike the optional result types in the other
     * functions.
     */
    private static final SequenceType ResultType = SequenceType.makeSequenceType(XS_Date.class);

    private static final QName name = new QName("http://www.w3.org/2005/xpath-functions", "current-date");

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
        // Only the zero-argument form exists.
        return args == 0;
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
        // Null is returned instead of an empty array because the function takes no arguments.
        // Callers must cope with null.
        return null;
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
        // The current dateTime is taken from the dynamic context.
        XS_DateTime currentDateTime = context.getCurrentDateTime();
        // The date is derived from the context's current dateTime, so it always agrees with what
        // fn:current-dateTime returns for the same context.
        return currentDateTime.makeToXS_Date();
    }
}
