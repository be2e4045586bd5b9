/*
 * Implements the XPath all-equal function by comparing every later atomic item with the first one,
 * since last is never reassigned in the loop. It returns false on the first item that is unequal
 * to the first, or whose kind does not fit it. Equality is the eq value comparison from
 * ValueCompareInstruction, run under the chosen collation and the implicit timezone. The collation
 * comes from the optional second argument, or from the configuration default when that argument is
 * absent or empty.
 */
package com.dalrovio.morganaxpath.functions.xpath40;

import com.dalrovio.morganaxdm.XS_AnyAtomicType;
import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XS_Numeric;
import com.dalrovio.morganaxdm.XdmItemIterator;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.instructions.ValueCompareInstruction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.configuration.Collation;

import java.util.List;

import javax.xml.namespace.QName;

public class FN_all_equal implements XPathFunction {
  private static final QName TheName =
        new QName("http://www.w3.org/2005/xpath-functions", "all-equal");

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
    // An empty sequence is all-equal; this guard also makes sure the first iter.next() below has
    // an item to return.
    if (input.isEmpty()) {
      return XS_Boolean.TRUE;
    }
    String collationURI = context.getConfiguration().getDefaultCollation();
    if (arguments.size() == 2 && !arguments.get(1).isEmpty()) {
      collationURI = arguments.get(1).first().getStringValue();
    }
    Collation collation = context.getStaticContext().getCollation(collationURI);
    XdmItemIterator iter = input.iterator();
    // Every later item is compared against this first item; a one-item input never enters the loop
    // and returns true.
    XS_AnyAtomicType last = (XS_AnyAtomicType) iter.next();
    while (iter.hasNext()) {
      XS_AnyAtomicType next = (XS_AnyAtomicType) iter.next();
      // Items reach eq only when both are numeric or share one Java class, so two numeric items of
      // different types are still compared by value, while, for example, a string after an integer
      // returns false without any comparison.
      if (((last instanceof XS_Numeric) && (next instanceof XS_Numeric)) || last.getClass().equals(next.getClass())) { //both numeric or both same class
        // compareValues returns a sequence whose first item is read as the boolean outcome of eq.
        if (!((XS_Boolean) ValueCompareInstruction.compareValues(XS_AnyAtomicType.ValueComparers.EQ,
                last,
                next,
                collation,
                context.getImplicitTimezone()).first()).getBooleanValue()) {
          return XS_Boolean.FALSE;
        }
      } else {
        return XS_Boolean.FALSE;
      }
    }
    return XS_Boolean.TRUE;
  }
}
