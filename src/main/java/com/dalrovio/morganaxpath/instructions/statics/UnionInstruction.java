/*
 * Computes a union of two node sequences. It inserts every node from the left and then the right
 * into a NodeList through insertSorted and returns that list as a sequence.
 */
package com.dalrovio.morganaxpath.instructions.statics;

import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxdm.sequences.NodeList;
import com.dalrovio.morganaxpath.instructions.DyadicInstruction;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.XPathException.ExceptionCode;

import java.util.Iterator;

public class UnionInstruction extends DyadicInstruction {

  @Override
  public XdmSequence perform (XdmSequence left, XdmSequence right, DynamicXQueryContext context)
     throws XPathException
  {
	// If either side reports hasValues, the whole expression fails with XPTY0004, so the ModelNode
	// casts below see only operands that passed this check.
	if (left.hasValues () || right.hasValues ())
	   throw new XPathException (ExceptionCode.XPTY0004, "'union' is only defined for sequences of nodes");

	NodeList nodes = new NodeList ();
	  
	for (Iterator<XdmItem> it=left.iterator (); it.hasNext ();)
		nodes.insertSorted ((ModelNode) it.next ());
	
	for (Iterator<XdmItem> it=right.iterator (); it.hasNext ();)
		nodes.insertSorted ((ModelNode) it.next ());
	
	return XdmSequence.wrap (nodes);
  }
}
