/*
 * Tests whether the first item of the left sequence occurs in the right sequence, and returns that
 * item when found or the empty sequence otherwise.
 */
package com.dalrovio.morganaxpath.instructions.statics;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmItemIterator;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.instructions.DyadicInstruction;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

public class IsInSequenceInstruction extends DyadicInstruction {
  @Override
  public XdmSequence perform (XdmSequence left, XdmSequence right, DynamicXQueryContext context)
     throws XPathException
  {
    if (left.isEmpty ())
       return EmptySequence.EmptySequence;

    XdmItem item = left.first ();

    // Comparison is by reference, not value equality, so an equal but distinct item is not found,
    // and any items after the first in left are ignored.
    for (XdmItemIterator it=right.iterator (); it.hasNext ();)
    	if (item==it.next ())
    		return item;
    
    return EmptySequence.EmptySequence;
  }
}
