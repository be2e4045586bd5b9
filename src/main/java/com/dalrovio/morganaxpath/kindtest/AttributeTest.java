/*
 * Matches attribute nodes against an optional name and an optional schema type, and decides
 * whether one attribute test is a subtype of another. A null name acts as a wildcard and a null
 * type means no type constraint. test checks the node kind, then the name, then the type, and
 * returns false at the first failure. The type check and every typed subtype rule go through
 * SchemaTypeTools.isDerivedFrom with the declared or supertype's type as the first argument.
 */
package com.dalrovio.morganaxpath.kindtest;

import com.dalrovio.morganaxdm.SchemaTypeTools;
import com.dalrovio.morganaxdm.XS_AnyType;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.type.KindTest;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.internal.StaticDefinitions;

import javax.xml.namespace.QName;

public class AttributeTest extends KindTest {
  /**
   * Shared instance with null name and null type, so it matches any attribute node and prints as
   * attribute(*).
   */
  public static final AttributeTest AttributeTest = new AttributeTest();

  private final QName theAttributeName;
  private final Class<? extends XS_AnyType> theType;

  private AttributeTest() { this(null, null); }

  public AttributeTest(QName theAttributeName) {
    this.theAttributeName = theAttributeName;
    this.theType = null;
  }

  public AttributeTest(QName theAttributeName, Class<? extends XS_AnyType> theType) {
    this.theAttributeName = theAttributeName;
    this.theType = theType;
  }

  public boolean isWildcard() { return theAttributeName == null; }

  @Override
  public boolean test(ModelNode node) throws XPathException {
    // Schema attributes count as attributes here, so both node kinds pass this first check.
    if(node.getNodeKind() != ModelNode.NodeKinds.ATTRIBUTE &&
        node.getNodeKind() != ModelNode.NodeKinds.SCHEMA_ATTRIBUTE)
      return false;
    // QName equality compares namespace URI and local part, so prefixes do not affect the match.
    if(theAttributeName != null && !theAttributeName.equals(node.getNodeName().getValue()))
        return false;
    if(theType == null)
      return true;
    // Maps the node's type name to its type class; an XPathException from the lookup or the
    // derivation check reaches the caller.
    return SchemaTypeTools.isDerivedFrom(theType, StaticDefinitions.atomicClassForQName(node.getTypeName().getValue()));
  }

  @Override
  public String dump() {
    String result = "Attribute-Test";
    if(theAttributeName != null)
      result += " Name="+theAttributeName.toString();
    return result;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("attribute(");
    if(theAttributeName != null)
      sb.append(theAttributeName.toString());
    else {
      sb.append("*");
    }
    if(theType != null) {
      // Only the simple class name is printed, so a test named foo with a type class named X reads
      // attribute(foo,X) with QName's own string form for foo.
      sb.append(","+theType.getSimpleName());
    }
    sb.append(")");

    return sb.toString();
  }

  /**
   * Tries four rules in order and returns true on the first that applies. A wildcard subtype never
   * satisfies a named supertype, and an XPathException from the derivation check counts as not a
   * subtype.
   */
  public static boolean subtypeItemType(AttributeTest subtype, AttributeTest supertype) {
    // attribute(*)
    if(supertype.isWildcard() && supertype.theType == null)
      return true;

    // attribute(foo, T) <: attribute(foo)
    if(supertype.theAttributeName != null && subtype.theAttributeName != null &&
        subtype.theAttributeName.equals(supertype.theAttributeName) &&
        (supertype.theType == null || supertype.theType == XS_AnyType.class))
      return true;

    // attribute(foo, T1) <: attribute(foo, T2)
    if(supertype.theAttributeName != null && subtype.theAttributeName != null &&
        subtype.theAttributeName.equals(supertype.theAttributeName) &&
        subtype.theType != null && supertype.theType != null) {
      // Both names match and both types are present, so the derivation check between the two type
      // classes alone decides.
      try {
        return SchemaTypeTools.isDerivedFrom(supertype.theType, subtype.theType);
      } catch(XPathException e) {
        return false;
      }
    }

    // attribute(*, T1) <: attribute(*, T2)
    if(supertype.isWildcard() && supertype.theType != null && subtype.theType != null) {
      try {
        return SchemaTypeTools.isDerivedFrom(supertype.theType, subtype.theType);
      } catch(XPathException e) {
        return false;
      }
    }
    // Reached, for example, when a named supertype has a type other than XS_AnyType but the
    // subtype has none, or when the names differ.
    return false;
  }
}
