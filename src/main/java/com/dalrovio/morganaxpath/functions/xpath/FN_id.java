/*
 * Implements fn:id: call takes the target node from the second argument or, for arity 1, from the
 * context item, climbs to its document node, turns the first argument into ID tokens with
 * makeIDTokens, and passes root and tokens to FN_element_with_id.getIDs, whose result it returns.
 */
package com.dalrovio.morganaxpath.functions.xpath;

import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.kindtest.ElementTest;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.tools.Verifier;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * Implements fn:id. It finds the elements in the node's document that carry an ID given in the
 * first argument. As nodes come from the InfoSet, only xml:id attributes count as IDs.
 */
public class FN_id implements XPathFunction
{
  private static final QName TheName = new QName("http://www.w3.org/2005/xpath-functions", "id");

  private static final SequenceType[] TheParType = { SequenceType.STRING_ZERO_OR_MORE, SequenceType.NODE_ONE };

  private static final SequenceType TheResultType = SequenceType.makeSequenceType(ElementTest.ElementTest, SequenceType.OccurrenceIndicator.ZERO_OR_MORE);

  public boolean acceptsArity(int arity, float version)
  {
    return (arity == 1) || (arity == 2);
  }

  /**
   * Only the one-argument form reads the context item, because it has no node argument.
   */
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
    ModelNode node = null;
    // The second parameter is declared as exactly one node, so first() is taken without an empty
    // check.
    if (arguments.size() == 2) {
      node = (ModelNode)arguments.get(1).first();
    } else {
      XdmItem cItem = context.getContextItem();
      // Arity 1 needs a context item (else XPDY0002) that is a ModelNode (else XPTY0004).
      if (cItem == null)
        throw new XPathException(XPathException.ExceptionCode.XPDY0002, "Missing context item for fn:id#1.");
      if (!(cItem instanceof ModelNode))
        throw new XPathException(XPathException.ExceptionCode.XPTY0004, "Context item is no node for fn:id#1");
      node = (ModelNode)cItem;
    }

    ModelNode root = node.getDocumentNode();
    // A tree not rooted at a document node gives null here and fails with FODC0001 before any
    // tokens are built.
    if (root == null)
      throw new XPathException(XPathException.ExceptionCode.FODC0001, "Argument to fn:id is a node in a tree whose root is not a document node");
    return FN_element_with_id.getIDs(root, makeIDTokens(arguments.get(0)));
  }

  /**
   * Splits each string at whitespace, as an xs:IDREFS value, and keeps the tokens that are
   * lexically NCNames; the others are ignored.
   */
  static List<String> makeIDTokens(XdmSequence values)
  {
    List<String> tokens = new ArrayList<String>();
    for (XdmItem item : values) {
      // Runs of space, tab, newline and carriage return separate tokens, so "a  b\tc" gives a, b
      // and c; an empty first argument leaves the list empty.
      for (String token : item.getStringValue().split("[ \t\n\r]+")) {
        if (Verifier.isNCName(token))
          tokens.add(token);
      }
    }
    return tokens;
  }
}
