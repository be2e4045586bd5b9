/*
 * Returns the items of the input sequence for which a one-argument predicate returns true, keeping
 * their original order. Each item is passed to the function item on its own, together with the
 * dynamic context. The predicate must return exactly one xs:boolean. An empty result, more than
 * one item, or a non-boolean item raises XPTY0004 at that item and abandons the whole call.
 * Accepted items are appended to a result that starts as the empty sequence.
 */
package com.dalrovio.morganaxpath.functions.xpath31;

import com.dalrovio.morganaxdm.CallableItem;
import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.FunctionType;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxpath.type.SequenceType.OccurrenceIndicator;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.XPathException.ExceptionCode;

import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

public class FN_filter implements XPathFunction {
    private static final QName TheName = new QName("http://www.w3.org/2005/xpath-functions", "filter");
    /**
     * The declared predicate type takes one item and returns one boolean; it is used as the second
     * parameter type with an occurrence of exactly one.
     */
    private static final FunctionType TheFunction =
	    new FunctionType(new SequenceType[] { SequenceType.ITEM_ONE }, SequenceType.BOOLEAN_ONE);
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
	// The second argument sequence is cast to CallableItem itself, not through first().
	CallableItem f = (CallableItem) parVal.get(1);
	XdmSequence res = EmptySequence.EmptySequence;
	Iterator<XdmItem> it = seq.iterator();
	while (it.hasNext()) {
	    XdmItem parameter = it.next();
	    XdmSequence tmpRes = f.call(new XdmSequence[] { parameter }, dynContext);
	    // The checks run in order, so a predicate returning (true(), false()) passes the empty
	    // check and fails on the size check.
	    if (tmpRes.isEmpty()) {
		throw new XPathException(ExceptionCode.XPTY0004,
			"Function call in p:filter returns empty sequence, "
				+ "which cannot be casted to xs:boolean.");
	    } else if (tmpRes.size() != 1) {
		throw new XPathException(ExceptionCode.XPTY0004,
			"Function call in p:filter must return a single item, " + "but returns " + tmpRes.size() + ".");
	    } else if (!(tmpRes.first() instanceof XS_Boolean)) {
		throw new XPathException(ExceptionCode.XPTY0004,
			"Function call in p:filter must return xs:boolean, " + "but returns '"
				+ tmpRes.first().getClass().getSimpleName() + "'.");
	    }
	    // For example, input (1, 2, 3) with a predicate testing for even numbers gives (2).
	    if (((XS_Boolean) tmpRes.first()).getBooleanValue()) {
		res = res.concat(parameter);
	    }
	}
	return res;
    }
}
