package com.dalrovio.morganaxpath.functions.xpath40;

import com.dalrovio.morganaxdm.XS_AnyAtomicType;
import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XS_Double;
import com.dalrovio.morganaxdm.XS_Float;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * Implements fn:is-NaN: true only for an xs:float or xs:double holding NaN.
 */
public class FN_is_NaN implements XPathFunction {

  private static final QName TheName = new QName("http://www.w3.org/2005/xpath-functions", "is-NaN");

  private static final SequenceType[] ParType =
      {SequenceType.makeSequenceType(XS_AnyAtomicType.class)};

  @Override
  public QName getName() {
    return TheName;
  }

  @Override
  public boolean acceptsArity(int arity, float xpathVersion) {
    return arity == 1;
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
    return ParType;
  }

  /**
   * Get the result type

   * @param args The argument types. Not currently used.
   * @return the return type.
   */

  @Override
  public SequenceType getResultType(List<SequenceType> args) {
    return SequenceType.BOOLEAN_ONE;
  }

  /**
   * Only the two floating-point types can hold NaN. Any other atomic value, including xs:decimal
   * and xs:integer, gives false and is not treated as an error.
   */
  @Override
  public XdmSequence call(List<XdmSequence> args, DynamicXQueryContext context)
      throws XPathException {
    // The parameter type is exactly one atomic value, so first() always returns an item.
    XdmItem item = args.get(0).first();
    if (item instanceof XS_Float) {
      return XS_Boolean.makeXS_Boolean(((XS_Float)item).isNaN());
    } else if (item instanceof XS_Double) {
      return XS_Boolean.makeXS_Boolean(((XS_Double)item).isNaN());
    } else {
      return XS_Boolean.FALSE;
    }
  }
}
