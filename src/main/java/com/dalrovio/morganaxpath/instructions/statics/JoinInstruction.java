/*
 * Joins two sequences with XdmSequence.concat and checks neither item types nor cardinality,
 * unlike the union instruction.
 */
package com.dalrovio.morganaxpath.instructions.statics;

import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.instructions.DyadicInstruction;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

class JoinInstruction extends DyadicInstruction {
	
   @Override
   public XdmSequence perform (XdmSequence l, XdmSequence r, DynamicXQueryContext c)
      throws XPathException
   {
	  return l.concat (r);
   }
}
