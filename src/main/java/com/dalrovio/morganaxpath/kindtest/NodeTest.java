/*
 * Accepts every node regardless of kind through a single shared instance; toString gives node()
 * and dump a debug label.
 */
package com.dalrovio.morganaxpath.kindtest;

import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.type.KindTest;
import com.dalrovio.morganaxquery.XPathException;

public class NodeTest extends KindTest {
  public static final NodeTest NodeTest = new NodeTest();

  private NodeTest() { }

  @Override
  public boolean test(ModelNode node) throws XPathException {
    // No kind check is made, so attributes and document nodes pass too.
    return true;
  }

  @Override
  public String dump() {
    return "Node-Test";
  }

  @Override
  public String toString() {
    return "node()";
  }
}
