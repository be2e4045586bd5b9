/*
 * Implements fn:distinct-values by scanning the input once and keeping an atomic item in an
 * ItemList only if inResult finds no equal item already kept. The first occurrence of each value
 * survives, in input order. The collation is the static default unless a second argument names
 * another one. Equality uses the eq value comparison, with NaN matching NaN and comparison errors
 * counted as not equal.
 */
package com.dalrovio.morganaxpath.functions.xpath;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XS_AnyAtomicType;
import com.dalrovio.morganaxdm.XS_AnyAtomicType.ValueComparers;
import com.dalrovio.morganaxdm.XS_Numeric;
import com.dalrovio.morganaxdm.XS_dayTimeDuration;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxdm.sequences.ItemList;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.instructions.ValueCompareInstruction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxpath.type.SequenceType.OccurrenceIndicator;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.configuration.Collation;

import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

public class FN_distinct_values implements XPathFunction {
	private static final SequenceType ONE_OR_MORE_AnyAtomic = SequenceType.makeSequenceType(XS_AnyAtomicType.class,
			OccurrenceIndicator.ZERO_OR_MORE);
	private static final SequenceType[] ParType = new SequenceType[]{FN_distinct_values.ONE_OR_MORE_AnyAtomic,SequenceType.STRING_ONE};
	private static final QName name = new QName("http://www.w3.org/2005/xpath-functions","distinct-values");

	public FN_distinct_values() {
		super();
	}
	
	@Override
	public QName getName() {
		return FN_distinct_values.name;
	}

	@Override
	public boolean acceptsArity(int arity, float version) {
		return arity==1 || arity==2; //arguments can be two, default is used when only one
	}

	@Override
	public boolean dependsOnContextItem(int arity, float version) {
		return false;
	}
	
	@Override
	public SequenceType[] getParameterDefinitions(float version) {
		return FN_distinct_values.ParType;
	}

	@Override
	public SequenceType getResultType(List<SequenceType> args) {
		return FN_distinct_values.ONE_OR_MORE_AnyAtomic;
	}

	@Override
	public XdmSequence call(List<XdmSequence> args, DynamicXQueryContext context) throws XPathException {
		XdmSequence seq = args.get(0);
		// An empty input returns at once, before the collation argument is ever looked up.
		if (seq.isEmpty()) return EmptySequence.EmptySequence;
		
		Collation c = context.getStaticContext().getCollation(context.getStaticContext().getDefaultCollation());
		if (args.size()==2) {
			c = context.getStaticContext().getCollation(args.get(1).first().getStringValue());
		}
		ItemList result = new ItemList();
		Iterator<XdmItem> i = seq.iterator();
		while(i.hasNext()) {
			// Each input item is tested against every item already kept, so the work grows with
			// the square of the input size: ten mutually distinct items take 0+1+...+9 = 45
			// comparisons.
			XS_AnyAtomicType item = (XS_AnyAtomicType) i.next();
			if (!FN_distinct_values.inResult(result,item, c, context.getImplicitTimezone())) result.add(item);
		}
		return XdmSequence.wrap(result);

	}
	/**
	 * Returns true when i equals any item already in result. A NaN input matches a kept NaN before
	 * the value comparison is tried, because NaN eq NaN is false in XPath.
	 */
	public static boolean inResult(ItemList result, XS_AnyAtomicType i, Collation c, XS_dayTimeDuration implicitTimezone) {
		boolean iNaN = false;
		if (i instanceof XS_Numeric) iNaN = ((XS_Numeric) i).isNaN();
		Iterator<XdmItem> j = result.iterator();
		while (j.hasNext()) {
			XS_AnyAtomicType j2 = (XS_AnyAtomicType) j.next();
			if (j2 instanceof XS_Numeric) {
				XS_Numeric j3 = (XS_Numeric) j2;
				if (j3.isNaN() && iNaN) return true; // NaN==NaN for this function, needs all be treated as the same value.
			}
			
			try {
				// A failed comparison, such as a string against a number, is swallowed and the
				// loop moves on, so both items can stay in the result.
				if ((Boolean) ValueCompareInstruction.compareValues(ValueComparers.EQ,i,j2, c, implicitTimezone).first().getValue())
					return true;
			}
			catch (XPathException ex) {
				//treat as not equal
			}		
		}
		return false;
	}
}
