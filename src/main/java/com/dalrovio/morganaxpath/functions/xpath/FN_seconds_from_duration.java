/*
 * Implements fn:seconds-from-duration, returning the seconds part of an xs:duration as an
 * xs:decimal. The fractional part is included, built from the microsecond count.
 */
package com.dalrovio.morganaxpath.functions.xpath;

import static com.dalrovio.morganaxpath.type.SequenceType.OccurrenceIndicator.ZERO_OR_ONE;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XS_Decimal;
import com.dalrovio.morganaxdm.XS_Duration;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.math.BigDecimal;
import java.util.List;

import javax.xml.namespace.QName;

public class FN_seconds_from_duration implements XPathFunction {

  /**
   * Applied as a modulus to the whole-second count before the minute remainder is taken.
   */
  private static final long Divisor = 311040000L;
  private static final SequenceType[] ParType = { SequenceType.makeSequenceType(XS_Duration.class, ZERO_OR_ONE) };
  private static final SequenceType ResultType = SequenceType.makeSequenceType(XS_Decimal.class, ZERO_OR_ONE);
  private static final QName name = new QName("http://www.w3.org/2005/xpath-functions", "seconds-from-duration");

  public QName getName() {
    return name;
  }

  public boolean acceptsArity(int number, float version) {
    return number == 1;
  }

  public boolean dependsOnContextItem(int number, float version) {
    return false;
  }

  public SequenceType[] getParameterDefinitions(float version) {
    return ParType;
  }

  public SequenceType getResultType(List<SequenceType> args) {
    return ResultType;
  }

  public XdmSequence call(List<XdmSequence> xargs, DynamicXQueryContext context) throws XPathException {
    
	  if (xargs.get(0).isEmpty())
      return EmptySequence.EmptySequence;
    XS_Duration duration = ((XS_Duration)xargs.get(0).first());
    // For 125 seconds and 500000 microseconds, 125 % Divisor is 125 and % 60 gives 5. Adding
    // 500000 / 1E06 = 0.5 makes total 5.5. Java's % keeps the sign of a negative seconds count.
    double total = (duration.getSeconds() % Divisor) % 60 + duration.getMicroSeconds() / 1E06;
    // BigDecimal.valueOf(double) goes through Double.toString, so 5.5 stays 5.5 and 0.1 stays 0.1
    // rather than becoming the binary expansion of the double.
    return new XS_Decimal(BigDecimal.valueOf(total));
  }

}
