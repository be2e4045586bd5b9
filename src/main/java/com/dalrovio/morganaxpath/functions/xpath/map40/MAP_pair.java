/*
 * Implements map:pair by wrapping one atomic key and one value sequence into a two-entry record
 * map, with "key" bound to the key and "value" bound to the value. For example,
 * map:pair("a",(1,2)) yields map{"key":"a","value":(1,2)}. The record uses the same field names
 * and field types as the records that map:pairs produces.
 */
package com.dalrovio.morganaxpath.functions.xpath.map40;

import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_AnyAtomicType;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.RecordField;
import com.dalrovio.morganaxpath.type.RecordType;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

/**
* map:pair($key as xs:anyAtomicType, $value as item()*) as record(key as xs:anyAtomicType, value as item()*)
*/




public class MAP_pair  implements XPathFunction {
    private final static QName TheName = new QName("http://www.w3.org/2005/xpath-functions/map", "pair");
    
    /**
     * The key must be exactly one atomic value; the value may be any sequence, including the empty
     * one.
     */
    private static final SequenceType[] ParType = { 
    	SequenceType.makeSequenceType(XS_AnyAtomicType.class), 
    	SequenceType.ANY_SEQUENCE
    };
    
    private static final XS_String KeyString = new XS_String("key");
    private static final XS_String ValueString = new XS_String("value");
    private static final RecordField[] RecordFields = new RecordField[] {
      new RecordField(KeyString, false, SequenceType.makeSequenceType(XS_AnyAtomicType.class), false, SequenceType.OccurrenceIndicator.ONE),
      new RecordField(ValueString, false, SequenceType.ANY_SEQUENCE, false, SequenceType.OccurrenceIndicator.ONE)
    };

    /**
     * Result record type built from the two fields; the declared result is exactly one such
     * record.
     */
    private static final RecordType PairType = new RecordType(RecordFields, false);
    
    private static final SequenceType ResType = SequenceType.makeSequenceType(PairType); 

    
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
		return ResType;
	}


	@Override
	public XdmSequence call(List<XdmSequence> args, DynamicXQueryContext context) throws XPathException {
		// Only the first item of the key argument is taken, which is the sole item the declared
		// parameter type allows.
		XS_AnyAtomicType key = (XS_AnyAtomicType)args.get(0).first();
		XdmSequence value = args.get(1);
        // The record is built in two steps: first a one-entry map for "key", then a map that
        // extends it with "value".
        return new Map(new Map(KeyString, key), ValueString, value);
	}
}
