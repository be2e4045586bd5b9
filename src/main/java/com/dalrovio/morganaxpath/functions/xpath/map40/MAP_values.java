/*
 * Implements map:values by returning the values of all entries of a map, concatenated into one
 * flat sequence in key iteration order. The boundaries between value sequences are not kept, so
 * map{"a":(1,2),"b":(),"c":3} yields (1,2,3), and an empty map yields the empty sequence.
 */
package com.dalrovio.morganaxpath.functions.xpath.map40;

import com.dalrovio.morganaxdm.EmptySequence;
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

/**
 * map:values($input-map as map(*)) as item()*
 */




public class MAP_values implements XPathFunction {
    private final static QName TheName = new QName("http://www.w3.org/2005/xpath-functions/map", "values");
    private final static SequenceType[] ParType = {SequenceType.ANY_MAP};
    
	@Override
	public QName getName() {
		return TheName;
	}
	
	@Override
	public boolean acceptsArity(int arity, float version) {
		return (arity==1);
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
		// The declared result is any sequence, because entry values may hold any items.
		return SequenceType.ANY_SEQUENCE;
	}

	@Override
	public XdmSequence call(List<XdmSequence> args, DynamicXQueryContext context) throws XPathException {
		Map m = (Map)args.get(0).first();
		XdmSequence res = EmptySequence.EmptySequence;
		for (Iterator<XdmItem> it = m.keys().iterator();it.hasNext();) {
	      XdmSequence key = it.next();
	      // Each key item is cast back to an atomic value for the lookup; an entry whose value is
	      // empty adds nothing to res.
	      XdmSequence c   = m.get((XS_AnyAtomicType)key);
	      res = res.concat(c);
		}
   	  return res;
	}

}
