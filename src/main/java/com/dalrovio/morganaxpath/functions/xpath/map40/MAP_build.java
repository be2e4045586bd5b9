/*
 * Implements map:build by walking the input sequence once. For each item it derives an atomic key
 * and a value through the optional key and value functions, then folds them into a map that is
 * rebuilt for every entry. Items whose key comes out empty are dropped. When a key repeats, the
 * stored value and the new one are merged by the combine function, or concatenated in input order
 * when there is none. The other methods only report the fixed name, the arity range 1 to 4 and the
 * parameter types the caller checks arguments against.
 */
package com.dalrovio.morganaxpath.functions.xpath.map40;

import com.dalrovio.morganaxdm.FunctionItem;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_AnyAtomicType;
import com.dalrovio.morganaxdm.XdmItemIterator;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.functions.xpath.FN_data;
import com.dalrovio.morganaxpath.type.FunctionType;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * map:build($input as item()*,
 *           $key   as function(item()) as xs:anyAtomicType? := (),
 *           $value as function(item()) as item()*          := (),
 *           $combine as function(item()*,item()*) as item()* := ())
 * as map(*)
 */




public class MAP_build implements XPathFunction {
	private final static QName TheName = new QName("http://www.w3.org/2005/xpath-functions/map","build");
    /**
     * Parameter types in argument order: the input, a key function of one item returning at most
     * one atomic value, a value function of one item, and a combine function of two sequences;
     * entries beyond the supplied arity are not used.
     */
    private SequenceType[] theParTypes = {
    		SequenceType.ANY_SEQUENCE,
    		SequenceType.makeSequenceType(
    				new FunctionType(
    						new SequenceType[] {SequenceType.ITEM_ONE}
    		    	,SequenceType.makeSequenceType(XS_AnyAtomicType.class, SequenceType.OccurrenceIndicator.ZERO_OR_ONE))
    		),
    		SequenceType.makeSequenceType(
					new FunctionType(
						new SequenceType[] {SequenceType.ITEM_ONE}
			    	,SequenceType.ANY_SEQUENCE)
    	    ),
    		SequenceType.makeSequenceType(
					new FunctionType(
						new SequenceType[] {SequenceType.ANY_SEQUENCE, SequenceType.ANY_SEQUENCE}
			    	,SequenceType.ANY_SEQUENCE)
    	    ),
    			
    };

	@Override
	public QName getName() {	
      return TheName;
	}

	@Override
	public boolean acceptsArity(int arity, float version) {
		return ((arity>=1) && (arity<=4));
	}

	@Override
	public boolean dependsOnContextItem(int arity, float version) {
		return false;
	}

	@Override
	public SequenceType[] getParameterDefinitions(float version) {
		return theParTypes;
	}

	@Override
	public SequenceType getResultType(List<SequenceType> argTypes) {
		return SequenceType.ANY_MAP;
	}

	@Override
	public XdmSequence call(List<XdmSequence> args, DynamicXQueryContext context) throws XPathException {
		final XdmSequence input    = args.get(0);
		FunctionItem key      = null;
		FunctionItem val      = null;
		FunctionItem combine  = null;
		// Each optional function is read only when that many arguments were passed; an absent
		// argument leaves its variable null, which selects the default behaviour in the loop
		// below.
		if (args.size()>1)
		  key = (FunctionItem)args.get(1).first();
		if (args.size()>2)
		  val = (FunctionItem)args.get(2).first();
		if (args.size()>3)
		  combine = (FunctionItem)args.get(3).first();
		Map resmap = Map.EmptyMap;
		for (XdmItemIterator it = input.iterator();it.hasNext();) {
	        final XdmSequence ival = it.next();
	        XdmSequence akey,aval;
	        // With no key function the key is the item's atomized value; with no value function
	        // the item itself is the value.
	        aval = ival;
	        if (key!=null) {
	        	akey = key.call(new XdmSequence[] {ival}, context);
	        } else {
	        	akey = FN_data.data(ival);
	        }
	        // An item with an empty key contributes nothing, and its value function is never
	        // called; when the key yields several items, only the first is used.
	        if (akey.isEmpty()) continue;
	        XS_AnyAtomicType rkey = (XS_AnyAtomicType)akey.first();
	        if (val!=null) {
	        	aval = val.call(new XdmSequence[] {ival},context);
	        }
	        // For a repeated key the stored value comes first and the new one second, so input
	        // (1,2,1) with no functions gives 1 => (1,1) and 2 => 2.
	        if (resmap.contains(rkey)) {
	        	final XdmSequence already = resmap.get(rkey);
	            if (combine!=null) {
	            	aval = combine.call(new XdmSequence[] {already,aval}, context);
	            }
	            else aval = already.concat(aval);
	        }
	        // resmap is reassigned rather than changed in place, to a map that holds rkey bound to
	        // aval, which is the merged value when the key repeated.
	        resmap = new Map(resmap,rkey,aval);
		}
		return resmap;
	}

    
}
