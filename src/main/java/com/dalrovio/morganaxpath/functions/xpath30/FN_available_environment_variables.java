/*
 * Implements the zero-argument fn:available-environment-variables. Each call reads the process
 * environment through System.getenv and returns every key as an xs:string, in whatever order the
 * key set yields.
 */
package com.dalrovio.morganaxpath.functions.xpath30;

import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxdm.sequences.ItemList;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * Implements fn:available-environment-variables, which returns the names of all variables of the
 * process environment, each one a name fn:environment-variable answers.
 */
public class FN_available_environment_variables implements XPathFunction {

    private final static QName TheName = new QName("http://www.w3.org/2005/xpath-functions", "available-environment-variables");

    public QName getName() {
        return TheName;
    }

    public boolean acceptsArity(int arity, float XPathVersion) {
        return arity == 0;
    }

    public boolean dependsOnContextItem(int arg_no, float XPathVersion) { return false; }

    public SequenceType[] getParameterDefinitions(float XPathVersion) {
        // No parameter definitions, since only arity 0 is accepted.
        return null;
    }

    public SequenceType getResultType(List<SequenceType> parameters) {
        // Zero or more, since an empty environment gives an empty sequence.
        return SequenceType.STRING_ZERO_OR_MORE;
    }

    public XdmSequence call(final List<XdmSequence> parameters, DynamicXQueryContext context) throws XPathException {
        // The names are collected into a list at each call and only then wrapped as a sequence.
        ItemList names = new ItemList();
        for (String name : System.getenv().keySet())
            names.add(new XS_String(name));
        return XdmSequence.wrap(names);
    }

}
