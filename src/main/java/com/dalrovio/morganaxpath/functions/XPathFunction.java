/*
 * Contract for a callable function: it reports its name, the arities it accepts, its parameter and
 * result types and whether it depends on the context item, and call evaluates it on argument
 * sequences.
 */
package com.dalrovio.morganaxpath.functions;

import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

public interface XPathFunction {
    public QName getName();
    public boolean acceptsArity( int num, final float version );
    public boolean dependsOnContextItem(final int arity, final float version);
    public SequenceType[] getParameterDefinitions(final float version);
    /**
     * Receives the argument types, so an implementation can base its result type on them.
     */
    public SequenceType getResultType(List<SequenceType> inputs);

    /** The Implementation must NOT change any of the SequenceObjects
     * which might be provided!
     */
    public XdmSequence call(List<XdmSequence> params, DynamicXQueryContext context) 
                                throws XPathException;
}
