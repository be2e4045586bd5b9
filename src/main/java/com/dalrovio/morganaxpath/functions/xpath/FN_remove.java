/*
 * Implements fn:remove, which returns the first argument with the item at a 1-based position taken
 * out. An empty input gives the empty sequence and a position below 1 returns the input unchanged.
 * In every other case remove copies the kept items into a new list.
 */
package com.dalrovio.morganaxpath.functions.xpath;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XS_Integer;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmItemIterator;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxdm.sequences.ItemList;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

public class FN_remove implements XPathFunction {

	private static final SequenceType[] ParType = new SequenceType[]{
		SequenceType.ANY_SEQUENCE,
		SequenceType.INTEGER_ONE
		};

	private static final QName name = new QName("http://www.w3.org/2005/xpath-functions", "remove");

	@Override
	public QName getName() {
		return name;
	}

	@Override
	public boolean acceptsArity(int arity, float xpathVersion) {
		return arity == 2;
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
		if (args.get(0).isEmpty()) {
			return EmptySequence.EmptySequence;
		}
		// The xs:integer is read as a Java int. Positions below 1 match no item, so the source is
		// returned without being copied.
		int position = ((XS_Integer) args.get(1).first()).getValue().intValue();
		XdmSequence source = args.get(0);
		if (position < 1) {
			return source;
		}
		return remove(source, position);
	}
	
	/**
	 * Walks the source once with a counter that starts at 1 and skips only the item whose index
	 * equals position. A position past the end skips nothing, so remove((a,b,c), 5) yields all
	 * three items.
	 */
	private XdmSequence remove(XdmSequence source, int position) throws XPathException {
		XdmItemIterator i = source.iterator();
		ItemList items = new ItemList();
		int index = 1;
		while (i.hasNext()) {
			XdmItem item = i.next();
			if (index != position) {
				items.add(item);
			}
			index++;
		}
		// A single remaining item is returned on its own rather than wrapped; for example,
		// remove((a,b), 1) returns the item b.
		if (items.size() == 1) {
			return items.get(0);
		}
		return XdmSequence.wrap(items); 
	}

}
