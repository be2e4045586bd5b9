/*
 * Folds a sequence from the left. Starting from the zero value, the function is called with the
 * accumulated value and the next item, and its result becomes the accumulator for the following
 * item. An empty input returns the zero value unchanged without calling the function. The result
 * is whatever the last call returned, with no check on its type.
 */
package com.dalrovio.morganaxpath.functions.xpath31;

import com.dalrovio.morganaxdm.CallableItem;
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

public class FN_fold_left implements XPathFunction {
    private static final QName TheName = new QName("http://www.w3.org/2005/xpath-functions", "fold-left");
    /**
     * The declared function type takes two arbitrary sequences, the accumulator and then the item,
     * and returns an arbitrary sequence.
     */
    private static final FunctionType TheFunction = new FunctionType(
	    new SequenceType[] { SequenceType.ANY_SEQUENCE, SequenceType.ANY_SEQUENCE }, SequenceType.ANY_SEQUENCE);
    private static final SequenceType[] TheParType =
	    new SequenceType[] { SequenceType.ANY_SEQUENCE, SequenceType.ANY_SEQUENCE, SequenceType.ANY_SEQUENCE,
		    SequenceType.makeSequenceType(TheFunction, OccurrenceIndicator.ONE) };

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
	XdmSequence seq = parVal.get(0);
	XdmSequence zero = parVal.get(1);
	CallableItem f = (CallableItem) parVal.get(2);
	// With no items the function is never invoked, so even an unusable function yields the zero
	// value.
	if (seq.isEmpty()) {
	    return zero;
	}
	XdmSequence previous = zero;
	XdmItemIterator it = seq.iterator();
	while (it.hasNext()) {
	    XdmItem item = it.next();
	    // Trace for seq (1, 2, 3), zero 0 and f adding its arguments: f(0, 1) = 1, then f(1, 2) =
	    // 3, then f(3, 3) = 6, and 6 is returned.
	    previous = f.call(new XdmSequence[] { previous, item }, dynContext);
	}
	return previous;
    }
}
