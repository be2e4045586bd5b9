/*
 * Resolves namespace prefixes through a stack of scopes, each holding prefix bindings and a
 * default namespace. Lookups search from the innermost scope outward, and only prefixed names fall
 * back to an external resolver. Callers pair newLevel with clearLevel around nested declarations,
 * and copy clones every level and then adds an empty top level. Because of that, later
 * declarations made through the copy land in its own maps and leave the original unchanged.
 */
package com.dalrovio.morganaxquery.internal;

import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.configuration.NamespaceResolver;

import java.util.HashMap;
import java.util.Stack;

import javax.xml.XMLConstants;

/**
 * Class for list of namespace context
 */
public class NamespaceList implements NamespaceResolver {
  public NamespaceList()
  {
    namespaceMap=new Stack<>();
    newLevel();
  }
  private NamespaceList(NamespaceList list) {
    namespaceMap=new Stack<>();
    // The stack iterates from bottom to top, so the pushes keep the original nesting order.
    for(NamespaceContext context : list.namespaceMap)
      namespaceMap.push(context.clone());
    externalResolver=list.externalResolver;
    newLevel();
  }

  public NamespaceList copy()
  {
    return new NamespaceList(this);
  }

  public void newLevel() {
    namespaceMap.push(new NamespaceContext());
  }

  public void clearLevel() {
    namespaceMap.pop();
  }

  public void setNamespaceResolver(NamespaceResolver resolver) {
    // A null resolver is ignored, so any previously set resolver stays active.
    if(resolver!=null)
      externalResolver=resolver;
  }

  public void declareCheckedNamespace(String prefix, String namespace) throws XPathException {
    // Only the current level is checked, so a prefix bound in an outer level can still be rebound
    // here, shadowing it.
    if(namespaceMap.peek().namespaceMap.containsKey(prefix))
      throw new XPathException(XPathException.ExceptionCode.XQST0033,"Prefix '"+prefix+"' already bound");
    // Avoid Redefinition of consant prefixes
    if(prefix!=null && (prefix.equals("xml") || prefix.equals("xmlns")))
      throw new XPathException(XPathException.ExceptionCode.XQST0070,"Prefix '"+prefix+"' cannot be redeclared");

    // Avoid to bind the xml or xmlns namespace to any other prefix
    if(XMLConstants.XML_NS_URI.equals(namespace))
      throw new XPathException(XPathException.ExceptionCode.XQST0070,"Namespace '"+XMLConstants.XML_NS_URI.toString()+"' can only be bound to 'xml'");
    if(XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(namespace))
      throw new XPathException(XPathException.ExceptionCode.XQST0070,"Namespace '"+XMLConstants.XMLNS_ATTRIBUTE_NS_URI.toString()+"' cannot be bound to any prefix");

    // All ok
    declareNamespace(prefix,namespace);
  }

  public void declareNamespace(String prefix, String namespace) {
    // A prefix mapped to empty or blank text is stored as null rather than removed. The lookup's
    // containsKey still finds that entry and returns null, hiding outer bindings and the external
    // resolver.
    if(prefix!=null) {
      // Namespace declaration
      if("".equals(namespace.trim()))
        namespaceMap.peek().namespaceMap.put(prefix,null); // undeclare a namespace
      else
        namespaceMap.peek().namespaceMap.put(prefix,namespace);
    } else
      // Default Namespace defintion
      namespaceMap.peek().defaultNamespace=namespace;
  }

  @SuppressWarnings("unchecked")
  @Override
  public String getNamespaceForPrefix(String prefix) {
    // Search in declared namespaces
    Stack<NamespaceContext> map=(Stack<NamespaceContext>)namespaceMap.clone();

    if(prefix==null) {
      while (!map.isEmpty()) {
        // Levels with no default namespace are skipped. The external resolver is never asked for
        // the default namespace.
        if(map.peek().defaultNamespace!=null)
          return map.peek().defaultNamespace;
        map.pop();
      }
      return null;
    } else {
      while (!map.isEmpty()) {
        // containsKey is used instead of a null check, so an undeclared prefix ends the search.
        // For example, outer p→urn:a with inner p bound to "" returns null.
        if(map.peek().namespaceMap.containsKey(prefix))
          return map.peek().namespaceMap.get(prefix);
        map.pop();
      }
      // search in external resolver
      if(externalResolver!=null)
        return externalResolver.getNamespaceForPrefix(prefix);
      return null;
    }
  }


  private final Stack<NamespaceContext> namespaceMap;
  private NamespaceResolver externalResolver=null;

  private class NamespaceContext implements Cloneable {
    String defaultNamespace=null;

    public NamespaceContext()
    {
      this(null);
    }

    private NamespaceContext(NamespaceContext context) {
      super();
      // The map is cloned, so bindings added to the copy do not reach the source level.
      if(context!=null) {
        defaultNamespace=context.defaultNamespace;
        //noinspection unchecked
        namespaceMap=(HashMap<String,String>)context.namespaceMap.clone();
      } else {
        defaultNamespace=null;
        namespaceMap=new HashMap<>();
      }
    }

    @Override
    public NamespaceContext clone()
    {
      return new NamespaceContext(this);
    }

    final HashMap<String,String> namespaceMap;
  }
}
