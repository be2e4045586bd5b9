/*
 * Builds a map with exactly one entry from an atomic key and a value sequence. call wraps the key
 * and the value in one-element lists and hands them, together with the dynamic context, to the Map
 * constructor.
 */
package com.dalrovio.morganaxpath.functions.xpath.map;

import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_AnyAtomicType;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

//the signature is: map:entry($key as xs:anyAtomicType, $value as item()*) as map(*)

public class MAP_entry implements XPathFunction {
	
	private final static QName theName = new QName("http://www.w3.org/2005/xpath-functions/map", "entry");

	/**
	 * The key is a single atomic value, while the value may be any sequence, including an empty
	 * one.
	 */
	private static final SequenceType ParType[] = {
		SequenceType.makeSequenceType(XS_AnyAtomicType.class),
		SequenceType.ANY_SEQUENCE};

	@Override
	public QName getName() {
		return theName;
	}

	@Override
	public boolean acceptsArity(int arity, float defaultXPathVersion) {
		return arity==2;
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
	public XdmSequence call(List<XdmSequence> context, DynamicXQueryContext dcontext) throws XPathException {
		// The Map constructor receives keys and values as two lists, and here each list holds one
		// element.
		List<XS_AnyAtomicType> $keys = new ArrayList<XS_AnyAtomicType>();
		$keys.add((XS_AnyAtomicType)context.get(0).first());
		List<XdmSequence> $values = new ArrayList<XdmSequence>();
		// The whole second argument is stored, not just its first item, so a key "a" with value
		// (1, 2) maps to the two-item sequence.
		$values.add(context.get(1));
		return new Map($keys, $values, dcontext);
	}

}
