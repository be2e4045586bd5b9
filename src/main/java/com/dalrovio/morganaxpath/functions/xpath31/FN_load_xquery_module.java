/*
 * Declares fn:load-xquery-module with one or two arguments and a map result, but every call fails
 * with FOQM0006. The name, arity and parameter types are still declared, so calls are accepted
 * where they appear and the failure happens only when the function is invoked.
 */
package com.dalrovio.morganaxpath.functions.xpath31;

import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

public class FN_load_xquery_module implements XPathFunction {


    private static final QName TheName = new QName("http://www.w3.org/2005/xpath-functions","load-xquery-module");
    /**
     * A required module URI string and an options map; the map applies only to the two-argument
     * form.
     */
    private static final SequenceType[] TheParType = new SequenceType[]{ SequenceType.STRING_ONE, SequenceType.ANY_MAP };


    @Override
    public QName getName() {
        return TheName;
    }

    @Override
    public boolean acceptsArity(int arity, float xPathVersion) {
        return arity == 1 || arity == 2;
    }

    @Override
    public boolean dependsOnContextItem(int arity, float xPathVersion) {
        // Unlike the other functions here, this one reports a dependency on the context item for
        // every arity.
        return true;
    }


    @Override
    public SequenceType[] getParameterDefinitions(float xPathVersion) {
        return TheParType;
    }

    @Override
    public SequenceType getResultType(List<SequenceType> arguments) {
        // The declared result type is a map, although no map is ever returned.
        return SequenceType.ANY_MAP;
    }


    @Override
    public XdmSequence call(List<XdmSequence> arguments, DynamicXQueryContext DynamicContext) throws XPathException {
        // Every call ends here, whatever the arguments.
        throw new XPathException(XPathException.ExceptionCode.FOQM0006, "No XQuery processor available.");
    }


}
