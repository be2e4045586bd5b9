/*
 * Implements the XPath ends-with-sequence function. It reverses both the source and the sequence
 * to match, then asks FN_starts_with_sequence.checkSequence whether the reversed target is a
 * prefix of the reversed source. For source (1,2,3) and target (2,3), the reversed forms (3,2,1)
 * and (3,2) match at the front, so the result is true.
 */
package com.dalrovio.morganaxpath.functions.xpath40;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.functions.xpath.FN_reverse;
import com.dalrovio.morganaxpath.type.FunctionType;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

public class FN_ends_with_sequence implements XPathFunction {

  private static final QName TheName =
        new QName("http://www.w3.org/2005/xpath-functions", "ends-with-sequence");

  private static final SequenceType[] ParType = {
    SequenceType.ANY_SEQUENCE,
    SequenceType.ANY_SEQUENCE,
    SequenceType.makeSequenceType(new FunctionType(new SequenceType[]  {SequenceType.ITEM_ONE, SequenceType.ITEM_ONE }, SequenceType.BOOLEAN_ONE))};

  @Override
  public QName getName() {
    return TheName;
  }

  @Override
  public SequenceType[] getParameterDefinitions(float languageVersion) {
    return ParType;
  }

  @Override
  public SequenceType getResultType(List<SequenceType> arguments) {
    return SequenceType.BOOLEAN_ONE;
  }

  @Override
  public boolean dependsOnContextItem(int arity, float languageVersion) {
    return false;
  }

  @Override
  public boolean acceptsArity(int arity, float languageVersion) {
    return arity == 2 || arity == 3;
  }

  @Override
  public XdmSequence call(List<XdmSequence> arguments, DynamicXQueryContext context) throws XPathException {
    XdmSequence source = FN_reverse.reverse(arguments.get(0));
    XdmSequence check = FN_reverse.reverse(arguments.get(1));
    // Empty when no comparison function is given, the same convention FN_contains_sequence uses
    // for its optional third argument.
    XdmSequence coll = EmptySequence.EmptySequence;
    if (arguments.size() == 3) {
      coll = arguments.get(2);
    }
    // Only the order of both sequences has changed, so a prefix test on the reversed forms is a
    // suffix test on the originals.
    return FN_starts_with_sequence.checkSequence(source, check, coll, context);
  }

}
