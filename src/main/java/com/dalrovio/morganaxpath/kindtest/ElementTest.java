/*
 * Matches element nodes against an optional name, an optional schema type and a nilled flag, and
 * decides whether one element test is a subtype of another. test checks the kind, the name, the
 * type and then the nilled state, and returns false at the first failure. The nilled check runs
 * only when a type is given and nilled elements are not allowed. subtypeItemType tries its rules
 * in order and turns an XPathException from the derivation check into false.
 */
package com.dalrovio.morganaxpath.kindtest;

import com.dalrovio.morganaxdm.SchemaTypeTools;
import com.dalrovio.morganaxdm.XS_AnyType;
import com.dalrovio.morganaxpath.functions.xpath.FN_nilled;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.type.KindTest;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.internal.StaticDefinitions;

import javax.xml.namespace.QName;

public class ElementTest extends KindTest {
  public static final ElementTest ElementTest = new ElementTest();

  private final QName theElementName;
  private final Class<? extends XS_AnyType> theType;
  /**
   * Set from the constructor's allowNilled argument; when true, nilled elements pass test and the
   * nilled check is skipped.
   */
  private final boolean ignoreNilled;

  /**
   * Backs the shared wildcard instance: any name, any type, nilled allowed.
   */
  private ElementTest() { this(null, null, true); }

  public ElementTest(QName name) {
    this(name, null, true);
  }

  public ElementTest(QName name, Class<? extends XS_AnyType> t, boolean allowNilled) {
    theElementName = name;
    theType = t;
    ignoreNilled = allowNilled;
  }

  public boolean isWildCard() { return theElementName == null; }

  @Override
  public boolean test(ModelNode node) throws XPathException {
    // Schema elements count as elements here, so both node kinds pass this first check.
    if(node.getNodeKind() != ModelNode.NodeKinds.ELEMENT &&
        node.getNodeKind() != ModelNode.NodeKinds.SCHEMA_ELEMENT)
      return false;
    if(theElementName != null && !theElementName.equals(node.getNodeName().getValue()))
      return false;
    if(theType == null)
      return true;
    if(!SchemaTypeTools.isDerivedFrom(theType, StaticDefinitions.atomicClassForQName(node.getTypeName().getValue())))
      return false;
    // Reached only when the node's type matched; with nilled allowed nothing more is checked,
    // otherwise a nilled element fails.
    if(ignoreNilled)
      return true;
    return !FN_nilled.isNilled(node);
  }

  @Override
  public String dump() {
    if(theElementName == null)
      return "Element test";
    return "Element test, Name = "+theElementName;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("element(");
    if(theElementName != null)
      sb.append(theElementName.toString());
    else {
      sb.append("*");
    }
    if(theType != null) {
      sb.append(","+theType.getSimpleName());
    }
    sb.append(")");

    return sb.toString();
  }

  /**
   * The rules follow those for attribute tests but also weigh the nilled flag: each typed rule
   * needs either both tests to disallow nilled or the supertype to allow it, and no rule accepts a
   * wildcard subtype against a named supertype. In the name-only rule, && binds tighter than ||,
   * so a supertype type of XS_AnyType counts as untyped only when that supertype allows nilled.
   */
  public static boolean subtypeItemType(ElementTest subtype, ElementTest supertype) {
    // element(*)
    if(supertype.isWildCard() && supertype.theType == null)
      return true;

    // element(foo, T) <: element(foo)
    if(supertype.theElementName != null && subtype.theElementName != null &&
        subtype.theElementName.equals(supertype.theElementName) &&
        (supertype.theType == null || supertype.theType == XS_AnyType.class && supertype.ignoreNilled))
      return true;

    // element(foo, T1) <: element(foo, T2)
    if(supertype.theElementName != null && subtype.theElementName != null &&
        subtype.theElementName.equals(supertype.theElementName) &&
        subtype.theType != null && supertype.theType != null && !supertype.ignoreNilled && !subtype.ignoreNilled) {
      // Both tests disallow nilled, so only the type derivation decides.
      try {
        return SchemaTypeTools.isDerivedFrom(supertype.theType, subtype.theType);
      } catch(XPathException e) {
        return false;
      }
    }

    // element(foo, T1) <: element(foo)
    if(supertype.theElementName != null && subtype.theElementName != null &&
        subtype.theElementName.equals(supertype.theElementName) &&
        subtype.theType != null && supertype.theType != null && supertype.ignoreNilled) {
      // The supertype allows nilled, so the subtype's nilled setting does not matter here.
      try {
        return SchemaTypeTools.isDerivedFrom(supertype.theType, subtype.theType);
      } catch(XPathException e) {
        return false;
      }
    }
    // element(*, T1) <: element(*, T2)
    if(supertype.theElementName == null && supertype.theType != null && !supertype.ignoreNilled && subtype.theType != null && !subtype.ignoreNilled) {
      try {
        return SchemaTypeTools.isDerivedFrom(supertype.theType, subtype.theType);
      } catch(XPathException e) {
        return false;
      }
    }
    // A wildcard supertype that allows nilled accepts any typed subtype whatever its nilled
    // setting, subject to the derivation check.
    if(supertype.theElementName == null && supertype.theType != null && supertype.ignoreNilled && subtype.theType != null) {
      try {
        return SchemaTypeTools.isDerivedFrom(supertype.theType, subtype.theType);
      } catch(XPathException e) {
        return false;
      }
    }
    // Example: a supertype named foo with type T that disallows nilled, checked against a subtype
    // named foo with type T that allows nilled, fails every rule above and ends here with false.
    return false;
  }
}
