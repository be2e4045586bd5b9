/*
 * Evaluates a two-operand concatenation by passing both operand sequences, left first, to
 * FN_concat.concat.
 */
package com.dalrovio.morganaxpath.instructions.statics;

import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.xpath.FN_concat;
import com.dalrovio.morganaxpath.instructions.DyadicInstruction;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.ArrayList;
import java.util.List;

public class ConcatenatorInstruction extends DyadicInstruction {
   @Override
  public XdmSequence perform (XdmSequence l, XdmSequence r, DynamicXQueryContext c)
   throws XPathException
   {
      // FN_concat.concat takes a list of argument sequences, so the two operands are wrapped in
      // one, and list order is argument order.
      List<XdmSequence> list = new ArrayList<XdmSequence> (2);
      
      list.add (l);
      list.add (r);

      return FN_concat.concat (list);
   }
}
