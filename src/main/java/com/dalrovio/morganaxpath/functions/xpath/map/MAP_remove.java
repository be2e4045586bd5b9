/*
 * Removes zero or more keys from a map, one at a time. call iterates over every item of the second
 * argument and casts each to an atomic key. Each removal replaces the working map, so later
 * removals act on the result of earlier ones. With no keys, the input map is returned unchanged.
 */
package com.dalrovio.morganaxpath.functions.xpath.map;

import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_AnyAtomicType;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

//the signature is: map:remove($map as map(*), $key as xs:anyAtomicType*) as map(*)

public class MAP_remove  implements XPathFunction {

	private static final QName theName = new QName("http://www.w3.org/2005/xpath-functions/map","remove");


	/**
	 * The second parameter allows zero or more keys, unlike the single key taken by the other map
	 * functions.
	 */
	private static final SequenceType ParType[] = {
		SequenceType.ANY_MAP,
		SequenceType.makeSequenceType(XS_AnyAtomicType.class, SequenceType.OccurrenceIndicator.ZERO_OR_MORE)};
	
	@Override
	public QName getName() {
		return theName;
	}

	@Override
	public boolean acceptsArity(int arity, float defaultXPathVersion) {
		return arity == 2;
	}

	@Override
	public boolean dependsOnContextItem(int arity, float defaultXPathVersion) {
		return false;
	}

	@Override
	public SequenceType[] getParameterDefinitions(float defaultXPathVersion) {
		return ParType;
	}

	@Override
	public SequenceType getResultType(List<SequenceType> arguments) {
		return SequenceType.ANY_MAP;
	}

	@Override
	public XdmSequence call(List<XdmSequence> arguments, DynamicXQueryContext dcontext) throws XPathException {
		Map $map = (Map)arguments.get(0).first();
		// The whole key sequence is iterated here, not just its first item.
		Iterator<XdmItem> keyIt = arguments.get(1).iterator();
		while (keyIt.hasNext()) {
			XdmItem keyItem = keyIt.next();
			XS_AnyAtomicType $key = (XS_AnyAtomicType)keyItem;
			// The result of remove is cast back to Map and reassigned. For keys ("a", "b"), "a" is
			// removed first and "b" is then removed from that result.
			$map = (Map)$map.remove($key);
		}
		return $map;
	}

}
