/*
 * Implements the XPath contains-sequence function, which reports whether the second sequence
 * occurs as a contiguous run inside the first. call unpacks the source, the sequence to find and
 * an optional comparison function. contains_sequence then steps through the source and hands each
 * position to FN_starts_with_sequence.checkSequence, which does the item-by-item matching. When
 * arity is 2, the empty sequence is passed in place of the comparison function.
 */
package com.dalrovio.morganaxpath.functions.xpath40;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.FunctionType;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

public class FN_contains_sequence implements XPathFunction {

  private static final QName TheName =
        new QName("http://www.w3.org/2005/xpath-functions", "contains-sequence");

  /**
   * Parameter types: the source, the sequence to find, and a function that takes two items and
   * returns one boolean, used to compare items.
   */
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
    XdmSequence source = arguments.get(0);
    XdmSequence check = arguments.get(1);
    // Defaults to the empty sequence so the two- and three-argument forms share one call path.
    XdmSequence coll = EmptySequence.EmptySequence;
    if (arguments.size() == 3) {
      coll = arguments.get(2);
    }
    return contains_sequence(source, check, coll, context);
  }

  /**
   * Tries each suffix of source in turn and succeeds when check is a prefix of it. For source
   * (1,2,3) and check (2,3), (1,2,3) fails and (2,3) matches. The suffixes are visited in a loop,
   * so the stack does not grow with the source length.
   */
  public XS_Boolean contains_sequence(XdmSequence source, XdmSequence check, XdmSequence coll, DynamicXQueryContext context) throws XPathException {
    while (true) {
      if (FN_starts_with_sequence.checkSequence(source, check, coll, context).getBooleanValue()) {
        return XS_Boolean.TRUE;
      } else {
        // The empty suffix has already been passed to checkSequence before this exit, so a match
        // there is still found; for an empty source, that single check is the only one made.
        if (source.isEmpty()) {
          return XS_Boolean.FALSE;
        }
        // tail drops the first item, moving on to the next suffix.
        source = source.tail();
      }
    }
  }

}
