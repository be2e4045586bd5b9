/*
 * Implements the XPath all-different function. It returns true when no two items of the atomic
 * input count as duplicates, and false as soon as one does. The collation comes from the optional
 * second argument, or from the configuration default when that argument is absent or empty, and
 * the static context resolves it before the scan. The duplicate test is delegated to
 * FN_distinct_values.inResult, so this function and distinct-values judge equality the same way,
 * including the implicit timezone.
 */
package com.dalrovio.morganaxpath.functions.xpath40;

import com.dalrovio.morganaxdm.XS_AnyAtomicType;
import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XdmItemIterator;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxdm.sequences.ItemList;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.functions.xpath.FN_distinct_values;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.configuration.Collation;

import java.util.List;

import javax.xml.namespace.QName;

public class FN_all_different implements XPathFunction {

  private static final QName TheName =
        new QName("http://www.w3.org/2005/xpath-functions", "all-different");

  /**
   * Parameter types by position: the atomic input, then an optional collation URI; arity 1 uses
   * only the first.
   */
  private static final SequenceType[] ParType = {SequenceType.ANY_ATOMIC_VALUE_ZERO_OR_MORE, SequenceType.STRING_ZERO_OR_ONE};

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
    return arity == 1 || arity == 2;
  }

  @Override
  public XdmSequence call(List<XdmSequence> arguments, DynamicXQueryContext context) throws XPathException {
    XdmSequence input = arguments.get(0);
    // An empty input has no pair of items, so it is all-different by definition, and the collation
    // is never looked up.
    if (input.isEmpty()) {
      return XS_Boolean.TRUE;
    }
    String collation = context.getConfiguration().getDefaultCollation();
    if (arguments.size() == 2 && !arguments.get(1).isEmpty()) {
      collation = arguments.get(1).first().getStringValue();
    }
    Collation coll = context.getStaticContext().getCollation(collation);
    XdmItemIterator iter = input.iterator();
    // Holds the items already seen, in input order, so each new item is tested only against
    // earlier ones.
    ItemList distVals = new ItemList();
    while (iter.hasNext()) {
      XS_AnyAtomicType item = (XS_AnyAtomicType) iter.next();
      // Returns on the first repeat, so for (1, 2, 1) the third item ends the scan with false.
      if (FN_distinct_values.inResult(distVals, item, coll, context.getImplicitTimezone())) {
        return XS_Boolean.FALSE;
      } else {
        distVals.add(item);
      }
    }
    return XS_Boolean.TRUE;
  }
}
