/*
 * Implements the map membership test for the XPath engine. The engine can find it by its qualified
 * name, check the arity and parameter types declared here, and then invoke call with the evaluated
 * arguments. call takes the first item of each argument as the map and the key, and returns a
 * single boolean saying whether the map holds that key.
 */
package com.dalrovio.morganaxpath.functions.xpath.map;

import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_AnyAtomicType;
import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

//the signature is: map:contains($map as map(*), $key as xs:anyAtomicType) as xs:boolean

public class MAP_contains implements XPathFunction {
	
	/**
	 * Qualified name in the map function namespace that identifies this function.
	 */
	private static final QName theName = new QName("http://www.w3.org/2005/xpath-functions/map","contains");

	/**
	 * Parameter types by position: exactly one map of any kind, then one atomic key.
	 */
	private static final SequenceType ParType[] = {
		SequenceType.ANY_MAP,
		SequenceType.makeSequenceType(XS_AnyAtomicType.class)};

	@Override
	public QName getName() {
		return theName;
	}

	@Override
	public boolean acceptsArity(int arity, float defaultXPathVersion) {
		// Only the two-argument form is accepted, whatever the language version.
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
		return SequenceType.BOOLEAN_ONE;
	}

	@Override
	public XdmSequence call(List<XdmSequence> arguments, DynamicXQueryContext dcontext) throws XPathException {
		// Only the first item of each argument is read, and any further items are ignored.
		Map  $map = (Map)arguments.get(0).first();
		XS_AnyAtomicType $key = (XS_AnyAtomicType)arguments.get(1).first();
		// Key equality is whatever Map.contains applies.
		return XS_Boolean.makeXS_Boolean($map.contains($key));
	}

}
