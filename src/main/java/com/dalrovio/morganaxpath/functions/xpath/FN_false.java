/*
 * Implements the zero-argument false function, which returns the shared XS_Boolean.FALSE constant
 * without looking at its arguments or the context.
 */
package com.dalrovio.morganaxpath.functions.xpath;

import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

public class FN_false implements XPathFunction
{
  private static final SequenceType ResultType = SequenceType.BOOLEAN_ONE;

  private static final QName name = new QName("http://www.w3.org/2005/xpath-functions", "false");

  public boolean acceptsArity(int arity, float version) {
    return arity == 0;
  }
  public boolean dependsOnContextItem(int arity, float version) {
    return false;
  }

  public QName getName() { return name; }

  public SequenceType[] getParameterDefinitions(float version) {
    // Null is returned instead of a parameter array, since 0 is the only arity this function
    // accepts.
    return null;
  }
  public SequenceType getResultType(List<SequenceType> arguments) {
    return ResultType;
  }
  public XdmSequence call(List<XdmSequence> arguments, DynamicXQueryContext context) throws XPathException {
    return XS_Boolean.FALSE;
  }
}
