/*
 * Implements element-with-id. call takes the target node from the second argument, or from the
 * context item for arity 1, and moves to that node's document node. It turns the first argument
 * into ID tokens through FN_id.makeIDTokens and hands them to getIDs. The public getIDs starts a
 * recursive descent from each child of the document node. The private overload adds every element
 * that has an xml:id attribute whose string value is one of the tokens to one shared NodeList,
 * keeping that list in sorted order.
 */
package com.dalrovio.morganaxpath.functions.xpath;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxdm.sequences.NodeList;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.kindtest.ElementTest;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.HashSet;
import java.util.List;

import javax.xml.namespace.QName;

public class FN_element_with_id implements XPathFunction
{
  private static final QName TheName = new QName("http://www.w3.org/2005/xpath-functions", "element-with-id");

  /**
   * The first parameter holds the ID strings, and the second is a node that picks the document to
   * search.
   */
  private static final SequenceType[] TheParType = { SequenceType.STRING_ZERO_OR_MORE, SequenceType.NODE_ONE };

  private static final SequenceType TheResultType = SequenceType.makeSequenceType(ElementTest.ElementTest, SequenceType.OccurrenceIndicator.ZERO_OR_MORE);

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
    return TheResultType;
  }

  public SequenceType[] getParameterDefinitions(float version) {
    return TheParType;
  }

  public XdmSequence call(List<XdmSequence> arguments, DynamicXQueryContext context) throws XPathException {
    ModelNode arg2 = null;
    if (arguments.size() == 2) {
      // Only the first item of the second argument is used.
      arg2 = (ModelNode)arguments.get(1).first();
    } else {
      XdmItem cItem = context.getContextItem();
      if (cItem == null)
        throw new XPathException(XPathException.ExceptionCode.XPDY0002, "Missing context item for fn:element-with-id#1.");
      if (!(cItem instanceof ModelNode))
        throw new XPathException(XPathException.ExceptionCode.XPTY0004, "Context item is no node for fn:element-with-id#1");
      arg2 = (ModelNode)cItem;
    }

    // A null document node means the tree's root is not a document node, which is reported as
    // FODC0001 before any search.
    ModelNode root = arg2.getDocumentNode();
    if (root == null)
      throw new XPathException(XPathException.ExceptionCode.FODC0001, "Argument to fn:element-with-id is a node in a tree whose root is not a document node");
    // This warning is printed to standard output on every call, before the search runs.
    System.out.println("[Warning] fn:element-with-id() might not return expected results as all elements are created from InfoSet and is-id is therefore always false. See: https://www.w3.org/TR/xpath-datamodel-30/#ElementNode");
    List<String> idValues = FN_id.makeIDTokens(arguments.get(0));
    return getIDs(root, idValues);
  }

  public static XdmSequence getIDs(ModelNode root, List<String> values) throws XPathException
  {
    // A root that is not a document node gives the empty sequence rather than an error.
    if (root.getNodeKind() == ModelNode.NodeKinds.DOCUMENT_NODE) {
      NodeList res = new NodeList();

      for (ModelNode child : root.getChildren()) {
        // Each top-level child gets its own copy of the token list as a set, which makes lookups
        // by contains fast; the recursion only reads the set.
        getIDs(res, child, new HashSet<String>(values));
      }
      return XdmSequence.wrap(res);
    }

    return EmptySequence.EmptySequence;
  }

  // Collects elements whose xml:id attribute matches one of the values, descending recursively
  private static final void getIDs(NodeList resList, ModelNode arg, HashSet<String> values) throws XPathException
  {
    // Nodes that are not elements are skipped together with anything below them, so text, comment
    // and processing-instruction children end the descent.
    if (arg.getNodeKind() == ModelNode.NodeKinds.ELEMENT) {
      for (ModelNode n : arg.getAttributes())
      {
        QName name = n.getNodeName().getValue();
        // Only the local name "id" in the XML namespace matches, so a plain id attribute with no
        // namespace is ignored.
        if ((name.getLocalPart().equals("id")) && 
          ("http://www.w3.org/XML/1998/namespace".equals(name.getNamespaceURI())) && 
          (values.contains(n.getStringValue()))) {
          // insertSorted keeps the result list ordered, and the break stops one element being
          // added twice when it has several matching attributes.
          resList.insertSorted(arg);
          break;
        }

      }

      for (ModelNode child : arg.getChildren()) {
        getIDs(resList, child, values);
      }
    }
  }
}
