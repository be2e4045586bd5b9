/*
 * Finds every element or attribute node typed IDREF or IDREFS that refers to one of the IDs in the
 * first argument. It first collects the candidate IDs into a set and finds the document root of
 * the node, given either as the second argument or by the context item. It then walks the whole
 * tree from that root, testing each node and its attributes. Matches are added to a NodeList as
 * they are met, so an element comes before its own attributes and both come before its children.
 * If the tree's root is not a document node, FODC0001 is raised.
 */
package com.dalrovio.morganaxpath.functions.xpath;

import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmItemIterator;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxdm.sequences.NodeList;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * Implements fn:idref: the element and attribute nodes of type IDREF or IDREFS that refer to one
 * of the given IDs.
 */
public class FN_idref implements XPathFunction
{
  private static final QName TheName = new QName("http://www.w3.org/2005/xpath-functions", "idref");

  private static final SequenceType[] TheParType = { SequenceType.STRING_ZERO_OR_MORE, SequenceType.NODE_ONE };

  /**
   * Arity 1 takes the node from the context item; arity 2 takes it from the second argument.
   */
  public boolean acceptsArity(int arity, float version)
  {
    return (arity == 1) || (arity == 2);
  }

  public boolean dependsOnContextItem(int arity, float version) { return arity == 1; }

  public QName getName()
  {
    return TheName;
  }

  public SequenceType getResultType(List<SequenceType> arguments) {
    return SequenceType.NODE_ZERO_OR_MORE;
  }

  public SequenceType[] getParameterDefinitions(float version) {
    return TheParType;
  }

  public XdmSequence call(List<XdmSequence> arguments, DynamicXQueryContext context) throws XPathException {
    ModelNode arg2 = null;
    if (arguments.size() == 2) {
      // The second argument is declared as exactly one node, so its first item is taken without an
      // empty check.
      arg2 = (ModelNode)arguments.get(1).first();
    } else {
      XdmItem cItem = context.getContextItem();
      if (cItem == null)
        throw new XPathException(XPathException.ExceptionCode.XPDY0002, "Missing context item for fn:idref#1.");
      if (!(cItem instanceof ModelNode))
        throw new XPathException(XPathException.ExceptionCode.XPTY0004, "Context item is no node for fn:idref#1");
      arg2 = (ModelNode)cItem;
    }

    ModelNode root = arg2.getDocumentNode();
    if (root == null)
      throw new XPathException(XPathException.ExceptionCode.FODC0001, "Argument to fn:idref is a node in a tree whose root is not a document node");
    // Each candidate ID is taken with surrounding whitespace removed.
    HashSet<String> ids = new HashSet<String>();
    // The set drops duplicate IDs. An empty first argument leaves it empty, so nothing can match
    // and the result is empty.
    XdmItemIterator it = arguments.get(0).iterator();
    while (it.hasNext())
      ids.add(it.next().getStringValue().trim());
    NodeList res = new NodeList();
    getIdrefs(res, root, ids);
    return XdmSequence.wrap(res);
  }

  // Collects, in document order, the nodes typed IDREF(S) whose tokens hold one of the ids
  private static final void getIdrefs(NodeList resList, ModelNode arg, HashSet<String> ids) throws XPathException
  {
    // The node is tested before its attributes and children, which gives the pre-order walk
    // described above. The recursion goes as deep as the tree.
    if (arg.isIdrefs() && refersTo(arg, ids))
      resList.add(arg);
    for (ModelNode att : arg.getAttributes()) {
      if (att.isIdrefs() && refersTo(att, ids))
        resList.add(att);
    }
    for (ModelNode child : arg.getChildren()) {
      getIdrefs(resList, child, ids);
    }
  }

  private static final boolean refersTo(ModelNode node, HashSet<String> ids)
  {
    String value = node.getStringValue().trim();
    // Without the isEmpty check, an empty value would split into one empty token and match an
    // empty-string ID. Trimming first means split gives no leading empty token. For example, " a
    // b " with ids {b} becomes "a b", splits into "a" and "b", and matches.
    return !value.isEmpty() && Arrays.stream(value.split("\\s+")).anyMatch(ids::contains);
  }
}
