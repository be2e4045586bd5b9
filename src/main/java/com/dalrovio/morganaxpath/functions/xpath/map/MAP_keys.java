/*
 * Returns the keys of one map as a sequence of atomic values, delegating entirely to Map.keys, so
 * key order is whatever that method produces.
 */
package com.dalrovio.morganaxpath.functions.xpath.map;

import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_AnyAtomicType;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

//the signature is: map:keys($map as map(*)) as xs:anyAtomicType*

public class MAP_keys  implements XPathFunction {

	private final static QName theName = new QName("http://www.w3.org/2005/xpath-functions/map","keys");

	/**
	 * A single parameter: one map of any kind.
	 */
	private final static SequenceType ParType[] = {
		SequenceType.ANY_MAP
	};

	/**
	 * The result is declared as zero or more atomic values, which also covers the empty key
	 * sequence of an empty map.
	 */
	private final static SequenceType ResultType =
			SequenceType.makeSequenceType(XS_AnyAtomicType.class,
					SequenceType.OccurrenceIndicator.ZERO_OR_MORE);

	@Override
	public QName getName() {
		return theName;
	}

	@Override
	public boolean acceptsArity(int arity, float defaultXPathVersion) {
		// Only the one-argument form is accepted.
		return arity == 1;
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
		return ResultType;
	}

	@Override
	public XdmSequence call(List<XdmSequence> arguments, DynamicXQueryContext dcontext) throws XPathException {
		// Only the first item of the argument is taken as the map.
		Map $map = (Map)arguments.get(0).first();
		// The sequence from Map.keys is returned directly, with no sorting or filtering here.
		XdmSequence result = $map.keys();
		return result;
	}


}
