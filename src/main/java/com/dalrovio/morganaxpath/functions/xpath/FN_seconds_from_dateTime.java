/*
 * Implements fn:seconds-from-dateTime. It converts the xs:dateTime argument to an xs:time and
 * returns that time's seconds as an xs:decimal. An empty argument gives the empty sequence.
 */
package com.dalrovio.morganaxpath.functions.xpath;

import static com.dalrovio.morganaxpath.type.SequenceType.OccurrenceIndicator.ZERO_OR_ONE;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XS_DateTime;
import com.dalrovio.morganaxdm.XS_Decimal;
import com.dalrovio.morganaxdm.XS_Time;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

public class FN_seconds_from_dateTime implements XPathFunction {

  private static final SequenceType[] ParType = { SequenceType.makeSequenceType(XS_DateTime.class, ZERO_OR_ONE) };
  private static final SequenceType ResultType = SequenceType.makeSequenceType(XS_Decimal.class, ZERO_OR_ONE);
  private static final QName name = new QName("http://www.w3.org/2005/xpath-functions", "seconds-from-dateTime");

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

  public SequenceType getResultType(List<SequenceType> arguments) {
    return ResultType;
  }

  public XdmSequence call(List<XdmSequence> xargs, DynamicXQueryContext context) throws XPathException {
    
	  XdmSequence param = xargs.get(0);
    // The empty check runs first, so the cast to XS_DateTime only ever sees a present item.
    if (param.isEmpty())
      return EmptySequence.EmptySequence;
    XS_DateTime item = (XS_DateTime)param.first();
    // The seconds are read from the time value derived from the dateTime, not from the dateTime
    // itself. The result is wrapped as xs:decimal to match the declared result type.
    XS_Time time = item.makeToXS_Time();
    return new XS_Decimal(time.getSeconds());
  }

}
