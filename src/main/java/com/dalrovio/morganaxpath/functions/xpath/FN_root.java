/*
 * Implements fn:root, returning the topmost ancestor of a node: the argument node, or the context
 * item when called with no arguments. It first asks the node for its document node. When there is
 * none, it climbs the parent axis until no parent remains, so a detached subtree yields its
 * highest node.
 */
package com.dalrovio.morganaxpath.functions.xpath;

import static com.dalrovio.morganaxpath.nodes.ModelNode.NodeAxis.PARENT;
import static com.dalrovio.morganaxquery.XPathException.ExceptionCode.XPDY0002;
import static com.dalrovio.morganaxquery.XPathException.ExceptionCode.XPTY0004;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

public class FN_root implements XPathFunction {

  private static final SequenceType[] ParType = { SequenceType.NODE_ZERO_OR_ONE };
  private static final QName name = new QName("http://www.w3.org/2005/xpath-functions", "root");

  public QName getName() {
    return name;
  }

  public boolean acceptsArity(int number, float version) {
    return number == 0 || number == 1;
  }

  public SequenceType[] getParameterDefinitions(float version) {
    return ParType;
  }

  public boolean dependsOnContextItem(int number, float version) {
    // Only the zero-argument form reads the context item, so only that arity reports a dependency
    // on it.
    return number == 0;
  }

  public SequenceType getResultType(List<SequenceType> arguments) {
    return SequenceType.NODE_ZERO_OR_ONE;
  }

  public XdmSequence call(List<XdmSequence> xargs, DynamicXQueryContext context) throws XPathException {

    ModelNode node = null;

    if (xargs.size() == 0) {

      XdmItem item = context.getContextItem();
      // With no argument, a missing context item raises XPDY0002 and a non-node item raises
      // XPTY0004, checked in that order.
      if (item == null)
        throw new XPathException(XPDY0002, "No context item found for function fn:root");
      if (!(item instanceof ModelNode))
        throw new XPathException(XPTY0004, "Context item for function fn:root is not a node, its " + item.getClass().getSimpleName());
      node = (ModelNode)item;

    } else {

      // An empty argument gives the empty sequence. A non-empty one is cast to ModelNode, which
      // depends on the node parameter type.
      if (xargs.get(0).isEmpty())
        return EmptySequence.EmptySequence;

      node = (ModelNode)xargs.get(0).first();
    }

    ModelNode rt = node.getDocumentNode();
    if (rt == null) {
      // no document node: walk up the parent axis to the topmost node
      XdmSequence it = node.getAxis(PARENT);
      // Each step replaces node with its parent, so the loop ends holding the node whose parent
      // axis is empty. A node that has no parent is returned as it is.
      while (!it.isEmpty()) {
        node = (ModelNode)it.first();
        it = node.getAxis(PARENT);
      }
      rt = node;
    }

    // The node itself is returned as the one-item result sequence.
    return rt;
  }
}
