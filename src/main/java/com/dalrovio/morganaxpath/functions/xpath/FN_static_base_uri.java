/*
 * Implements static-base-uri as a zero-argument function that returns the base URI held in the
 * static context, or the empty sequence when none is set. It never reads the context item and
 * declares a result of at most one xs:anyURI.
 */
package com.dalrovio.morganaxpath.functions.xpath;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

public class FN_static_base_uri implements XPathFunction {

    /**
     * Zero-or-one anyURI, matching the two outcomes of call.
     */
    private final static SequenceType ResultType =
        SequenceType.makeSequenceType(XS_AnyURI.class, SequenceType.OccurrenceIndicator.ZERO_OR_ONE);
    private final static QName name =
            new QName("http://www.w3.org/2005/xpath-functions", "static-base-uri");

    @Override
    public QName getName() { return name; }

    @Override
    public boolean acceptsArity(int n, float version) {
        return ( n == 0);
    }

    @Override
    public boolean dependsOnContextItem(int n, float version) {
        return false;
    }

    @Override
    public SequenceType[] getParameterDefinitions(float version) {
        // Only arity zero is accepted, so there are no parameters to describe and null is
        // returned.
        return null;
    }

    @Override
    public SequenceType getResultType(List<SequenceType> args) {
        return ResultType;
    }

    @Override
    public XdmSequence call(List<XdmSequence> args, DynamicXQueryContext context) throws XPathException {
        XS_AnyURI baseURI = context.getStaticContext().getBaseURI();
        // A missing base URI becomes the empty sequence rather than a null result.
        if ( baseURI == null ) {
            return EmptySequence.EmptySequence;
        } else {
            return baseURI;
        }
    }
}
