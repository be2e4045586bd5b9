/*
 * Implements the empty function: call returns true when its single argument sequence has no items
 * and false otherwise, deciding through isEmpty alone. The function takes exactly one argument of
 * any sequence type, never reads the context item, and declares exactly one boolean as its result.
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

public class FN_empty
  implements XPathFunction
{
  private static final SequenceType[] ParType = { SequenceType.ANY_SEQUENCE };

  private static final SequenceType ResultType = SequenceType.BOOLEAN_ONE;

  private static final QName name = new QName("http://www.w3.org/2005/xpath-functions", "empty");

  public boolean acceptsArity(int arity, float version) {
    return arity == 1;
  }

  public boolean dependsOnContextItem(int arity, float version) {
    return false;
  }

  public QName getName() {
    return name;
  }

  public SequenceType getResultType(List<SequenceType> arguments) {
    return ResultType;
  }

  public SequenceType[] getParameterDefinitions(float version) {
    return ParType;
  }

  public XdmSequence call(List<XdmSequence> arguments, DynamicXQueryContext context) throws XPathException {
    // For example, an argument of () gives true and (1, 2) gives false.
    return XS_Boolean.makeXS_Boolean(arguments.get(0).isEmpty());
  }
}
