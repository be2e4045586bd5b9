/*
 * Implements the XPath every function, which is true when each item of the input passes a test and
 * false at the first item that fails. With one argument, the items themselves must be booleans.
 * With two, a predicate function item is called on each item in turn and the first item of its
 * result is read as a boolean. An empty input gives true in both forms.
 */
package com.dalrovio.morganaxpath.functions.xpath40;

import com.dalrovio.morganaxdm.FunctionItem;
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

public class FN_every implements XPathFunction {
  private static final QName TheName =
        new QName("http://www.w3.org/2005/xpath-functions", "every");

  /**
   * Parameter types: any input sequence, and a function from one item to one boolean.
   */
  private static final SequenceType[] ParType = {SequenceType.ANY_SEQUENCE,
    SequenceType.makeSequenceType(new FunctionType(new SequenceType[]  {SequenceType.ITEM_ONE}, SequenceType.BOOLEAN_ONE))};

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
    if (input.isEmpty()) {
      return XS_Boolean.TRUE;
    }
    // The one-argument form has no predicate, so the items are checked directly as booleans.
    if (arguments.size() == 1) {
      return checkBooleanSequence(input);
    }

    // The predicate is the first item of the second argument; each input item is passed to it as a
    // one-item argument array.
    FunctionItem selector = (FunctionItem) arguments.get(1).first();
    XdmItemIterator iter = input.iterator();
    while (iter.hasNext()) {
      XdmItem next = iter.next();
      XS_Boolean check = (XS_Boolean) selector.call(new XdmSequence[]{next}, context).first();
      // Stops at the first false, so the predicate is never called on later items; for (1, -2, 3)
      // with a positivity test, 3 is never tested.
      if (!check.getValue()) {
        return XS_Boolean.FALSE;
      }
    }
    return XS_Boolean.TRUE;
  }

  /**
   * Scans in input order, so a false item before a non-boolean one returns false before the type
   * check reaches that item: (false(), 1) gives false, while (true(), 1) raises XPTY0004.
   */
  private XS_Boolean checkBooleanSequence(XdmSequence input) throws XPathException {
    XdmItemIterator iter = input.iterator();
    while (iter.hasNext()) {
      XdmItem next = iter.next();
      if (!(next instanceof XS_Boolean)) {
        throw new XPathException(XPathException.ExceptionCode.XPTY0004, "All items in sequence for fn:all#1 must be boolean");
      } else if (!((XS_Boolean) next).getValue()) {
        return XS_Boolean.FALSE;
      }
    }
    return XS_Boolean.TRUE;
  }
}
