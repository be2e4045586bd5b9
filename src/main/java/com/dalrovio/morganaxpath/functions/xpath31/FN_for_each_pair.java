/*
 * Walks two sequences in step and calls a two-argument function with the items at the same
 * position, concatenating the results in order. Iteration stops as soon as either sequence runs
 * out, so the number of calls is the shorter length and the extra items of the longer sequence are
 * never passed. If either input is empty, the result is the empty sequence.
 */
package com.dalrovio.morganaxpath.functions.xpath31;

import com.dalrovio.morganaxdm.CallableItem;
import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmItemIterator;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.FunctionType;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxpath.type.SequenceType.OccurrenceIndicator;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

public class FN_for_each_pair implements XPathFunction {
    private static final QName TheName = new QName("http://www.w3.org/2005/xpath-functions", "for-each-pair");
    /**
     * The declared function type takes one item from each sequence and may return any sequence.
     */
    private static final FunctionType TheFunction = new FunctionType(
	    new SequenceType[] { SequenceType.ITEM_ONE, SequenceType.ITEM_ONE }, SequenceType.ANY_SEQUENCE);
    private static final SequenceType[] TheParType = new SequenceType[] { SequenceType.ANY_SEQUENCE,
	    SequenceType.ANY_SEQUENCE, SequenceType.makeSequenceType(TheFunction, OccurrenceIndicator.ONE) };

    @Override
    public QName getName() {
	return TheName;
    }

    @Override
    public boolean acceptsArity(int arity, float version) {
	return arity == 3;
    }

    @Override
    public boolean dependsOnContextItem(int arity, float version) {
	return false;
    }

    @Override
    public SequenceType[] getParameterDefinitions(float version) {
	return TheParType;
    }

    @Override
    public SequenceType getResultType(List<SequenceType> parType) {
	return SequenceType.ANY_SEQUENCE;
    }

    @Override
    public XdmSequence call(List<XdmSequence> parVal, DynamicXQueryContext dynContext) throws XPathException {
	XdmSequence seq1 = parVal.get(0);
	XdmSequence seq2 = parVal.get(1);
	CallableItem f = (CallableItem) parVal.get(2);
	XdmSequence res = EmptySequence.EmptySequence;
	XdmItemIterator it1 = seq1.iterator();
	XdmItemIterator it2 = seq2.iterator();
	// Both iterators must still have items. For example, (1, 2, 3) and (10, 20) with f adding its
	// arguments give (11, 22), and 3 is never used.
	while (it1.hasNext() && it2.hasNext()) {
	    XdmItem parameter1 = it1.next();
	    XdmItem parameter2 = it2.next();
	    XdmSequence tmpRes = f.call(new XdmSequence[] { parameter1, parameter2 }, dynContext);
	    res = res.concat(tmpRes);
	}
	return res;
    }
}
