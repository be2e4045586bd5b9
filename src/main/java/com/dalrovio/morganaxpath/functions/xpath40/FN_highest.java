/*
 * Implements the XPath highest function, returning every input item whose key equals the key of
 * the item the sort places last. call sorts the input with FN_sort.sort under the chosen collation
 * and key function. It then walks backwards from the last sorted item, collecting items for as
 * long as isEqual finds their keys equal to that item's key. The default key function is fn:data
 * wrapped as a NamedFunction. A third argument replaces it, and a non-empty second argument
 * replaces the default collation.
 */
package com.dalrovio.morganaxpath.functions.xpath40;

import com.dalrovio.morganaxdm.CallableItem;
import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.NamedFunction;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.functions.xpath.FN_data;
import com.dalrovio.morganaxpath.functions.xpath.FN_deep_equal;
import com.dalrovio.morganaxpath.functions.xpath.FN_reverse;
import com.dalrovio.morganaxpath.functions.xpath31.FN_sort;
import com.dalrovio.morganaxpath.type.FunctionType;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.configuration.Collation;

import java.util.List;

import javax.xml.namespace.QName;

public class FN_highest implements XPathFunction {

  private static final QName TheName =
        new QName("http://www.w3.org/2005/xpath-functions", "highest");

  /**
   * Parameter types: the input, an optional collation URI, and a key function from one item to
   * zero or more atomic values.
   */
  private static final SequenceType[] TheParList = {
    SequenceType.ANY_SEQUENCE,
    SequenceType.STRING_ZERO_OR_ONE,
    SequenceType.makeSequenceType(new FunctionType(new SequenceType[]{SequenceType.ITEM_ONE}, SequenceType.ANY_ATOMIC_VALUE_ZERO_OR_MORE))
  };



  @Override
  public QName getName() {
    return TheName;
  }

  @Override
  public SequenceType[] getParameterDefinitions(float languageVersion) {
    return TheParList;
  }

  @Override
  public SequenceType getResultType(List<SequenceType> arguments) {
    return SequenceType.ANY_SEQUENCE;
  }

  @Override
  public boolean dependsOnContextItem(int arity, float languageVersion) {
    return false;
  }

  @Override
  public boolean acceptsArity(int arity, float languageVersion) {
    // Arities 1 to 3 are accepted; missing trailing arguments fall back to the defaults set up in
    // call.
    return arity >= 1 && arity <= 3;
  }

  @Override
  public XdmSequence call(List<XdmSequence> arguments, DynamicXQueryContext context) throws XPathException {
    XdmSequence source = arguments.get(0);
    if (source.isEmpty()) {
      return EmptySequence.EmptySequence;
    }
    String coll = context.getConfiguration().getDefaultCollation();
    // Wraps fn:data as a callable key, built with the current context item, position and size; it
    // is replaced below when a key function is supplied.
    CallableItem keyFunc = new NamedFunction(new FN_data(), 1, context.getStaticContext().getConfiguration().getXPathVersion(), context.getContextItem(), context.getContextPosition(), context.getContextSize());
    if (arguments.size() > 1 && !arguments.get(1).isEmpty()) {
      coll = arguments.get(1).first().getStringValue();
    }
    if (arguments.size() == 3) {
      // The third argument's sequence object is cast directly to CallableItem and used as the key
      // function.
      keyFunc = (CallableItem) arguments.get(2);
    }

    XdmSequence sorted = FN_sort.sort(source, coll, keyFunc, context);

    // collect all items from the end of the sorted sequence whose keys equal the last one
    XdmSequence result = EmptySequence.EmptySequence;
    // The last item of the sort supplies the reference key; each collected item is compared with
    // it, not with its neighbour.
    XdmItem keyItem = sorted.last();
    XdmItem smallest = keyItem;
    XdmSequence smallestSeq = result.concat(smallest);
    XdmSequence rest = sorted.trunk();
    boolean cont = true;
    // Walks back while the keys match and stops at the first difference: for sorted keys (1, 3,
    // 3), both items with key 3 are collected and the item with key 1 ends the loop.
    while (!rest.isEmpty() && cont) {
      XdmItem next = rest.last();
      // The collation is resolved from its URI again on every pass.
      if (isEqual(keyItem, next, context.getStaticContext().getCollation(coll), keyFunc, context)) {
        smallest = next;
        smallestSeq = smallestSeq.concat(smallest);
        rest = rest.trunk();
      } else {
        cont = false;
      }
    }
    // Items were gathered from the end backwards, so reversing them restores the sort order.
    return FN_reverse.reverse(smallestSeq);
  }

  /**
   * Applies the key function to both items and compares the two key sequences with
   * FN_deep_equal.deepEqual under the collation and the implicit timezone, so keys with several
   * values must match item by item.
   */
  public static boolean isEqual(XdmItem item1, XdmItem item2, Collation coll, CallableItem keyFunc, DynamicXQueryContext context) throws XPathException {

    XdmSequence item1S = keyFunc.call(new XdmSequence[] {item1}, context);
    XdmSequence item2S = keyFunc.call(new XdmSequence[] {item2}, context);
    return FN_deep_equal.deepEqual(item1S, item2S, coll, context.getImplicitTimezone());
  }
}
