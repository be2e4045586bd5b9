/*
 * Builds a new sequence by copying the target's items into an ItemList and placing all items of
 * the third argument before the item at the given 1-based position. An empty target returns the
 * inserts unchanged, and empty inserts return the target unchanged, with no copying. Positions
 * below 1 count as 1, and positions past the end append.
 */
package com.dalrovio.morganaxpath.functions.xpath;

import com.dalrovio.morganaxdm.XS_Integer;
import com.dalrovio.morganaxdm.XdmItemIterator;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxdm.sequences.ItemList;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * Implements fn:insert-before with 1-based positions, so insert-before((a, b), 2, x) yields
 * (a, x, b).
 */
public class FN_insert_before implements XPathFunction {

	private static final SequenceType[] ParType = new SequenceType[]{
		SequenceType.ANY_SEQUENCE,
		SequenceType.INTEGER_ONE,
		SequenceType.ANY_SEQUENCE
		};

	private static final QName name = new QName("http://www.w3.org/2005/xpath-functions", "insert-before");

	@Override
	public QName getName() {
		return name;
	}

	@Override
	public boolean acceptsArity(int arity, float xpathVersion) {
		return arity == 3;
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
		return SequenceType.ANY_SEQUENCE;
	}

	@Override
	public XdmSequence call(List<XdmSequence> args, DynamicXQueryContext context) throws XPathException {
		XdmSequence target = args.get(0);
		XdmSequence inserts = args.get(2);
		if (target.isEmpty()) {
			return inserts;
		}
		if (inserts.isEmpty()) {
			return target;
		}
		// A position below 1 counts as 1.
		int position = Math.max(1, ((XS_Integer) args.get(1).first()).getValue().intValue());
		XdmItemIterator i = target.iterator();
		ItemList items = new ItemList();
		int index = 1;
		while (i.hasNext()) {
			// The inserts are added before the item at that position, so position 2 in (a, b)
			// yields (a, x, b).
			if (index == position) {
				addAll(items, inserts);
			}
			items.add(i.next());
			index++;
		}
		// A position beyond the last item appends the inserts.
		if (position >= index) {
			// After the loop, index is the target size plus 1. For a two-item target, position 5
			// satisfies 5 >= 3 and appends here, while position 2 was handled in the loop and
			// fails 2 >= 3, so the inserts are never added twice.
			addAll(items, inserts);
		}
		return XdmSequence.wrap(items);
	}

	/**
	 * Appends every item of the source in iteration order. It is used to place the whole inserted
	 * sequence.
	 */
	private static void addAll(ItemList items, XdmSequence source) throws XPathException {
		XdmItemIterator i = source.iterator();
		while (i.hasNext()) {
			items.add(i.next());
		}
	}

}
