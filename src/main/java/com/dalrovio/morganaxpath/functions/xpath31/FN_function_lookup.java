/*
 * Implements fn:function-lookup, which turns a QName and an arity into a function item, or into
 * the empty sequence when nothing matches. The call searches three places in order: the static
 * context's functions, then atomic-type constructor classes for arity 1, then the configuration's
 * function resolver. Each match found in the static context or the resolver is wrapped in a
 * NamedFunction. That wrapper captures the caller's context item, position and size at the moment
 * of lookup.
 */
package com.dalrovio.morganaxpath.functions.xpath31;

import com.dalrovio.morganaxdm.ConstructorFunction;
import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.NamedFunction;
import com.dalrovio.morganaxdm.XS_Integer;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.FunctionType;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.internal.StaticDefinitions;

import java.util.List;

import javax.xml.namespace.QName;

public class FN_function_lookup implements XPathFunction {


    /**
     * Name under which the function is registered, in the standard functions namespace.
     */
    private static final QName TheName = new QName("http://www.w3.org/2005/xpath-functions","function-lookup");
    /**
     * One QName and one integer, each required to be exactly one item.
     */
    private static final SequenceType[] ParType = { SequenceType.QNAME_ONE, SequenceType.INTEGER_ONE};
    /**
     * Zero or one function item of any signature.
     */
    public static final SequenceType ResultType = SequenceType.makeSequenceType(
            FunctionType.ANY_FUNCTION,
            SequenceType.OccurrenceIndicator.ZERO_OR_ONE
    );


    @Override
    public QName getName() {
        return TheName;
    }

    @Override
    public boolean acceptsArity(int arity, float xPathVersion) {
        // Only the two-argument form exists.
        return (arity == 2);
    }

    @Override
    public boolean dependsOnContextItem(int arity, float xPathVersion) {
        return false;
    }


    @Override
    public SequenceType[] getParameterDefinitions(float xPathVersion) {
        return ParType;
    }

    @Override
    public SequenceType getResultType(List<SequenceType> arguments) {
        return ResultType;
    }

    @Override
    public XdmSequence call(List<XdmSequence> arguments, DynamicXQueryContext DynamicContext) throws XPathException {
        // The casts and first() calls rely on the arguments already matching ParType, so each
        // argument holds exactly one item of the expected type.
        QName funcName = ((XS_QName) arguments.get(0).first()).getValue();
        int arity = ((XS_Integer) arguments.get(1).first()).getValue().intValue();
        // Lookup in the static context
        XPathFunction theFunc = DynamicContext.getStaticContext().getFunction(funcName, arity);
        // A hit in the static context ends the search. If that function rejects the arity, the
        // result is the empty sequence, and neither constructors nor the resolver are tried.
        if (theFunc != null) {
            // Existing function
            if (theFunc.acceptsArity(arity, DynamicContext.getConfiguration().getXPathVersion())) {
                // The arity check reads the version from the dynamic context's configuration,
                // while the wrapper is built with the version from the static context's
                // configuration.
                return new NamedFunction(theFunc, arity, DynamicContext.getStaticContext().getConfiguration().getXPathVersion(), DynamicContext.getContextItem(), DynamicContext.getContextPosition(), DynamicContext.getContextSize());
            }
            return EmptySequence.EmptySequence;
        } else {
            // Check for a constructor
            Class cf = null;
            // Constructor functions take exactly one argument, so only arity 1 is checked; a null
            // class means no atomic type has that name.
            if (arity == 1) cf = StaticDefinitions.atomicClassForQName(funcName);
            // For example, a name that resolves to an atomic class with arity 1 yields a
            // ConstructorFunction carrying that class and the requested name.
            if (cf != null) {
                return new ConstructorFunction(cf, funcName);
            }
        }
        // Resolve with the resolver
        theFunc = DynamicContext.getConfiguration().getFunctionResolver().getFunction(funcName, arity);
        if (theFunc != null) {
            // Wrapped the same way as a static-context hit, including the current focus.
            return new NamedFunction(theFunc, arity, DynamicContext.getStaticContext().getConfiguration().getXPathVersion(), DynamicContext.getContextItem(), DynamicContext.getContextPosition(), DynamicContext.getContextSize());
        } else {
            return EmptySequence.EmptySequence;    // Non existing function
        }
    }
}
