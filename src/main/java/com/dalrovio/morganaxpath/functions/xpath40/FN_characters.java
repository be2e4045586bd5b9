/*
 * Implements the XPath characters function, splitting a string into a sequence of one-character
 * strings, one item per Unicode code point.
 */
package com.dalrovio.morganaxpath.functions.xpath40;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

public class FN_characters implements XPathFunction {

  private static final QName TheName =
        new QName("http://www.w3.org/2005/xpath-functions", "characters");

  private static final SequenceType[] ParType = {SequenceType.STRING_ZERO_OR_ONE};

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
    return SequenceType.STRING_ZERO_OR_MORE;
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
    // Both an absent argument and the empty string give the empty sequence.
    if (input.isEmpty()) {
      return EmptySequence.EmptySequence;
    }
    String inputString = input.getStringValue();
    if (inputString.isEmpty()) {
      return EmptySequence.EmptySequence;
    }
    // The result starts empty and is extended by concat, one code point per pass.
    XdmSequence result = EmptySequence.EmptySequence;
    // Walks code points through codePointAt, one item each. For example, "abc" gives ("a", "b",
    // "c").
    for (int i = 0; i < inputString.length(); i += Character.charCount(inputString.codePointAt(i))) {
      result = result.concat(new XS_String(new String(Character.toChars(inputString.codePointAt(i)))));
    }
    return result;
  }
}
