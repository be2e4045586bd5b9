/*
 * Matches namespace nodes, either any of them or only one whose node name equals a given name
 * wrapped as an XS_QName.
 */
package com.dalrovio.morganaxpath.kindtest;

import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.type.KindTest;
import com.dalrovio.morganaxquery.XPathException;

import javax.xml.namespace.QName;

public class NamespaceTest extends KindTest {
  public static final NamespaceTest NamespaceTest = new NamespaceTest();

  private final XS_QName theName;

  private NamespaceTest() { theName = null; }

  /**
   * A null name gives the same wildcard behaviour as the shared instance.
   */
  public NamespaceTest(QName name) {
    if(name == null)
      theName = null;
    else
      theName = new XS_QName(name);
  }

  @Override
  public boolean test(ModelNode node) throws XPathException {
    if(node.getNodeKind() != ModelNode.NodeKinds.NAMESPACE)
      return false;
    if(theName == null)
      return true;
    // Compares the node's name object with the stored XS_QName through equals, rather than
    // unwrapping a QName as the other tests do.
    return node.getNodeName().equals(theName);
  }

  @Override
  public String dump() {
    if(theName == null)
      return "NamespaceTest";
    return "NamespaceTest "+theName.getClarkName();
  }

}
