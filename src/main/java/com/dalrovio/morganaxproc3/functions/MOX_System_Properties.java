/*
 * Implements a zero-argument extension function in the morganaxproc namespace that returns the
 * property map held by the XProc configuration. It declares no parameters and a map result, and
 * does not depend on the context item, so every call gives the configuration's current map.
 */
package com.dalrovio.morganaxproc3.functions;

import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxproc3.XProcConfiguration;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

public class MOX_System_Properties extends XProcFunction {
  
  /**
   * Empty array: the function takes no parameters, matching acceptsArity.
   */
  private static final SequenceType[]  ParType  = new SequenceType[0];
  
  private static final javax.xml.namespace.QName THE_NAME = new javax.xml.namespace.QName("http://www.xml-project.com/morganaxproc","system-properties");
  
  static final String[]  THE_LABELS = new String[1];
  static {
    THE_LABELS[0] = THE_NAME.toString()+"#0";
  }
  
  public MOX_System_Properties(XProcConfiguration theConfiguration) {
    super(theConfiguration);
  }
  
  @Override
  public QName getName() {
    return THE_NAME;
  }
  
  @Override
  public boolean acceptsArity(int arity, float expressionVersion) {
    return arity==0;
  }
  
  @Override
  public boolean dependsOnContextItem(int arity, float expressionVersion) {
    return false;
  }
  
  @Override
  public SequenceType[] getParameterDefinitions(float expressionVersion) {
    return ParType;
  }
  
  @Override
  public SequenceType getResultType(List<SequenceType> arguments) {
    return SequenceType.ANY_MAP;
  }

  @Override
  public XdmSequence call(List<XdmSequence> arguments, DynamicXQueryContext theContext) throws XPathException {
    // Arguments and dynamic context are ignored; the configuration's map is returned as is.
    return this.getXProcConfiguration().getPropertyMap();
  }

}
