package com.dalrovio.morganaxpath.functions.xpath;

import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.configuration.Collation;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * Implementation of the core function fn:contains()
 */

public class FN_contains implements XPathFunction {

    /**
     * The third parameter is the collation URI. This array lists all three even though calls with
     * only two arguments are also accepted.
     */
    private static final SequenceType[] ParType = new SequenceType[]{SequenceType.STRING_ZERO_OR_ONE,
                                                                      SequenceType.STRING_ZERO_OR_ONE,
                                                                      SequenceType.STRING_ONE};

    private static final QName name = new QName("http://www.w3.org/2005/xpath-functions", "contains");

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
        // Two arguments use the default collation; a third argument names the collation
        // explicitly.
        return args == 2 || args == 3;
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
     * Get the result type of the function, always BOOLEAN.
     */
    @Override
    public SequenceType getResultType(List<SequenceType> paramTypes) {
        return SequenceType.BOOLEAN_ONE;
    }

    /**
     * Call the function. Rules: if the searched string is empty, returns true;
     * otherwise, if the input string is empty, returns false.
     *
     * @param arguments the values of the arguments
     * @return a Sequence representing the return value
     */
    @Override
    public XdmSequence call(List<XdmSequence> arguments, DynamicXQueryContext context) throws XPathException {
        XdmSequence theHay = arguments.get(0);
        XdmSequence theNeedle = arguments.get(1);
        // The needle is tested before the haystack, so an empty needle gives true even when the
        // haystack is empty too. Swapping the two checks would turn contains("", "") into false.
        if (theNeedle.isEmpty() || theNeedle.first().getStringValue().length() == 0){
            return XS_Boolean.TRUE;
        }
        if (theHay.isEmpty() || theHay.first().getStringValue().length() == 0){
            return XS_Boolean.FALSE;
        }

        // The default collation is always looked up first and is then replaced when a collation
        // argument is present.
        Collation collation = context.getStaticContext().getCollation(context.getStaticContext().getDefaultCollation());
        if (arguments.size() == 3){
            collation = context.getStaticContext().getCollation(arguments.get(2).getStringValue());
        }
        // Both casts rely on the first item of each argument being an XS_String.
        return XS_Boolean.makeXS_Boolean(collation.contains((XS_String)theHay.first() , (XS_String)theNeedle.first()));
    }
}
