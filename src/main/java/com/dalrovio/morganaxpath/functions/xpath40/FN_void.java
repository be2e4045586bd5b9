/*
 * Implements a one-argument function in the standard XPath functions namespace that accepts any
 * sequence and always yields the empty sequence. It accepts exactly one argument in every language
 * version and never needs the context item. Its declared result type is the empty sequence, and
 * call ignores both its arguments and the dynamic context.
 */
package com.dalrovio.morganaxpath.functions.xpath40;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

public class FN_void
        implements XPathFunction {
    
    private final static QName TheName = new QName("http://www.w3.org/2005/xpath-functions",
            "void");
    
    private final static SequenceType[] ParType = new SequenceType[]{
            SequenceType.ANY_SEQUENCE
    };
    
    @Override
    public QName getName() {
        return TheName;
    }

    @Override
    public boolean acceptsArity(int arity, float version) {
        return arity == 1;
    }

    @Override
    public boolean dependsOnContextItem(int arity, float version) {
        // Returns false for every arity and version, because the result never reads the focus.
        return false;
    }

    @Override
    public SequenceType[] getParameterDefinitions(float version) {
        return ParType;
    }

    @Override
    public SequenceType getResultType( final List<SequenceType> argumentTypes) {        
        return SequenceType.EMPTY_SEQUENCE;
    }

    @Override
    public XdmSequence call( final List<XdmSequence> arguments, final DynamicXQueryContext context)
            throws XPathException {
        // The argument list is never read, so whatever was passed has no effect on the result.
        return EmptySequence.EmptySequence;
    }
}
