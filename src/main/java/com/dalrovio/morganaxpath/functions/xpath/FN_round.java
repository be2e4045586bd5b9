/*
 * Implements fn:round for numeric values by delegating to the value's own ROUND function. The
 * precision defaults to zero. The optional second argument, giving the precision, is accepted only
 * from language version 3.0.
 */
package com.dalrovio.morganaxpath.functions.xpath;

import static com.dalrovio.morganaxdm.XS_Numeric.Functions.ROUND;
import static com.dalrovio.morganaxpath.type.SequenceType.OccurrenceIndicator.ZERO_OR_ONE;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XS_Integer;
import com.dalrovio.morganaxdm.XS_Numeric;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.math.BigInteger;
import java.util.List;

import javax.xml.namespace.QName;

public class FN_round implements XPathFunction {

  private static final SequenceType ResultType = SequenceType.makeSequenceType(XS_Numeric.class, ZERO_OR_ONE);
  private static final SequenceType[] ParType = { FN_round.ResultType, SequenceType.INTEGER_ONE };
  private static final QName name = new QName("http://www.w3.org/2005/xpath-functions", "round");

  public QName getName() {
    return name;
  }

  public boolean acceptsArity(int number, float version) {
    // By operator precedence this reads (version >= 3.0 && number == 2) || number == 1, so the
    // one-argument form is allowed in every version.
    return (version >= 3.0f) && number == 2 || number == 1;
  }

  public boolean dependsOnContextItem(int number, float version) {
    return false;
  }

  public SequenceType[] getParameterDefinitions(float version) {
    return ParType;
  }

  public SequenceType getResultType(List<SequenceType> arguments) {
    return ResultType;
  }

  public XdmSequence call(List<XdmSequence> xargs, DynamicXQueryContext context) throws XPathException {

    // An empty first argument gives the empty sequence, whatever precision is passed.
    if (xargs.get(0).isEmpty())
      return EmptySequence.EmptySequence;
    XS_Numeric value = (XS_Numeric)xargs.get(0).first();
    // For the value 123.45 the string "123.45" has 6 characters, so the floor is -406. A precision
    // of -1000 becomes -406, while -2 passes through unchanged; the one-argument form keeps 0.
    int params = 0;
    // A precision further below zero than the value has digits (or than an xs:double exponent
    // reaches) rounds every finite value to zero, so it is raised to such a bound before intValue.
    if (xargs.size() == 2)
      params = ((XS_Integer)xargs.get(1).first()).getValue().max(BigInteger.valueOf(-400 - value.getStringValue().length())).intValue();

    // Rounding itself, including ties and special values, is left to the numeric type's ROUND
    // implementation.
    return value.function(ROUND, params);
  }

}
