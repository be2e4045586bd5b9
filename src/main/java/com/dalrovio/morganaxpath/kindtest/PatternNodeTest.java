/*
 * Rejects attribute, document and namespace nodes and accepts every other kind, including
 * elements, text, comments and processing instructions.
 */
package com.dalrovio.morganaxpath.kindtest;

import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.type.KindTest;
import com.dalrovio.morganaxquery.XPathException;

public class PatternNodeTest extends KindTest {
  public static final PatternNodeTest NodeTest = new PatternNodeTest();

  @Override
  public boolean test(ModelNode node) throws XPathException {
    ModelNode.NodeKinds kind = node.getNodeKind();
    if(kind == ModelNode.NodeKinds.ATTRIBUTE ||
        kind == ModelNode.NodeKinds.DOCUMENT_NODE ||
        kind == ModelNode.NodeKinds.NAMESPACE)
      return false;
    // Any kind not listed above, such as SCHEMA_ATTRIBUTE, is accepted.
    return true;
  }

  @Override
  public String dump() {
    return "Pattern-Node-Test";
  }

}
