/*
 * Applies a one-argument function to each item of the input in order and concatenates all the
 * results. A call that returns the empty sequence contributes nothing, and a call that returns
 * several items contributes all of them, so the result can be shorter or longer than the input.
 * The results of the calls are not type-checked here, unlike in filter. An empty input returns the
 * empty sequence without calling the function.
 */
package com.dalrovio.morganaxpath.functions.xpath31;

import com.dalrovio.morganaxdm.CallableItem;
import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.FunctionType;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxpath.type.SequenceType.OccurrenceIndicator;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

public class FN_for_each implements XPathFunction {
    private static final QName TheName = new QName("http://www.w3.org/2005/xpath-functions", "for-each");
    /**
     * The declared function type takes exactly one item and may return any sequence.
     */
    private static final FunctionType TheFunction =
	    new FunctionType(new SequenceType[] { SequenceType.ITEM_ONE }, SequenceType.ANY_SEQUENCE);
    private static final SequenceType[] TheParType = new SequenceType[] { SequenceType.ANY_SEQUENCE,
	    SequenceType.makeSequenceType(TheFunction, OccurrenceIndicator.ONE) };

    @Override
    public QName getName() {
	return TheName;
    }

    @Override
    public boolean acceptsArity(int arity, float version) {
	return arity == 2;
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
	XdmSequence seq = parVal.get(0);
	CallableItem f = (CallableItem) parVal.get(1);
	// The accumulator starts empty, and each call's result is appended, preserving the input
	// order.
	XdmSequence res = EmptySequence.EmptySequence;
	Iterator<XdmItem> it = seq.iterator();
	while (it.hasNext()) {
	    XdmItem parameter = it.next();
	    XdmSequence tmpRes = f.call(new XdmSequence[] { parameter }, dynContext);
	    // For example, input (1, 2) with f returning ($x, $x) yields (1, 1, 2, 2).
	    res = res.concat(tmpRes);
	}
	return res;
    }
}
