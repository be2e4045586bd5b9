/*
 * Implements fn:function-name. It returns the QName of a function item that carries a name, and
 * the empty sequence for any other function item. Only NamedFunction and ConstructorFunction items
 * are treated as named; every other kind of function item falls through to the empty result.
 */
package com.dalrovio.morganaxpath.functions.xpath31;

import com.dalrovio.morganaxdm.ConstructorFunction;
import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.FunctionItem;
import com.dalrovio.morganaxdm.NamedFunction;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

public class FN_function_name implements XPathFunction {


    private static final QName TheName = new QName("http://www.w3.org/2005/xpath-functions","function-name");
    /**
     * A single function item of any signature.
     */
    private final static SequenceType[] TheParType = new SequenceType[] { SequenceType.ANY_FUNCTION };


    @Override
    public QName getName() {
        return TheName;
    }

    @Override
    public boolean acceptsArity(int arity, float xPathVersion) {
        return (arity == 1);
    }

    @Override
    public boolean dependsOnContextItem(int arity, float xPathVersion) {
        return false;
    }


    @Override
    public SequenceType[] getParameterDefinitions(float xPathVersion) {
        return TheParType;
    }

    @Override
    public SequenceType getResultType(List<SequenceType> arguments) {
        return SequenceType.QNAME_ONE;
    }


    @Override
    public XdmSequence call(List<XdmSequence> arguments, DynamicXQueryContext DynamicContext) throws XPathException {
        // The cast relies on the argument having been checked against TheParType, so it holds
        // exactly one function item.
        FunctionItem theFunc = (FunctionItem) arguments.get(0).first();
        // Named functions come from lookups such as fn:function-lookup and report the name they
        // were registered under.
        if (theFunc instanceof NamedFunction) {
            return new XS_QName(((NamedFunction) theFunc).getFunctionName());
        } else if (theFunc instanceof ConstructorFunction) {
            // Constructor functions report the type name they were created with.
            return new XS_QName(((ConstructorFunction) theFunc).getFunctionName());
        }
        // Other: ()
        return EmptySequence.EmptySequence;
    }
}
