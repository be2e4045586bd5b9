/*
 * Implements map:substitute by building a new map with the same keys as the input, where each
 * value is replaced by the result of calling the function with the key and its current value. The
 * result is assembled from the empty map one key at a time, in key iteration order, while the
 * input map is only read. For map{"a":1,"b":2} and a function returning the key joined to the
 * value, the result is map{"a":"a1","b":"b2"}.
 */
package com.dalrovio.morganaxpath.functions.xpath.map40;

import com.dalrovio.morganaxdm.CallableItem;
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

/**
* map:substitute($input-map as map(*), $function as function(xs:anyAtomicType, item()*) as item()*) as map(*)
*/




public class MAP_substitute implements XPathFunction {
    private final static QName TheName = new QName("http://www.w3.org/2005/xpath-functions/map","substitute");

	/**
	 * Parameter types: the map, and a two-argument function taking one atomic key and any value
	 * sequence.
	 */
	private final SequenceType[] ParType = {
    	SequenceType.ANY_MAP,
    	SequenceType.makeSequenceType(
				new FunctionType(
					new SequenceType[]{
						SequenceType.makeSequenceType(XS_AnyAtomicType.class), 
						SequenceType.ANY_SEQUENCE}			
					, SequenceType.ANY_SEQUENCE))
    };
    
	@Override
	public QName getName() {
		return TheName;
	}

	@Override
	public boolean acceptsArity(int arity, float version) {
		return arity==2;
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
        Map m      = (Map)args.get(0).first();
        CallableItem f = (CallableItem)args.get(1).first();
        Map result = Map.EmptyMap;
        for (Iterator<XdmItem> it = m.keys().iterator(); it.hasNext();) {
        	XS_AnyAtomicType k = (XS_AnyAtomicType)it.next();
        	XdmSequence       v = m.get(k);
        	// The key item is passed directly as the first argument sequence and the value as the
        	// second; an empty function result still binds the key, so no entry is dropped.
        	XdmSequence val = f.call(new XdmSequence[] {k,v}, context);
        	result = new Map(result, k, val);
        }
   		// An empty input map gives the empty map, since the loop never runs.
   		return result;
	}
}
