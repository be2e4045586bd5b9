/*
 * Implements the expanded-QName function, rendering a QName as a string in Q{uri}local form, or
 * returning the empty sequence for an empty argument.
 */
package com.dalrovio.morganaxpath.functions.xpath40;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

public class FN_expanded_QName implements XPathFunction {

  private static final QName TheName =
        new QName("http://www.w3.org/2005/xpath-functions", "expanded-QName");

  private static final SequenceType[] ParType = {SequenceType.QNAME_ZERO_OR_ONE};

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
    return SequenceType.STRING_ZERO_OR_ONE;
  }

  @Override
  public boolean dependsOnContextItem(int arity, float languageVersion) {
    return false;
  }

  @Override
  public boolean acceptsArity(int arity, float languageVersion) {
    return arity == 1;
  }

  @Override
  public XdmSequence call(List<XdmSequence> arguments, DynamicXQueryContext context) throws XPathException {
    XdmSequence input = arguments.get(0);
    if (input.isEmpty()) {
      return EmptySequence.EmptySequence;
    }
    // Only the namespace URI and local part are read, so any prefix on the QName is dropped.
    QName qn = ((XS_QName) input.first()).getValue();
    // For namespace urn:a and local part item, the result is Q{urn:a}item; a QName with no
    // namespace has an empty URI and gives Q{}item.
    String expanded = "Q{" + qn.getNamespaceURI() + "}" + qn.getLocalPart();
    return new XS_String(expanded);
  }
}
