/*
 * Implements fn:zero-or-one, which passes through a sequence of zero or one items and rejects
 * anything longer. It inspects the operand through an iterator and advances it at most twice, so
 * it decides the length without counting every item.
 */
package com.dalrovio.morganaxpath.functions.xpath;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmItemIterator;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.AnItem;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * This class implements fn:zero-or-one($arg as item()*) as item()?
 *
 */
public class FN_zero_or_one implements XPathFunction {
    /**
     * Any sequence is accepted by type; the length check happens at run time in call.
     */
    private final static SequenceType[] ParType = {SequenceType.ANY_SEQUENCE};
    private final static SequenceType ResultType = SequenceType.makeSequenceType(AnItem.AnItem, SequenceType.OccurrenceIndicator.ZERO_OR_ONE);
    private final static QName name = new QName("http://www.w3.org/2005/xpath-functions", "zero-or-one");

    @Override
    public QName getName() { return name; }

    @Override
    public boolean acceptsArity(final int i, final float v) {
        return i == 1;
    }

    @Override
    public boolean dependsOnContextItem(final int i, final float v) {
        return false;
    }

    @Override
    public SequenceType[] getParameterDefinitions(final float v) {
        return ParType;
    }

    @Override
    public SequenceType getResultType(final List<SequenceType> parameterTypes) {
        return ResultType;
    }

    @Override
    public XdmSequence call(final List<XdmSequence> operands, final DynamicXQueryContext dynamicXQueryContext) throws XPathException {
        final XdmItemIterator iterator = operands.get(0).iterator();

        // No first item means the input is empty, and the empty sequence is returned.
        if( ! iterator.hasNext())
            return EmptySequence.EmptySequence;

        final XdmItem item = iterator.next();

        // A second item means the input is too long, which is reported as FORG0003. A three-item
        // input, for example, fails after only two items are read.
        if( iterator.hasNext() )
            throw new XPathException(XPathException.ExceptionCode.FORG0003, "Long sequence in fn:zero-or-one");
        else {
            // The single item is returned as the result, since an XdmItem is itself an
            // XdmSequence.
            return item;
        }
    }
}
