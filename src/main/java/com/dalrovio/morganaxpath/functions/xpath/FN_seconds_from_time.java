/*
 * Implements fn:seconds-from-time, returning the seconds of an xs:time argument as an xs:decimal.
 * An empty argument gives the empty sequence.
 */
package com.dalrovio.morganaxpath.functions.xpath;

import static com.dalrovio.morganaxpath.type.SequenceType.OccurrenceIndicator.ZERO_OR_ONE;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XS_Decimal;
import com.dalrovio.morganaxdm.XS_Time;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

public class FN_seconds_from_time implements XPathFunction {

  private static final SequenceType[] ParType = { SequenceType.makeSequenceType(XS_Time.class, ZERO_OR_ONE) };
  private static final SequenceType ResultType = SequenceType.makeSequenceType(XS_Decimal.class, ZERO_OR_ONE);
  private static final QName name = new QName("http://www.w3.org/2005/xpath-functions", "seconds-from-time");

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
    // The empty check comes first, so the cast to XS_Time only runs on a present item.
    if (param.isEmpty())
      return EmptySequence.EmptySequence;
    XS_Time item = (XS_Time)param.first();
    // The seconds are read directly from the time value. Unlike seconds-from-dateTime, no
    // conversion step comes before the read.
    return new XS_Decimal(item.getSeconds());
  }

}
