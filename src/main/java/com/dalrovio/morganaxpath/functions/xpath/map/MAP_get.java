/*
 * Looks up a key in a map and returns its value. An optional third argument supplies a fallback
 * function, which is called with the key when the entry is absent. The three-argument form is
 * accepted only when the default language version is 4 or above. Without a fallback, a missing key
 * yields the empty sequence.
 */
package com.dalrovio.morganaxpath.functions.xpath.map;

import com.dalrovio.morganaxdm.CallableItem;
import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_AnyAtomicType;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.FunctionType;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

//the signature is: map:get( $map as map(*), $key as xs:anyAtomicType [, $default as function(xs:anyAtomicType) as item()*]) as item()*




public class MAP_get implements XPathFunction {

	private final static QName theName = new QName("http://www.w3.org/2005/xpath-functions/map","get");

	/**
	 * Three parameter types are declared for every version. The third, a function from one atomic
	 * key to any sequence, is used only when arity 3 is accepted.
	 */
	private static final SequenceType ParType[] = {
		SequenceType.ANY_MAP,
		SequenceType.makeSequenceType(XS_AnyAtomicType.class),
		SequenceType.makeSequenceType(new FunctionType(new SequenceType[] {
				SequenceType.makeSequenceType(XS_AnyAtomicType.class)
		}, SequenceType.ANY_SEQUENCE))};

	@Override
	public QName getName() {
		return theName;
	}

	@Override
	public boolean acceptsArity(int arity, float defaultXPathVersion) {
		// With version 3.1 only arity 2 passes, and with 4.0 both arity 2 and arity 3 pass.
		if (defaultXPathVersion < 4f) {
			return arity==2;
		} else {
			return arity==2 || arity==3;
		}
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
		return SequenceType.ANY_SEQUENCE;
	}

	@Override
	public XdmSequence call(List<XdmSequence> arguments, DynamicXQueryContext dcontext) throws XPathException {
		Map $map = (Map) arguments.get(0).first();
		XS_AnyAtomicType $key = (XS_AnyAtomicType) arguments.get(1).first();
		// A key mapped to an empty sequence still counts as present, so its empty value is
		// returned and the fallback is not called.
		if ($map.contains($key)) {
			return $map.get($key);
		}
		// $default stays null in the two-argument form, which sends a missing key to the
		// empty-sequence return.
		CallableItem $default = null;
		if (arguments.size()==3) {
			$default = (CallableItem) arguments.get(2).first();
		}
		if ($default==null) return EmptySequence.EmptySequence;
		// The fallback receives the key as its only argument, and its result is returned as is.
		return $default.call(new XdmSequence[] {$key},dcontext);
	}

}
