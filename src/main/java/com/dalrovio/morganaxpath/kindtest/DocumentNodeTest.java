/*
 * Matches document nodes, and can also require that the document's single element child satisfy a
 * nested item type. test checks the node kind first and then, if a root type is set, scans the
 * children for exactly one element before delegating to that type's matches. subtypeItemtype
 * compares two such tests and delegates to SequenceType when both carry a root type.
 */
package com.dalrovio.morganaxpath.kindtest;

import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.type.ItemType;
import com.dalrovio.morganaxpath.type.KindTest;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.XPathException;

public class DocumentNodeTest extends KindTest {
  public static final DocumentNodeTest DocumentNodeTest = new DocumentNodeTest();

  /**
   * Null means any document node; otherwise this is the type the lone element child must match.
   */
  private final ItemType theRootElementTest;

  private DocumentNodeTest() { this(null); }

  public DocumentNodeTest(ItemType root) {
    theRootElementTest = root;
  }

  /**
   * When other has no root type, the result is true only if this test has none either; when only
   * other has one, the result is true.
   */
  public boolean subtypeItemtype(DocumentNodeTest other) throws XPathException {
    if(other.theRootElementTest == null) {
      return theRootElementTest == null ? true : false;
    } else if(theRootElementTest == null) {
      return true;
    }
    return SequenceType.subtypeItemtype(other.theRootElementTest, theRootElementTest);
  }

  @Override
  public boolean test(ModelNode node) throws XPathException {
    // Check if it is a document node
    if(node.getNodeKind() != ModelNode.NodeKinds.DOCUMENT_NODE)
      return false;

    // Ok, it is a document node, is it of a certain type?
    if(theRootElementTest == null)
      return true;

    // Match the root element against the type
    XdmItem rootElement = null;
    // Comments, text and other non-element children are skipped; a second element ends the test
    // with false.
    for(XdmItem child : node.getAxis(ModelNode.NodeAxis.CHILD))
      if(((ModelNode) child).getNodeKind() == ModelNode.NodeKinds.ELEMENT) {
        if(rootElement == null)
          rootElement = child;
        else
          // Only one element may exist in a document node
          return false;
      }

    return theRootElementTest.matches(rootElement);
  }

  @Override
  public String dump() {
    if(theRootElementTest != null)
      return "DOCUMENT-ROOT-TEST ";
    return "DOCUMENT-ROOT-TEST";
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();

    sb.append("document-node(");
    if(theRootElementTest != null)
      sb.append(theRootElementTest.toString());
    sb.append(")");

    return sb.toString();
  }
}
