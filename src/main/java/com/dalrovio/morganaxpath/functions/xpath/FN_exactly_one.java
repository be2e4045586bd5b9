/*
 * Implements exactly-one: call walks the single argument sequence with an iterator and returns its
 * only item. It raises FORG0005 when the sequence is empty or holds more than one item, with a
 * different message for each case. It fetches at most one item, and probes for a second only with
 * hasNext.
 */
package com.dalrovio.morganaxpath.functions.xpath;

import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmItemIterator;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

public class FN_exactly_one implements XPathFunction
{
    private static final SequenceType[] ParType = { SequenceType.ANY_SEQUENCE };
    private static final QName name = new QName("http://www.w3.org/2005/xpath-functions", "exactly-one");

    public QName getName() {
        return name;
    }

    public boolean acceptsArity(int arity, float version) {
        return arity == 1;
    }

    public SequenceType[] getParameterDefinitions(float version) {
        return ParType;
    }

    public boolean dependsOnContextItem(int arity, float version) {
        return false;
    }

    public SequenceType getResultType(List<SequenceType> arguments) {
        return SequenceType.ITEM_ONE;
    }

    public XdmSequence call(List<XdmSequence> arguments, DynamicXQueryContext context)
            throws XPathException {
        XdmItemIterator seq = arguments.get(0).iterator();
        // This check must come before next, so that an empty sequence is reported instead of being
        // fetched from.
        if (!seq.hasNext()) {
            throw new XPathException(XPathException.ExceptionCode.FORG0005, "Empty sequence found in sequence parameter of 'exactly-one'");
        }

        XdmItem res = seq.next();
        // The second item is only probed with hasNext and never fetched.
        if (seq.hasNext()) {
            throw new XPathException(XPathException.ExceptionCode.FORG0005, "More than one item found in sequence parameter of 'exactly-one'");
        }

        // The single item is returned directly as the result sequence.
        return res;
    }
}
