/*
 * Builds a map holding a pseudo-random xs:double under "number", a zero-argument function under
 * "next" that returns the following map, and a one-argument function under "permute" that shuffles
 * a sequence. Everything comes from one java.util.Random seed, so a given seed always yields the
 * same number, the same chain of next maps and the same permutations.
 */
package com.dalrovio.morganaxpath.functions.xpath31;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.FunctionItem;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_AnyAtomicType;
import com.dalrovio.morganaxdm.XS_Double;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.AtomicType;
import com.dalrovio.morganaxpath.type.MapType;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import javax.xml.namespace.QName;

public class FN_random_number_generator implements XPathFunction {

	private final static QName TheName = new QName(
			"http://www.w3.org/2005/xpath-functions", "random-number-generator");
	private final static SequenceType[] TheParType = { SequenceType
			.makeSequenceType(XS_AnyAtomicType.class,
					SequenceType.OccurrenceIndicator.ZERO_OR_ONE) };
	private final static SequenceType ResultType = SequenceType
			.makeSequenceType(new MapType(AtomicType
					.makeAtomicType(XS_String.class), SequenceType.ITEM_ONE));
	public final static XS_String NumberKey = new XS_String("number");
	public final static XS_String NextKey = new XS_String("next");
	public final static XS_String PermuteKey = new XS_String("permute");
	private final static SequenceType[] PermuteResult = new SequenceType[] { SequenceType.ANY_SEQUENCE };

	public QName getName() {
		return TheName;
	}

	public boolean acceptsArity(int anArity, float version) {
		return (anArity == 0 || anArity == 1);
	}

	public boolean dependsOnContextItem(int anArity, float version) {
		return false;
	}

	public SequenceType[] getParameterDefinitions(float version) {
		return TheParType;
	}

	public SequenceType getResultType(List<SequenceType> aParameterList) {
		return ResultType;
	}

	public XdmSequence call(List<XdmSequence> aParameterList,
			DynamicXQueryContext aContext) throws XPathException {
		// With no argument or an empty argument, the seed comes from the context's current
		// date-time, so calls that see the same date-time get the same seed. Otherwise the seed is
		// derived from the argument's string value.
		long seed=0;
		if (0 != aParameterList.size()) {
			if (aParameterList.get(0).isEmpty()) {
				seed = aContext.getCurrentDateTime().getRandomSeed();
			} else
				seed = makeSeed(aParameterList.get(0).first()
						.getStringValue());
		} else
			seed = aContext.getCurrentDateTime().getRandomSeed();

		return generateRandomResult(seed,aContext);

	}

	/**
	 * Sums the UTF-16 char values of the string. For example "ab" gives 97 + 98 = 195, and "ba" or
	 * any other string with the same character total gives the same seed.
	 */
	private static long makeSeed(String aString) {
		long rez = 0;
		for (int i = 0; i < aString.length(); i++)
			rez += aString.charAt(i);
		return rez;
	}

	/**
	 * The draws happen in a fixed order: first the number, then the seed for next, then the seed
	 * for permute. Reordering them changes every value generated from a given seed.
	 */
	private final static synchronized Map generateRandomResult(long aSeed, final DynamicXQueryContext aContext) {
		FunctionItem PermuteFunction = null;
		FunctionItem NextFunction = null;
		Map RezMap = null;
		final Random random = new Random(aSeed);

		XS_Double Number = new XS_Double(random.nextDouble());
		// Only this long is captured, not the Random object, so each call to next rebuilds the
		// same successor map.
		final long nextNumber = random.nextLong();
		final long permuteSeed = random.nextLong();
		RezMap = new Map(Map.EmptyMap, NumberKey, Number);

		NextFunction = new FunctionItem() {

			public QName getFunctionName() {
				return null;
			}

			public boolean checkArity(int anArity) {
				return anArity == 0;
			}

			public int getArity() {
				return 0;
			}

			public SequenceType[] getParameterDefinitions() {
				return null;
			}

			public SequenceType getResultType() {
				return ResultType;
			}

			public XdmSequence call(XdmSequence[] aParList,
					DynamicXQueryContext aContext2) throws XPathException {
				// The chain is built lazily: each successor map is created only when next is
				// called.
				return FN_random_number_generator.generateRandomResult(
						nextNumber, aContext2);
			}

			public String getStringValue() {
				return "Anonymous function";
			}

		};
		RezMap = new Map(RezMap, NextKey, NextFunction);

		PermuteFunction = new FunctionItem() {

			public QName getFunctionName() {
				return null;
			}

			public boolean checkArity(int anArity) {
				return anArity == 1;
			}

			public int getArity() {
				return 1;
			}

			public SequenceType[] getParameterDefinitions() {
				return PermuteResult;
			}

			public SequenceType getResultType() {
				return SequenceType.ANY_SEQUENCE;
			}

			public XdmSequence call(XdmSequence[] aParList,
					DynamicXQueryContext aContext2) throws XPathException {
				XdmSequence seq = aParList[0];
				List<XdmItem> ItemList = new ArrayList<XdmItem>();
				Random permuteRandom = new Random(permuteSeed);
				Iterator iterator = seq.iterator();
				while (iterator.hasNext()) {
					XdmItem item = (XdmItem) iterator.next();
					// Each item goes to a random index from 0 to the current list size, giving a
					// random order. Every call starts from the same seed, so repeated permute
					// calls on one map give the same order.
					int index = permuteRandom.nextInt(ItemList.size() + 1);
					ItemList.add(index, item);
				}
				// The shuffled list is folded back into a sequence, and an empty input gives the
				// empty sequence.
				XdmSequence aResult = EmptySequence.EmptySequence;
				for (XdmItem item : ItemList) {
					aResult = aResult.concat(item);
				}

				return aResult;

			}

			public String getStringValue() {
				return "Anonymous function";
			}

		};

		RezMap = new Map(RezMap, PermuteKey, PermuteFunction);
		return RezMap;
	}
}
