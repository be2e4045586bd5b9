package com.dalrovio.morganaxpath.functions.xpath40;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * Implements fn:intersperse: puts the separator sequence between adjacent items of the input.
 */
public class FN_intersperse implements XPathFunction {

  private static final QName TheName = new QName("http://www.w3.org/2005/xpath-functions", "intersperse");

  private static final SequenceType[] ParType = {SequenceType.ANY_SEQUENCE, 
      SequenceType.ANY_SEQUENCE};

  @Override
  public QName getName() {
    return TheName;
  }

  @Override
  public boolean acceptsArity(int arity, float xpathVersion) {
    return arity == 2;
  }

  /**
   * Return true if the function depends on the context item, that is, if the context item must be supplied as an
   * implicit parameter.
   */

  @Override
  public boolean dependsOnContextItem(int arity, float xpathVersion) {
    return false;
  }

  /**
   * Return the definitions (signatures) of the parameters of this function, in XPath-style syntax.
   *
   * @param xpathVersion
   */

  @Override
  public SequenceType[] getParameterDefinitions(float xpathVersion) {
    return ParType;
  }

  /**
   * Get the result type

   * @param args The argument types. Not currently used.
   * @return the return type.
   */

  @Override
  public SequenceType getResultType(List<SequenceType> args) {
    return SequenceType.ANY_SEQUENCE;
  }

  /**
   * For (a, b, c) with separator x the result is (a, x, b, x, c). A single item comes back without
   * any separator.
   */
  @Override
  public XdmSequence call(List<XdmSequence> args, DynamicXQueryContext context)
      throws XPathException {
    XdmSequence input = args.get(0);
    XdmSequence separator = args.get(1);
    // This early return is needed because input.last() below has no item to return on empty input.
    if(input.isEmpty()) {
      return EmptySequence.EmptySequence;
    }
    XdmSequence result = EmptySequence.EmptySequence;
    // Positions 1 to size-1 are each followed by the separator. The last item is appended
    // afterwards with no separator after it.
    for(int i=1; i<input.size(); i++) {
      result = result.concat(input.get(i)).concat(separator);
    }
    return result.concat(input.last());
  }
}
