/*
 * Implements fn:one-or-more. It passes its argument through unchanged when it holds at least one
 * item and raises FORG0004 when it is empty.
 */
package com.dalrovio.morganaxpath.functions.xpath;

import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.AnItem;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

public class FN_one_or_more implements XPathFunction {
    private static final SequenceType[] ParType = new SequenceType[]{SequenceType.ANY_SEQUENCE};
    /**
     * The result type declares one or more items of any kind, so expressions that use the result
     * can treat it as non-empty.
     */
    private static final SequenceType ResultType = SequenceType.makeSequenceType(AnItem.AnItem, SequenceType.OccurrenceIndicator.ONE_OR_MORE);
    private static final QName name = new QName("http://www.w3.org/2005/xpath-functions","one-or-more");

    @Override
    public QName getName() {
        return name;
    }

    @Override
    public boolean acceptsArity(int arity, float xpathVersion) {
        return arity == 1;
    }
    
    @Override
    public boolean dependsOnContextItem(int arity, float xpathVersion) {
    	// The result depends only on the argument, so the context item is never read.
    	return false;
    }

    @Override
    public SequenceType[] getParameterDefinitions(float xpathVersion) {
        return ParType;
    }

    @Override
    public SequenceType getResultType(List<SequenceType> args) {
        return ResultType;
    }

    @Override
    public XdmSequence call(List<XdmSequence> args, DynamicXQueryContext context) throws XPathException {
        // No copy is made: a non-empty argument comes back as the same sequence object.
        if (args.get(0).isEmpty()) {
            throw new XPathException(XPathException.ExceptionCode.FORG0004, "Empty sequence in fn:one-or-more");
        }
        return args.get(0);
    }
}
