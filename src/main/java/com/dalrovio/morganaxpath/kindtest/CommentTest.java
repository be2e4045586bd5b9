/*
 * Matches only comment nodes through a shared stateless instance; toString yields the comment()
 * test syntax and dump a debug label.
 */
package com.dalrovio.morganaxpath.kindtest;

import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.type.KindTest;
import com.dalrovio.morganaxquery.XPathException;

public class CommentTest extends KindTest {
  /**
   * One instance is enough because the test holds no fields.
   */
  public static final CommentTest CommentTest = new CommentTest();

  @Override
  public boolean test(ModelNode node) throws XPathException {
    return node.getNodeKind() == ModelNode.NodeKinds.COMMENT;
  }

  @Override
  public String dump() {
    return "Comment-Test";
  }

  @Override
  public String toString() {
    return "comment()";
  }
}
