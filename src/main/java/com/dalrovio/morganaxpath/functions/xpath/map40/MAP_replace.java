/*
 * Implements map:replace by returning a map built from the input in which one key is bound to the
 * result of applying a function to that key's current value. When the key is absent, the function
 * is applied to the empty sequence and the key is added, so the result always contains the key.
 * For example, a function adding 1 turns map{"n":1} into map{"n":2}, and a function returning 0
 * turns an empty map into map{"n":0}.
 */
package com.dalrovio.morganaxpath.functions.xpath.map40;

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

/**
 * map:replace($input-map as map(*), 
 *             $key as xs:anyAtomicType, 
 *             $function as function(item()*) as item()*)  as map(*)
 */




public class MAP_replace implements XPathFunction {
    private static final QName TheName = new QName("http://www.w3.org/2005/xpath-functions/map","replace");
	/**
	 * Parameters: the map, exactly one atomic key, and a one-argument function over any sequence.
	 */
	private final SequenceType[] ParType = {
	    	SequenceType.ANY_MAP,
	    	SequenceType.makeSequenceType(XS_AnyAtomicType.class),
	    	SequenceType.makeSequenceType(
					new FunctionType(new SequenceType[]{SequenceType.ANY_SEQUENCE}, SequenceType.ANY_SEQUENCE))
	};	
	
	@Override
	public QName getName() {
		return TheName;
	}

	@Override
	public boolean acceptsArity(int arity, float version) {
		return arity==3;
	}

	@Override
	public boolean dependsOnContextItem(int arity, float version) {
		return false;
	}

	@Override
	public SequenceType[] getParameterDefinitions(float version) {
		return ParType;
	}

	@Override
	public SequenceType getResultType(List<SequenceType> argTypes) {
		return SequenceType.ANY_MAP;
	}

	@Override
	public XdmSequence call(List<XdmSequence> args, DynamicXQueryContext context) throws XPathException {
		Map m = (Map)args.get(0).first();
		XS_AnyAtomicType k = (XS_AnyAtomicType)args.get(1).first();
		CallableItem f    = (CallableItem)args.get(2).first();
		// Both branches bind the function's result under k; they differ only in whether the
		// current value or the empty sequence is passed to the function.
		if (m.contains(k)) {
			XdmSequence val = m.get(k);
			XdmSequence check = f.call(new XdmSequence[] {val}, context);
			return new Map(m,k,check);
		} else {
			XdmSequence check = f.call(new XdmSequence[] {EmptySequence.EmptySequence}, context);
			return new Map(m,k,check);
		}
	}
}
