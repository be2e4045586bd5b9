/*
 * Implements fn:reverse, returning the items of its single argument sequence in the opposite
 * order. The static reverse method does the work and needs no dynamic context.
 */
package com.dalrovio.morganaxpath.functions.xpath;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxdm.sequences.ItemList;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

public class FN_reverse implements XPathFunction {

  private static final SequenceType[] ParType = { SequenceType.ANY_SEQUENCE };
  private static final QName name = new QName("http://www.w3.org/2005/xpath-functions", "reverse");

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
    return SequenceType.ANY_SEQUENCE;
  }

  public XdmSequence call(List<XdmSequence> xargs, DynamicXQueryContext context) throws XPathException {
    return reverse(xargs.get(0));
  }

  public static XdmSequence reverse(XdmSequence seq) throws XPathException {
    // An empty input returns the shared empty sequence without allocating a list.
    if (seq.isEmpty())
      return EmptySequence.EmptySequence;
    ItemList tmp = new ItemList();
    // Each item is inserted at the front, so (1, 2, 3) builds [1], then [2, 1], then [3, 2, 1].
    for (Iterator<XdmItem> iter = seq.iterator(); iter.hasNext();)   
      tmp.add(0, iter.next());
    return XdmSequence.wrap(tmp);
  }

}
