/*
 * Registers fn:trunk for one argument of any sequence type and returns what the argument's own
 * trunk method gives. The function adds no logic of its own beyond declaring its name, arity and
 * types.
 */
package com.dalrovio.morganaxpath.functions.xpath40;

import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

public class FN_trunk implements XPathFunction {

    // the name of this function and a declaration of which parameters it needs
    private static final QName TheName = new QName("http://www.w3.org/2005/xpath-functions", "trunk");

    private static final SequenceType[] ParType = {SequenceType.ANY_SEQUENCE};

    
    // ------------------------------------------------------------------

    @Override
    public QName getName(){
        return TheName;
    }

    @Override
    public boolean acceptsArity(int arity, float version) {
        // Only the one-argument form is accepted.
        return 1 == arity;
    }

    @Override
    public boolean dependsOnContextItem(int par, float version){
        // Returns false for every parameter index, because the function reads only its explicit
        // argument.
        return false;
    }

    @Override
    public SequenceType[] getParameterDefinitions(float version){
        return ParType;
    }

    @Override
    public SequenceType getResultType(List<SequenceType> parameters){
        // The declared result is any sequence, the same type as the parameter.
        return SequenceType.ANY_SEQUENCE;
    }

    // the public method that calculates the result and is called externally -----
    public XdmSequence call(List<XdmSequence> params, DynamicXQueryContext context) throws XPathException {

        // The sole argument's trunk result is returned as is, so the empty case is left to that
        // method.
        return params.get(0).trunk();
    }
}
