/*
 * Implements the one-argument get-unparsed-entities extension function, which returns one map for
 * each unparsed entity declared for a document. An XProcDocument wrapper and a plain ModelNode are
 * both accepted, and each supplies its own entity sequence. makeEntities converts every entity
 * through UnparsedEntity.asMap and concatenates the maps in order.
 */
package com.dalrovio.morganaxproc3.functions;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.UnparsedEntity;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.type.AtomicType;
import com.dalrovio.morganaxpath.type.ItemType;
import com.dalrovio.morganaxpath.type.MapType;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxproc3.XProcConfiguration;
import com.dalrovio.morganaxproc3.documents.XProcDocument;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

public class MOX_getUnparsedEntities extends XProcFunction {
  
  private static final javax.xml.namespace.QName THE_NAME = new javax.xml.namespace.QName("http://www.xml-project.com/morganaxproc","get-unparsed-entities");
  
  private static final SequenceType[]  THE_PARAMS = new SequenceType[]{SequenceType.DOCUMENT_ONE};
  
  /**
   * Result maps use xs:string keys.
   */
  private static ItemType KEY_TYPE = AtomicType.makeAtomicType(XS_String.class);
  
  /**
   * Declared result: zero or more maps from string keys to single string values.
   */
  private static final SequenceType THE_RESULT = SequenceType.makeSequenceType(new MapType(KEY_TYPE,SequenceType.STRING_ONE),SequenceType.OccurrenceIndicator.ZERO_OR_MORE);
  
  static final String[]  THE_LABELS = new String[1];
  static {
    // The #1 suffix matches the arity of 1 accepted by acceptsArity.
    THE_LABELS[0] = THE_NAME.toString()+"#1";
  }
    
  MOX_getUnparsedEntities(XProcConfiguration theConfiguration) {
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
    return THE_RESULT;
  }

  @Override
  public XdmSequence call(List<XdmSequence> arguments, DynamicXQueryContext theContext) throws XPathException {
    // Only the first item of the argument is looked at.
    XdmItem theItem = arguments.get(0).first();
    
    // The XProcDocument check comes first, so such an item never falls through to the ModelNode
    // branch.
    if (theItem instanceof XProcDocument)
      return makeEntities(((XProcDocument)theItem).getUnparsedEntities());
    else
      if (theItem instanceof ModelNode)
        return makeEntities(((ModelNode)theItem).getUnparsedEntities());

    // Items that are neither kind give the empty map, not the empty sequence.
    return Map.EmptyMap;
  }

  private XdmSequence makeEntities(XdmSequence theNots) {
    // A null entity sequence, or an empty one, leaves this as the empty sequence.
    XdmSequence theResult = EmptySequence.EmptySequence;
    if (theNots!=null) {
      Iterator<XdmItem> iter = theNots.iterator();
      while (iter.hasNext()) {
        UnparsedEntity not = (UnparsedEntity)iter.next();
        // Exceptions from asMap or concat are swallowed and that entity is left out; for example,
        // three entities with one failing give two maps.
        try {
          theResult = theResult.concat(not.asMap());
        } catch (Exception e) {
        }
      }
    }
    return theResult;
  }
  
  

}
