/*
 * Compares each item of the first sequence with the search item, using the eq value comparison
 * under a collation. It collects the 1-based positions of the matches as xs:integer items. The
 * collation is the static context's default unless a third argument names one. An empty input
 * sequence returns the empty sequence at once. Otherwise the positions are gathered in an
 * ItemList, which stays empty when nothing matches.
 */
package com.dalrovio.morganaxpath.functions.xpath;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XS_AnyAtomicType;
import com.dalrovio.morganaxdm.XS_AnyAtomicType.ValueComparers;
import com.dalrovio.morganaxdm.XS_Integer;
import com.dalrovio.morganaxdm.XdmItemIterator;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxdm.sequences.ItemList;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.instructions.ValueCompareInstruction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.configuration.Collation;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * Implements fn:index-of with 1-based positions, so index-of((a, b, a), a) yields (1, 3).
 */
public class FN_index_of implements XPathFunction {

	private static final SequenceType[] ParType = new SequenceType[]{
		SequenceType.makeSequenceType(XS_AnyAtomicType.class, SequenceType.OccurrenceIndicator.ZERO_OR_MORE),
		SequenceType.makeSequenceType(XS_AnyAtomicType.class),
		SequenceType.STRING_ONE
		};

	private static final SequenceType ResultType = SequenceType.makeSequenceType(XS_Integer.class, SequenceType.OccurrenceIndicator.ZERO_OR_MORE);

	private static final QName name = new QName("http://www.w3.org/2005/xpath-functions", "index-of");

	@Override
	public QName getName() {
		return name;
	}

	@Override
	public boolean acceptsArity(int arity, float xpathVersion) {
		return arity == 2 || arity == 3;
	}
	
	@Override
	public boolean dependsOnContextItem(int arity, float xpathVersion) {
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
		if (args.get(0).isEmpty()) {
			return EmptySequence.EmptySequence;
		}
		// The default collation is looked up first and is replaced only for arity 3. In that case
		// the third argument's string value names the collation.
		Collation c = context.getStaticContext().getCollation(context.getStaticContext().getDefaultCollation());
		if (args.size() == 3) {
			c = context.getStaticContext().getCollation(args.get(2).first().getStringValue());
		}
		// The search argument is declared as exactly one atomic value, so its first item is read
		// without an empty check.
		XS_AnyAtomicType search = (XS_AnyAtomicType) args.get(1).first();
		XdmItemIterator i = args.get(0).iterator();
		ItemList items = new ItemList();
		// Positions count from 1 and refer to the original sequence. For (a, b, a) searched for a,
		// the matches are at 1 and 3.
		int index = 1;
		while (i.hasNext()) {
			XS_AnyAtomicType item = (XS_AnyAtomicType) i.next();
			try {
				// Matches use eq under the collation. NaN equals nothing, and a pair that eq
				// cannot compare, such as "1" and 1, is no match rather than an error.
				if ((Boolean) ValueCompareInstruction.compareValues(ValueComparers.EQ, item, search, c, context.getImplicitTimezone()).first().getValue()) {
					items.add(XS_Integer.makeXS_Integer(index));
				}
			}
			catch (XPathException ex) {
				//treat as not equal
			}
			// The position advances outside the try block, so an item whose comparison threw still
			// uses up its position.
			index++;
		}
		return XdmSequence.wrap(items);
	}

}
