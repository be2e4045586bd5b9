/*
 * Matches processing-instruction nodes, either any of them or only those whose target equals a
 * given name, and compares two such tests by target.
 */
package com.dalrovio.morganaxpath.kindtest;

import com.dalrovio.morganaxdm.SchemaTypeTools;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.type.KindTest;
import com.dalrovio.morganaxquery.XPathException;

public class PITest extends KindTest {
  public static final PITest PITest = new PITest();

  // null value is wildcard
  private final String targetName;

  public PITest() { targetName = null; }

  public PITest(String targetName) {
    // Whitespace is collapsed first, so leading or trailing whitespace in the given target does
    // not block a match.
    this.targetName = SchemaTypeTools.handleWhitespace(targetName, SchemaTypeTools.WhitespaceRestriction.COLLAPSE);
  }

  @Override
  public boolean test(ModelNode node) throws XPathException {
    if(node.getNodeKind() != ModelNode.NodeKinds.PROCESSING_INSTRUCTION)
      return false;

    // Only the local part of the node name is compared; the namespace is ignored.
    return (targetName == null) || // Wildcard PI node
        node.getNodeName().getValue().getLocalPart().equals(targetName);
  }

  public boolean test(PITest arg) {
    // True when both tests are wildcards or both name the same target; a wildcard and a named test
    // never compare equal.
    return (targetName == null && arg.targetName == null) || (targetName != null && targetName.equals(arg.targetName));
  }

  @Override
  public String dump() {
    if(targetName == null)
      return "PI-Test";
    return "PI-Test, Targetname="+targetName;
  }

  @Override
  public String toString() {
    if(targetName == null)
      return "processing-instruction()";
    return "processing-instruction("+targetName+")";
  }
}
