/*
 * Implements the XPath document-uri function. call takes the node from the context item when there
 * are no arguments, a form accepted only from version 3.0, and otherwise from the single argument.
 * It returns the node's document base URI when the node is a document node whose URI is not blank.
 * Every other case yields the empty sequence, while a missing context item raises XPDY0002 and a
 * non-node context item raises XPTY0004.
 */
package com.dalrovio.morganaxpath.functions.xpath;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

public class FN_document_uri implements XPathFunction
{
  private static final SequenceType[] ParType = { SequenceType.NODE_ZERO_OR_ONE };
  private static final SequenceType ResultType = SequenceType.makeSequenceType(XS_AnyURI.class, SequenceType.OccurrenceIndicator.ZERO_OR_ONE);
  private static final QName name = new QName("http://www.w3.org/2005/xpath-functions", "document-uri");

  public QName getName() { return name; }

  /**
   * Arity 1 is accepted for every version, but arity 0 only when version is at least 3.0; for
   * example, version 2.0 with arity 0 gives false.
   */
  public boolean acceptsArity(int arity, float version) { return ((version >= 3.0F) && (arity == 0)) || (arity == 1); } 
  public boolean dependsOnContextItem(int arity, float version) {
    // Only the zero-argument form reads the context item, so only that form needs one to be set.
    return arity == 0;
  }
  public SequenceType[] getParameterDefinitions(float version) { return ParType; }
  public SequenceType getResultType(List<SequenceType> arguments) {
    return ResultType;
  }
  public XdmSequence call(List<XdmSequence> arguments, DynamicXQueryContext context) throws XPathException {    
    ModelNode node = null;
    if (arguments.size() == 0) {
      if (context.getContextItem() == null)
        throw new XPathException(XPathException.ExceptionCode.XPDY0002, "No context item found for document-uri().");
      if (!(context.getContextItem() instanceof ModelNode))
        throw new XPathException(XPathException.ExceptionCode.XPTY0004, "Context item must be a node for document-uri().");
      node = (ModelNode)context.getContextItem();
    } else {
      // An empty argument returns before any cast, so node is never null in the checks below.
      if (arguments.get(0).isEmpty()) {
        return EmptySequence.EmptySequence;
      }
      // Only the first item is used, and the cast assumes the declared optional-node parameter
      // type has already been enforced.
      node = (ModelNode)arguments.get(0).first();
    }

    if ((node.getNodeKind() == ModelNode.NodeKinds.DOCUMENT_NODE) && (node.getDocumentBaseURI() != null)) {
      XS_AnyURI uri = node.getDocumentBaseURI();
      // A URI made only of whitespace, such as "  ", is treated as absent and gives the empty
      // sequence.
      if ((uri == null) || (uri.getStringValue().trim().length() == 0)) {
        return EmptySequence.EmptySequence;
      }
      return uri;
    }

    return EmptySequence.EmptySequence;
  }
}
