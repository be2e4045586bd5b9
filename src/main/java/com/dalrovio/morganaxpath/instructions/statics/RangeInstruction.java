/*
 * Evaluates a range expression whose operands must each be empty or a single item. An empty
 * operand yields the empty sequence. Otherwise each item is converted to xs:integer and the pair
 * is wrapped as an IntegerSequence. makeRangeOperand does the conversion and turns cast failures
 * into type errors that name the failing side.
 */
package com.dalrovio.morganaxpath.instructions.statics;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XS_Integer;
import com.dalrovio.morganaxdm.XS_UntypedAtomic;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmItemIterator;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxdm.XdmValue;
import com.dalrovio.morganaxdm.sequences.IntegerSequence;
import com.dalrovio.morganaxpath.instructions.DyadicInstruction;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.XPathException.ExceptionCode;

class RangeInstruction extends DyadicInstruction {
   @Override
   public XdmSequence perform (XdmSequence l, XdmSequence r, DynamicXQueryContext c)
     throws XPathException
   {
	   if (l.isEmpty() || r.isEmpty ())
		   return EmptySequence.EmptySequence;

	   XdmItemIterator li = l.iterator ();
	   XdmItemIterator ri = r.iterator ();
	   XdmItem lv = li.next ();
	   XdmItem rv = ri.next ();

	   // Each iterator has already produced one item, so hasNext being true means that operand
	   // holds two or more items, as in (1, 2) to 5, which is rejected.
	   if (li.hasNext () || ri.hasNext ())
		   throw new XPathException (ExceptionCode.XPTY0004, "Cardinality of left and right argument of 'to'-expression is not zero or one");
		   
       XS_Integer left32 = makeRangeOperand (lv, "left");
	   XS_Integer right32 = makeRangeOperand (rv, "right");

       return XdmSequence.wrap (new IntegerSequence (left32, right32));
   }
   
   private XS_Integer makeRangeOperand (XdmItem v, String msg)
     throws XPathException
   {
       // Integers pass through unchanged, nodes are converted from their typed value, and untyped
       // atomics are converted directly.
       if (v instanceof XS_Integer)
     	   return (XS_Integer) v;
     	   
       try {
     	   if (v instanceof ModelNode)
     		   return XS_Integer.newInstance (((ModelNode) v).getTypedValue ());

           if (v instanceof XS_UntypedAtomic)
     	      return XS_Integer.newInstance ((XdmValue) v);

           // Any other item type throws FORG0001 inside the try, so the catch below reports it
           // with the same XPTY0004 message as a failed conversion.
           throw new XPathException (ExceptionCode.FORG0001, "");
       } catch (XPathException x) {
    	 if (x.is (ExceptionCode.FORG0001))
    		throw new XPathException (ExceptionCode.XPTY0004, 
    			"XS:Integer expected in range expression, but type of " + msg + " operand cannot be cast to xs:integer, as it is " + v.getClass ().getName() + " with value '" + v.getStringValue ()); 
    	 
    	 // Errors with any other code propagate unchanged.
    	 throw x;
       }
   }
}
