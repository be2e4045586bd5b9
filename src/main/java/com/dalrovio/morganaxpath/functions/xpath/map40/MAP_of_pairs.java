/*
 * Implements map:of-pairs by folding a sequence of key/value records into one map. Each record is
 * a map whose "key" entry holds an atomic key and whose "value" entry holds any sequence. A key
 * seen for the first time is added directly. A repeated key merges the stored value with the new
 * one through the combine function when one is given, or by concatenation otherwise. The static
 * record and function types serve only the parameter declaration.
 */
package com.dalrovio.morganaxpath.functions.xpath.map40;

import com.dalrovio.morganaxdm.CallableItem;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_AnyAtomicType;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmItemIterator;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.FunctionType;
import com.dalrovio.morganaxpath.type.RecordField;
import com.dalrovio.morganaxpath.type.RecordType;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * map:of-pairs($input as record(key as xs:anyAtomicType, value as item()*)*,
 *              $combine as function(item()*,item()*) as item()* := ())
 * as map(*)
 */




public class MAP_of_pairs implements XPathFunction {
	private final static QName TheName = new QName("http://www.w3.org/2005/xpath-functions/map","of-pairs");
    /**
     * These are the entry keys read from each input record; they must match the field names
     * declared in RecordFields.
     */
    private static final XS_String KeyString = new XS_String("key");
    private static final XS_String ValueString = new XS_String("value");
 
    private static final RecordField[] RecordFields = new RecordField[] {
         new RecordField(KeyString,  false, SequenceType.makeSequenceType(XS_AnyAtomicType.class), false, SequenceType.OccurrenceIndicator.ONE),
         new RecordField(ValueString,false, SequenceType.ANY_SEQUENCE, false, SequenceType.OccurrenceIndicator.ONE)
    };
    
    private static final FunctionType Combiner = new FunctionType(new SequenceType[] {SequenceType.ANY_SEQUENCE,SequenceType.ANY_SEQUENCE},
        SequenceType.ANY_SEQUENCE);
    /**
     * Record type for the input pairs; combined with ZERO_OR_MORE below, the input may be empty,
     * which gives the empty map.
     */
    private static final RecordType PairType = new RecordType(RecordFields, true);
    private static final SequenceType[] ParType = {
    	SequenceType.makeSequenceType(PairType, SequenceType.OccurrenceIndicator.ZERO_OR_MORE),
    	SequenceType.makeSequenceType(Combiner, SequenceType.OccurrenceIndicator.ZERO_OR_ONE)
    };    

    
	@Override
	public QName getName() {
      return TheName;
	}

	@Override
	public boolean acceptsArity(int arity, float version) {
		return ((arity==1)||(arity==2));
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
        final XdmSequence seq      = args.get(0);
        CallableItem combine = null;
		// The combiner is taken only when exactly two arguments were given and that argument is
		// itself a callable item; an empty second argument leaves combine null and selects
		// concatenation.
		if (args.size()==2 && args.get(1) instanceof CallableItem) {
	  	    combine = (CallableItem)args.get(1);	
	    }
	    Map resmap = Map.EmptyMap;
	    for (XdmItemIterator it=seq.iterator(); it.hasNext();) {
	       Map themap = (Map)it.next();
	       // Each input item is read as a map, and its "key" entry is cast straight to an atomic
	       // value used as the result key.
	       XS_AnyAtomicType key   = (XS_AnyAtomicType)themap.get(KeyString);
	       XdmSequence      akseq = themap.get(ValueString);
	       if (!resmap.contains(key)) {
	    	   resmap = new Map(resmap,key,akseq);
	       } else {
	    	  // in case of a duplicate key
	    	  XdmSequence already = resmap.get(key);
	    	  // With pairs (key 1, value a) and (key 1, value b) and no combiner, key 1 ends up
	    	  // bound to (a,b), the earlier value first.
	    	  if (combine==null) { 
	    	      // default : concatenate both sequences
	          resmap = new Map(resmap,key, already.concat(akseq));
	    	  }
	    	  else {
	    		  // The combiner receives the stored value first and the incoming one second, and
	    		  // its result replaces the entry.
	    		  XdmSequence r = combine.call(new XdmSequence[] {already, akseq}, context);
	          resmap = new Map(resmap,key, r);
	    	  }
	       }
	    }
		return resmap;
	}

  	
}
