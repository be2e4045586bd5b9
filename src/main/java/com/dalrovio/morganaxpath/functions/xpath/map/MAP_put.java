/*
 * Returns a map with one key set to a given value by delegating to Map.put. call reads the map and
 * the key from the first item of their arguments and passes the entire third argument as the
 * value.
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

//the signature is map:put($map as map(*), $key as xs:anyAtomicType, $value as item()*) as map(*)

public class MAP_put implements XPathFunction {	
	
	private static final QName theName = new QName("http://www.w3.org/2005/xpath-functions/map","put");

	/**
	 * Parameter types: one map, one atomic key, then any sequence as the value.
	 */
	private static final SequenceType ParType[] = {

		SequenceType.ANY_MAP,
		SequenceType.makeSequenceType(XS_AnyAtomicType.class),
		SequenceType.ANY_SEQUENCE};

	@Override
	public QName getName() {
		return theName;
	}

	@Override
	public boolean acceptsArity(int arity, float defaultXPathVersion) {
		// Only the three-argument form is accepted.
		return arity == 3;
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
		Map anyMapItem = (Map)arguments.get(0).first();
		XS_AnyAtomicType $key = (XS_AnyAtomicType)arguments.get(1).first();
		// All items of the third argument are passed, even when it is empty, rather than only its
		// first item.
		XdmSequence $value = arguments.get(2);
		// The map returned by Map.put is the function's result.
		return anyMapItem.put($key, $value);
	}

}
