package com.dalrovio.morganaxpath.functions.xpath40;

import com.dalrovio.morganaxdm.CallableItem;
import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmItemIterator;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.FunctionType;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * Implements fn:items-after: returns the items that follow the first item matching the predicate.
 */
public class FN_items_after implements XPathFunction {

  private static final QName TheName = new QName("http://www.w3.org/2005/xpath-functions", "items-after");

  private static final SequenceType[] TheParList = {SequenceType.ANY_SEQUENCE,
      SequenceType.makeSequenceType(new FunctionType(
          new SequenceType[]{SequenceType.ITEM_ONE},
          SequenceType.BOOLEAN_ONE))};

  @Override
  public QName getName() {
    return TheName;
  }

  @Override
  public boolean acceptsArity(int arity, float xpathVersion) {
    return arity == 2;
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

  /**
   * The matching item itself is excluded. For (1, 2, 3, 4) with the test "= 2" the result is (3,
   * 4). If nothing matches, the result is empty.
   */
  @Override
  public XdmSequence call(List<XdmSequence> args, DynamicXQueryContext context)
      throws XPathException {
    XdmSequence input = args.get(0);
    CallableItem function = (CallableItem) args.get(1);
    XdmItemIterator iterator = input.iterator();
    XdmSequence result = EmptySequence.EmptySequence;
    boolean afterMatch = false;
    while (iterator.hasNext()) {
      XdmItem item = iterator.next();
      // Once a match is found, the remaining items are copied without calling the predicate again,
      // so it runs at most up to the first match.
      if (afterMatch) {
        result = result.concat(item);
      } else {
        XS_Boolean b = (XS_Boolean) function.call(new XdmSequence[]{item}, context).first();
        if (b.getBooleanValue()) {
          afterMatch = true;
        }
      }
    }
    return result;
  }
}
