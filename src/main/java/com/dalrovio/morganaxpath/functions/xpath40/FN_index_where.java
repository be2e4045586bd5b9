package com.dalrovio.morganaxpath.functions.xpath40;

import com.dalrovio.morganaxdm.CallableItem;
import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XS_Integer;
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
 * Implements fn:index-where: returns the 1-based positions of the items for which the predicate
 * returns true.
 */
public class FN_index_where implements XPathFunction {

  private static final QName TheName = new QName("http://www.w3.org/2005/xpath-functions", "index-where");

  private static final SequenceType[] TheParList = {SequenceType.ANY_SEQUENCE,
      SequenceType.makeSequenceType(new FunctionType(
          new SequenceType[]{SequenceType.ITEM_ONE}, SequenceType.BOOLEAN_ONE))};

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
    return SequenceType.INTEGER_ZERO_OR_MORE;
  }

  /**
   * Every item is tested, so the result is in ascending order. For (a, b, a) with the test "= a"
   * the result is (1, 3). Empty input gives the empty sequence.
   */
  @Override
  public XdmSequence call(List<XdmSequence> args, DynamicXQueryContext context)
      throws XPathException {
    XdmSequence input = args.get(0);
    // The second argument is a single function item, so the sequence itself is cast to the
    // callable.
    CallableItem function = (CallableItem) args.get(1);
    XdmItemIterator iterator = input.iterator();
    // Positions count from 1, not 0.
    int i = 1;
    XdmSequence result = EmptySequence.EmptySequence;
    while (iterator.hasNext()) {
      XdmItem item = iterator.next();
      // The declared predicate type returns exactly one boolean, so its first item is cast
      // directly.
      XS_Boolean booleanNode =
          (XS_Boolean) function.call(new XdmSequence[]{item}, context).first();
      if (booleanNode.getBooleanValue()) {
        result = result.concat(XS_Integer.makeXS_Integer(i));
      }
      i++;
    }
    return result;
  }
}
