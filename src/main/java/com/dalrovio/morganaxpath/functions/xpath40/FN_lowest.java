/*
 * Returns every item of the input whose key ties for the lowest. It sorts the input with the
 * shared sort routine, using a collation and a key function. It then keeps the leading run of
 * sorted items whose keys are deep-equal to the first item's key. Both the sort and the equality
 * test use the same collation and key function, so ties are judged the same way the order was
 * built.
 */
package com.dalrovio.morganaxpath.functions.xpath40;

import com.dalrovio.morganaxdm.CallableItem;
import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.NamedFunction;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmItemIterator;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.functions.xpath.FN_data;
import com.dalrovio.morganaxpath.functions.xpath.FN_deep_equal;
import com.dalrovio.morganaxpath.functions.xpath31.FN_sort;
import com.dalrovio.morganaxpath.type.FunctionType;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.configuration.Collation;

import java.util.List;

import javax.xml.namespace.QName;

public class FN_lowest implements XPathFunction {

  private static final QName TheName = new QName("http://www.w3.org/2005/xpath-functions", "lowest");

  /**
   * Parameters are the input, an optional collation name, and a key function mapping one item to
   * zero or more atomic values.
   */
  private static final SequenceType[] TheParList = {SequenceType.ANY_SEQUENCE,
      SequenceType.STRING_ZERO_OR_ONE, SequenceType.makeSequenceType(
      new FunctionType(
          new SequenceType[]{SequenceType.ITEM_ONE},
              SequenceType.ANY_ATOMIC_VALUE_ZERO_OR_MORE))};

  @Override
  public QName getName() {
    return TheName;
  }

  @Override
  public boolean acceptsArity(int arity, float xpathVersion) {
    return arity>=1 && arity <=3;
  }

  /**
   * Return true if the function depends on the context item, that is, if the context item must be supplied as an
   * implicit parameter.
   */

  @Override
  public boolean dependsOnContextItem(int arity, float xpathVersion) {
    return false;
  }

  /**
   * Return the definitions (signatures) of the parameters of this function, in XPath-style syntax.
   *
   * @param xpathVersion
   */

  @Override
  public SequenceType[] getParameterDefinitions(float xpathVersion) {
    return TheParList;
  }

  /**
   * Get the result type
   *
   * @param args The argument types. Not currently used.
   * @return the return type.
   */

  @Override
  public SequenceType getResultType(List<SequenceType> args) {
    return SequenceType.ANY_SEQUENCE;
  }

  @Override
  public XdmSequence call(List<XdmSequence> args, DynamicXQueryContext context)
      throws XPathException {
    XdmSequence sequence = args.get(0);
    // Empty input returns at once; this guard is what lets the later first call to iterator.next()
    // assume at least one item.
    if(sequence.isEmpty()) {
      return EmptySequence.EmptySequence;
    }
    String collationId = context.getConfiguration().getDefaultCollation();
    // The default key is fn:data wrapped as a one-argument callable, so items are compared by
    // their atomized values unless a third argument replaces it.
    CallableItem keyFunction =
        new NamedFunction(new FN_data(), 1, context.getStaticContext().getConfiguration()
        .getXPathVersion(), context.getContextItem(), context.getContextPosition(),
        context.getContextSize());
    // An empty collation argument keeps the configured default collation.
    if(args.size()>1 && !args.get(1).isEmpty()) {
      collationId = args.get(1).first().getStringValue();
    }
    if(args.size()==3) {
      keyFunction = (CallableItem) args.get(2);
    }
    // The sort is ascending, so items sharing the lowest key sit together at the front.
    XdmSequence sortedInput = FN_sort.sort(sequence, collationId, keyFunction, context);
    XdmSequence result = EmptySequence.EmptySequence;
    XdmItemIterator iterator = sortedInput.iterator();
    XdmItem reference = iterator.next();
    result = result.concat(reference);
    boolean cont = true;
    // The loop stops at the first key that differs. For keys 3, 1, 1, 2 the sorted keys are 1, 1,
    // 2, 3, and the two items with key 1 are returned.
    while (iterator.hasNext() && cont) {
      XdmItem next = iterator.next();
      if (isEqual(reference, next, context.getStaticContext().getCollation(collationId),
          keyFunction, context)) {
        result = result.concat(next);
      } else {
        cont = false;
      }
    }
    return result;
  }

  /**
   * Each call recomputes both keys and compares them with deep-equal under the given collation and
   * the context's implicit timezone.
   */
  public static boolean isEqual(XdmItem i1, XdmItem i2, Collation collation,
      CallableItem keyFunction, DynamicXQueryContext context) throws XPathException {
    XdmSequence k1 = keyFunction.call(new XdmSequence[]{i1}, context);
    XdmSequence k2 = keyFunction.call(new XdmSequence[]{i2}, context);
    return FN_deep_equal.deepEqual(k1,
        k2, collation, context.getImplicitTimezone());
  }
}
