/*
 * Implements floor for numeric values. An empty argument gives the empty sequence; otherwise the
 * first item is cast to XS_Numeric, and its own function method computes the result when given
 * FLOOR. The declared result type reuses the parameter type, an optional numeric value.
 */
package com.dalrovio.morganaxpath.functions.xpath;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XS_Numeric;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

public class FN_floor implements XPathFunction
{
  private static final SequenceType PType = SequenceType.makeSequenceType(XS_Numeric.class, SequenceType.OccurrenceIndicator.ZERO_OR_ONE);

  private static final SequenceType[] ParType = { PType };

  private static final QName name = new QName("http://www.w3.org/2005/xpath-functions", "floor");

  public boolean acceptsArity(int arity, float version) {
    return arity == 1;
  }
  public boolean dependsOnContextItem(int arity, float version) {
    return false;
  }

  public QName getName() { return name; }

  public SequenceType[] getParameterDefinitions(float version) {
    return ParType;
  }
  public SequenceType getResultType(List<SequenceType> arguments) {
    // The result type is the same as the parameter type, so an empty input and an empty output are
    // both allowed.
    return PType;
  }
  public XdmSequence call(List<XdmSequence> arguments, DynamicXQueryContext context) throws XPathException {
    if (arguments.get(0).isEmpty()) {
      return EmptySequence.EmptySequence;
    }

    // The cast relies on the declared numeric parameter type, and how the value is rounded is left
    // to the XS_Numeric implementation of the item.
    return ((XS_Numeric)arguments.get(0).first()).function(XS_Numeric.Functions.FLOOR, 0);
  }
}
