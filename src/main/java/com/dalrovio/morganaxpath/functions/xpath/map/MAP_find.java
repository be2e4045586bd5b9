/*
 * Searches a sequence of arbitrary items, descending recursively into arrays and maps. It collects
 * into an array the value of every map entry whose key equals the search key. findInSequence,
 * findInArray and findInMap call one another and pass the same result array along. Each returns
 * the Array that the caller must keep in place of its own reference. Matches are gathered in
 * depth-first order.
 */
package com.dalrovio.morganaxpath.functions.xpath.map;

import com.dalrovio.morganaxdm.Array;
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

//the signature is:  map:find($input as item()*, $key as xs:anyAtomicType) as array(*)
public class MAP_find implements XPathFunction {

	private final static QName TheName =  new QName("http://www.w3.org/2005/xpath-functions/map","find");

	/**
	 * The input may be any sequence, and the key is one atomic value.
	 */
	private final static SequenceType ParType[] = {
		SequenceType.ANY_SEQUENCE,	
		SequenceType.makeSequenceType(XS_AnyAtomicType.class),		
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
		return SequenceType.ANY_ARRAY;
	}

	@Override
	public XdmSequence call(List<XdmSequence> arguments, DynamicXQueryContext dcontext) throws XPathException {
		XdmSequence $input = arguments.get(0);
		XS_AnyAtomicType $key = (XS_AnyAtomicType)arguments.get(1).first();
		// The result starts empty, so an input that contains no maps yields an empty array.
		Array result = new Array();
		result = findInSequence(result, $input, $key);
		return result;				
	}

	private Array findInSequence(Array result, XdmSequence $input, XS_AnyAtomicType $key) throws XPathException {
		Iterator<XdmItem> inputIt = $input.iterator();
		while (inputIt.hasNext()) {
			XdmItem item = inputIt.next();
			// Items that are neither an Array nor a Map fall through both tests and add nothing.
			if (item instanceof Array) {
				result = findInArray(result, (Array)item, $key); 
				continue;
			}
			if (item instanceof Map) {
				result = findInMap(result, (Map)item, $key);
				continue;
			}
		}
		return result;
	}

	private Array findInArray(Array result, Array item, XS_AnyAtomicType $key) throws XPathException {
		// Array members are numbered from 1 to length inclusive, and each member is a whole
		// sequence that is searched in turn.
		for (int seq=1; seq<=item.length(); seq++) {
			XdmSequence sequence =  item.getEntry(seq);
			result = findInSequence(result, sequence, $key);
		}
		return result;
	}

	private Array findInMap(Array result, Map item, XS_AnyAtomicType $key) throws XPathException {
		// Each entry is first tested for a direct match and then searched inside. For a map {"a":
		// {"a": 1}} and key "a", the result holds the inner map first and then 1.
		Iterator<XdmItem> keysIt = item.keys().iterator(); 
		while (keysIt.hasNext()) {
			XS_AnyAtomicType keyv = (XS_AnyAtomicType)keysIt.next();
			XdmSequence itemSeq = item.get(keyv);
			// Keys are compared with Map.isKeyEqual rather than Java equals.
			if (Map.isKeyEqual(keyv, $key)) {
				// Inserting before position length+1 appends the whole value sequence as one new
				// member at the end. result is reassigned from the returned Array.
				result = Array.insertBefore(result, (int) result.length()+1, itemSeq);
			}			
			result = findInSequence(result, itemSeq, $key);
		}
		return result;
	}


}
