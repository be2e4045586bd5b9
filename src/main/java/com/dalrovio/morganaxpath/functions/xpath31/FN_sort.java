/*
 * Sorts a sequence by keys from a key function, fn:data by default, and compares the keys under a
 * collation that defaults to the static context's default. Items are copied into a list and sorted
 * with Collections.sort using SequenceSorter. Its compare method calls the key function on both
 * items and orders the key sequences item by item. A Comparator cannot throw XPathException, so
 * SequenceSorter stores any failure and sort rethrows it once sorting has finished.
 */
package com.dalrovio.morganaxpath.functions.xpath31;

import com.dalrovio.morganaxdm.CallableItem;
import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.NamedFunction;
import com.dalrovio.morganaxdm.XS_AnyAtomicType;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XS_UntypedAtomic;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxdm.XdmValue;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.functions.xpath.FN_data;
import com.dalrovio.morganaxpath.functions.xpath.FN_deep_equal;
import com.dalrovio.morganaxpath.type.FunctionType;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.configuration.Collation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

public class FN_sort implements XPathFunction {
	static public QName TheName = new QName("http://www.w3.org/2005/xpath-functions",
			"sort");
	private static final SequenceType[] TheParList = new SequenceType[] {
			SequenceType.ANY_SEQUENCE,
			SequenceType.STRING_ZERO_OR_ONE, SequenceType.makeSequenceType(
					new FunctionType(
							new SequenceType[] { SequenceType.ITEM_ONE },
							SequenceType.ANY_ATOMIC_VALUE_ZERO_OR_MORE)) };

	public QName getName() {
		return TheName;
	}

	public boolean acceptsArity(int anArity, float version) {
		return anArity > 0 && anArity < 4;
	}

	public boolean dependsOnContextItem(int anArity, float version) {
		return false;
	}

	public SequenceType[] getParameterDefinitions(float version) {
		return TheParList;
	}

	public SequenceType getResultType(List<SequenceType> aParameterList) {
		return SequenceType.ANY_SEQUENCE;
	}

	public XdmSequence call(List<XdmSequence> aParameterList,
			DynamicXQueryContext aContext) throws XPathException {
		XdmSequence input = aParameterList.get(0);
		// When the optional arguments are absent, the defaults are the static default collation
		// and fn:data bound with arity 1 to the current context item, position and size.
		String Collation = aContext.getStaticContext().getDefaultCollation();
		CallableItem fun = new NamedFunction(new FN_data(), 1, aContext
				.getStaticContext().getConfiguration().getXPathVersion(),
				aContext.getContextItem(), aContext.getContextPosition(),
				aContext.getContextSize());

		// An empty second argument keeps the default collation, so sort($s, ()) behaves like
		// sort($s).
		if ((aParameterList.size() > 1)
				&& (!aParameterList.get(1).isEmpty())) {
			Collation = aParameterList.get(1).getStringValue();
		}

		if (aParameterList.size() > 2)
			fun = (CallableItem) aParameterList.get(2);

		return sort(input, Collation, fun, aContext);

	}

	public static XdmSequence sort(XdmSequence anInput,
			String aCollation, CallableItem aFunction,
			DynamicXQueryContext aContext) throws XPathException {
		SequenceSorter SS = new SequenceSorter(aCollation, aFunction,
				aContext);
		List<XdmItem> list = new ArrayList<XdmItem>();
		Iterator iterator = anInput.iterator();
		while (iterator.hasNext()) {
			list.add((XdmItem) iterator.next());
		}
		// Collections.sort is stable, so items whose keys compare equal keep their input order.
		Collections.sort(list, SS);
		// This check must follow the sort. A failure inside compare only returns 0 and records the
		// error, which is thrown here, and the partly sorted list is discarded.
		SS.checkException();
		XdmSequence aResult = EmptySequence.EmptySequence;
		for (XdmItem item : list) {
			aResult = aResult.concat(item);
		}

		return aResult;
	}

	static class SequenceSorter implements Comparator<XdmItem> {
		private final Collation theCollation;
		private final CallableItem theKeyGenerator;
		private final DynamicXQueryContext theContext;
		private XPathException theException = null;

		public SequenceSorter(String aCollation,
				CallableItem aKeyGenerator, DynamicXQueryContext aContext)
				throws XPathException {
			theCollation = aContext.getStaticContext().getCollation(
					aCollation);
			theKeyGenerator = aKeyGenerator;
			theContext = aContext;
		}

		/**
		 * Keys are recomputed for every comparison, so the key function runs twice per call. Key
		 * sequences that are deep-equal give 0, deepLessThan gives -1, and anything else gives 1.
		 * When several comparisons fail, only the last exception is kept.
		 */
		public int compare(XdmItem op1, XdmItem op2) {
			try {
				XdmSequence seq1 = theKeyGenerator
						.call(new XdmSequence[] { op1 }, theContext);
				XdmSequence seq2 = theKeyGenerator
						.call(new XdmSequence[] { op2 }, theContext);

				if (FN_deep_equal.deepEqual(seq1, seq2,
						theCollation, theContext.getImplicitTimezone()))
					return 0;
				if (deepLessThan(seq1, seq2)) {
					return -1;
				}
			} catch (XPathException e) {
				theException = e;
				return 0;
			}
			return 1;
		}

		void checkException() throws XPathException {
			if (theException != null)
				throw theException;
		}

		private boolean isString(XdmValue item) {
			if (item instanceof XS_String
					|| item instanceof XS_AnyURI
					|| item instanceof XS_UntypedAtomic) {
				return true;
			}

			return false;

		}

		/**
		 * Compares key sequences lexicographically. An empty sequence is less than a non-empty
		 * one, equal leading items move on to the rest through subSequence(2L, null), and the
		 * first pair that differs decides. For example, with (1, 2) against (1, 3) the 1s match,
		 * so the recursion compares 2 with 3 and returns true.
		 */
		private boolean deepLessThan(XdmSequence aSeq1, XdmSequence aSeq2)
				throws XPathException {
			XdmValue item1 = null;
			XdmValue item2 = null;
			try {
				if (aSeq1.isEmpty()){
					return !aSeq2.isEmpty();
				}
				if (aSeq2.isEmpty()){
					return aSeq1.isEmpty();
				}
				// Items that are not XdmValue are compared through their string value as
				// xs:string.
				if (aSeq1.first() instanceof XdmValue)
					item1 = (XdmValue) aSeq1.first();
				else
					item1 = new XS_String(aSeq1.first().getStringValue());
				if (aSeq2.first() instanceof XdmValue)
					item2 = (XdmValue) aSeq2.first();
				else
					item2 = new XS_String(aSeq2.first().getStringValue());
								
				if (FN_deep_equal.deepEqual(item1, item2, theCollation,
						theContext.getImplicitTimezone())) {
					return deepLessThan(aSeq1.subSequence(2L, null),
							aSeq2.subSequence(2L, null));
				}
				if (item1.compareValues(item1, theCollation,
						theContext.getImplicitTimezone()) != 0)
					return true;

				// xs:string, xs:anyURI and xs:untypedAtomic are all compared as strings under the
				// collation, so a URI can be ordered against a string.
				if (isString(item1) && isString(item2)) {
					XS_String st1 = new XS_String(item1.getStringValue());
					XS_String st2 = new XS_String(item2.getStringValue());
					return st1.compareValues(st2, theCollation,
							theContext.getImplicitTimezone()) == -1;
				}

				return ((XS_AnyAtomicType) item1).test(
						(XS_AnyAtomicType) item2, XS_AnyAtomicType.ValueComparers.LT,
						theCollation, theContext.getImplicitTimezone());

			} catch (Exception e) {
				throw new XPathException(
						XPathException.ExceptionCode.XPTY0004, "Types '"
								+ item1.getClass().getSimpleName()+ "' and '" + item2.getClass().getSimpleName()+ "' are not comparable.");
			}

		}
	}

}
