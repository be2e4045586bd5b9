/*
 * Implements p:document-property with two arguments, an item and a key. It gets the item's
 * property map the same way as p:document-properties, turns the key into an XS_QName and returns
 * that key's value from the map. The key check runs after the map is built, so an unusable key
 * still costs the map lookup work.
 */
package com.dalrovio.morganaxproc3.functions;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxproc3.XProcConfiguration;
import com.dalrovio.morganaxproc3.documents.XProcDocument;
import com.dalrovio.morganaxproc3.documents.XdmItemWithProperties;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

public class P_DocumentProperty extends XProcFunction {
  
  private static final javax.xml.namespace.QName THE_NAME = new javax.xml.namespace.QName("http://www.w3.org/ns/xproc","document-property");
  
  static final String[]  THE_LABELS = new String[1];
  static {
    THE_LABELS[0] = THE_NAME.toString()+"#2";
  }
  
  private static final SequenceType[]  THE_PARAMS  = new SequenceType[]{SequenceType.ITEM_ONE,SequenceType.ITEM_ONE};
  
  public P_DocumentProperty(XProcConfiguration theConfiguration) {
    super(theConfiguration);
  }
  
  @Override
  public QName getName() {
    return THE_NAME;
  }
  
  @Override
  public boolean acceptsArity(int arity, float expressionVersion) {
    return arity==2;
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
    return SequenceType.ANY_SEQUENCE;
  }

  @Override
  public XdmSequence call(List<XdmSequence> arguments, DynamicXQueryContext theContext) throws XPathException {
    XdmItem theItem = arguments.get(0).first();
    
    // Starts as the empty map, so an item of any other kind still leads to a lookup against an
    // empty map.
    Map theMap = Map.EmptyMap;
    
    if (theItem instanceof XProcDocument)
      theMap = ((XProcDocument)theItem).getProperties(); else
      if (theItem instanceof XdmItemWithProperties)
        theMap = ((XdmItemWithProperties)theItem).getProperties(); else
        if (theItem instanceof ModelNode)
          theMap = P_DocumentProperties.makeProperties((ModelNode)theItem);

    // Only the first item of the key argument is used.
    theItem = arguments.get(1).first();
    
    XS_QName key = null;
    // QName keys are used directly and strings are converted with the static context. Any other
    // key type returns the empty sequence without reading the map.
    if (theItem instanceof XS_QName)
      key = (XS_QName)theItem; else
      if (theItem instanceof XS_String) {
        key = XS_QName.makeQName(theItem.getStringValue(), theContext.getStaticContext(), false);
        // A string that makeQName cannot turn into a QName yields null and is reported as XD0061
        // in the XProc error namespace.
        if (key==null)
          throw new XPathException(new XS_QName(new javax.xml.namespace.QName("http://www.w3.org/ns/xproc-error","XD0061")),"Key '"+theItem.getStringValue()+"' cannot be made into a QName.",null);
      } else return EmptySequence.EmptySequence;
    
    // The map's value for the key is returned as is, with no fallback added here.
    return theMap.get(key);
  }
  
}
