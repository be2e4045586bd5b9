/*
 * Implements p:document-properties, which returns the property map of one item. XProcDocument and
 * XdmItemWithProperties items supply their stored maps. A bare ModelNode gets a map built by
 * makeProperties, which P_DocumentProperty also calls. Any other item yields the empty map.
 */
package com.dalrovio.morganaxproc3.functions;

import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmItemIterator;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxproc3.XProcCompiler;
import com.dalrovio.morganaxproc3.XProcConfiguration;
import com.dalrovio.morganaxproc3.documents.XProcDocument;
import com.dalrovio.morganaxproc3.documents.XdmItemWithProperties;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

public class P_DocumentProperties extends XProcFunction {
  
  private static final javax.xml.namespace.QName THE_NAME = new javax.xml.namespace.QName("http://www.w3.org/ns/xproc","document-properties");
  
  static final String[]  THE_LABELS = new String[1];
  static {
    THE_LABELS[0] = THE_NAME.toString()+"#1";
  }
  
  /**
   * One parameter of exactly one item, of any type.
   */
  private static final SequenceType[]  THE_PARAMS  = new SequenceType[]{SequenceType.ITEM_ONE};
  
  public P_DocumentProperties(XProcConfiguration theConfiguration) {
    super(theConfiguration);
  }
  
  @Override
  public QName getName() {
    return THE_NAME;
  }
  
  @Override
  public boolean acceptsArity(int arity, float expressionVersion) {
    return arity==1;
  }
  
  @Override
  public boolean dependsOnContextItem(int arity, float expressionVersion) {
    return false;
  }
  
  @Override
  public SequenceType[] getParameterDefinitions(float expressionVersion) {
    return THE_PARAMS;
  }
  
  @Override
  public SequenceType getResultType(List<SequenceType> arguments) {
    return SequenceType.ANY_MAP;
  }

  @Override
  public XdmSequence call(List<XdmSequence> arguments, DynamicXQueryContext theContext) throws XPathException {
    XdmItem theItem = arguments.get(0).first();
    
    // Checked in order from the wrapper types to ModelNode; the first match wins.
    if (theItem instanceof XProcDocument)
      return ((XProcDocument)theItem).getProperties(); else
      if (theItem instanceof XdmItemWithProperties)
        return ((XdmItemWithProperties)theItem).getProperties(); else
        if (theItem instanceof ModelNode)
          return makeProperties((ModelNode)theItem);
    
    return  Map.EmptyMap;
  }
  
  /**
   * Only document nodes get entries; any other node kind returns the empty map. For a document
   * node it adds the base URI, when present, as an ASCII-encoded string, and a content type chosen
   * from the node's children.
   */
  static Map makeProperties(ModelNode theNode) throws XPathException {
    Map result = Map.EmptyMap;
    if (theNode.getNodeKind()==ModelNode.NodeKinds.DOCUMENT_NODE) {
      if (theNode.getDocumentBaseURI()!=null)
        result = (Map)result.put(XProcCompiler.BaseURIKey, new XS_String(theNode.getDocumentBaseURI().getAsURI().toASCIIString()));
      XdmItemIterator iter = theNode.getAxis(ModelNode.NodeAxis.CHILD).iterator();
      // A document whose only child is a text node counts as text/plain
      boolean textOnly = false;
      // Examples: exactly one text child gives text/plain; a single element child, a text node
      // followed by a comment, or no children at all gives application/xml.
      if (iter.hasNext())
      {
        XdmItem value = iter.next();
        // The second hasNext confirms that the first child is also the last one.
        if (!iter.hasNext() && value instanceof ModelNode)
          textOnly = ((ModelNode)value).getNodeKind() == ModelNode.NodeKinds.TEXT;
      }
      if (textOnly)
        result = (Map)result.put(XProcCompiler.ContentTypeKey, new XS_String("text/plain")); else 
        result = (Map)result.put(XProcCompiler.ContentTypeKey, new XS_String("application/xml"));
    }
    
    return result;
  }

}
