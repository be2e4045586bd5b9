/*
 * Implements map:pairs by converting a map into a sequence of key/value record maps, one per key,
 * following the map's key iteration order. Each record has "key" bound to the atomic key and
 * "value" bound to the whole value sequence, so map{"a":(1,2)} gives
 * (map{"key":"a","value":(1,2)}). An empty map yields the empty sequence.
 */
package com.dalrovio.morganaxpath.functions.xpath.map40;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_AnyAtomicType;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.RecordField;
import com.dalrovio.morganaxpath.type.RecordType;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

/**
* map:pairs($input as map(*)) as record(key as xs:anyAtomicType, value as item()*)*
*/




public class MAP_pairs implements XPathFunction {
    private final static QName TheName = new QName("http://www.w3.org/2005/xpath-functions/map","pairs");
    private static final XS_String KeyString = new XS_String("key");
    private static final XS_String ValueString = new XS_String("value");
    private static final RecordField[] RecordFields = new RecordField[] {
      new RecordField(KeyString, false, SequenceType.makeSequenceType(XS_AnyAtomicType.class), false, SequenceType.OccurrenceIndicator.ONE),
      new RecordField(ValueString, false, SequenceType.ANY_SEQUENCE, false, SequenceType.OccurrenceIndicator.ONE)
    };

    private static final RecordType PairType = new RecordType(RecordFields, false);
    private static final SequenceType[] ParType = {SequenceType.ANY_MAP};    
    /**
     * The declared result is zero or more records, one for each entry of the input map.
     */
    private static final SequenceType ResType = SequenceType.makeSequenceType(PairType, SequenceType.OccurrenceIndicator.ZERO_OR_MORE); 

    
	@Override
	public QName getName() {
		return TheName;
	}

	@Override
	public boolean acceptsArity(int arity, float version) {
		return arity==1;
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
		return ResType;
	}

	@Override
	public XdmSequence call(List<XdmSequence> args, DynamicXQueryContext context) throws XPathException {
		// Only the first item of the argument is read as the input map.
		Map m = (Map)args.get(0).first();
		XdmSequence res = EmptySequence.EmptySequence;
		for (Iterator<XdmItem> it = m.keys().iterator(); it.hasNext();) { 
			XS_AnyAtomicType k = (XS_AnyAtomicType)it.next();
			XdmSequence       v = m.get(k);
			// This uses the same two-step construction as map:pair, so the records produced here
			// have an identical shape.
			Map thepair = new Map(KeyString, k);
			thepair = new Map(thepair, ValueString, v);
			// Appending in loop order keeps the order of the records aligned with the key
			// iteration order.
			res = res.concat(thepair);
		}
		return res;
	}
	
}
