package com.dalrovio.morganaxpath.functions.xpath40;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XS_Integer;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * Implements fn:items-at: returns the input items at the given 1-based positions, in the order the
 * positions are listed.
 */
public class FN_items_at implements XPathFunction {

  private static final QName TheName = new QName("http://www.w3.org/2005/xpath-functions", "items-at");

  private static final SequenceType[] ParType =
      {SequenceType.ANY_SEQUENCE, SequenceType.INTEGER_ZERO_OR_MORE};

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
   *
   * @param args The argument types. Not currently used.
   * @return the return type.
   */
  @Override
  public SequenceType getResultType(List<SequenceType> args) {
    return SequenceType.ANY_SEQUENCE;
  }

  /**
   * Positions outside 1..size are skipped and raise no error. Repeated positions repeat the item.
   * For (a, b, c) with positions (3, 0, 1, 1) the result is (c, a, a).
   */
  @Override
  public XdmSequence call(List<XdmSequence> args, DynamicXQueryContext context) throws XPathException {
    XdmSequence input = args.get(0);
    XdmSequence positions = args.get(1);
    // The size is read once, before the loop, and is used for the range check on each position.
    long size = input.size();
    if(input.isEmpty() || positions.isEmpty()) {
      return EmptySequence.EmptySequence;
    }
    XdmSequence result = EmptySequence.EmptySequence;
    for(int i=1; i<=positions.size(); i++) {
      // The position is converted to a long. The check below guards input.get against positions
      // out of range.
      long position = ((XS_Integer)positions.get(i)).getValue().longValue();
      if(position>0 && position<=size) {
        result = result.concat(input.get(position));
      }
    }
    return result;
  }
}
