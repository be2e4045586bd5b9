/*
 * Applies a caller-supplied function to every entry of a map and concatenates the results into one
 * sequence. The declared callback type takes an atomic key and a value sequence. call walks the
 * map's key sequence, fetches each key's value, and invokes the function with the key and the
 * value as its two arguments. Each result is appended in key-iteration order.
 */
package com.dalrovio.morganaxpath.functions.xpath.map;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.FunctionItem;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_AnyAtomicType;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.FunctionType;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

//the signature is: map:for-each($input as map(*) , $function as function(xs:anyAtomicType, item()*) as item()*) as item()*


public class MAP_for_each implements XPathFunction {

	public final static QName TheName = new QName("http://www.w3.org/2005/xpath-functions/map","for-each");


	/**
	 * Type of the callback: an atomic key and any sequence as parameters, with any sequence as the
	 * result.
	 */
	private final static FunctionType TheFunction =
			new FunctionType(new SequenceType[] {
					SequenceType.makeSequenceType(XS_AnyAtomicType.class),
					SequenceType.ANY_SEQUENCE
			}, SequenceType.ANY_SEQUENCE);

	/**
	 * The second argument must be exactly one function of that callback type.
	 */
	private final static SequenceType ParType[] = {
		SequenceType.ANY_MAP,
		SequenceType.makeSequenceType(TheFunction, SequenceType.OccurrenceIndicator.ONE)	
	};

	@Override
	public QName getName() {
		return TheName;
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
		return SequenceType.ANY_SEQUENCE;
	}

	@Override
	public XdmSequence call(List<XdmSequence> arguments, DynamicXQueryContext dcontext) throws XPathException {
		Map $map = (Map)arguments.get(0);
		FunctionItem $function = (FunctionItem)arguments.get(1);
		// The accumulator starts empty, so a map with no keys yields the empty sequence.
		XdmSequence $result = EmptySequence.EmptySequence;
		Iterator<XdmItem> keyIt = $map.keys().iterator();
		while (keyIt.hasNext()) {
			// The atomic key is taken from the first item of each entry in the key sequence.
			XS_AnyAtomicType $key = (XS_AnyAtomicType)keyIt.next().first();
			XdmSequence $value = $map.get($key);
			// concat returns the joined sequence, which replaces $result each time. For keys a
			// then b, mapped to 1 and 2, and a function that doubles the value, the result is (2,
			// 4).
			$result = $result.concat($function.call(new XdmSequence[] {$key, $value}, dcontext));			
		}		
		return $result;
	}

}
