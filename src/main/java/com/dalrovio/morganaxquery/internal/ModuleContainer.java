package com.dalrovio.morganaxquery.internal;

import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.functions.XQueryFunctionLibrary;
import com.dalrovio.morganaxquery.StaticXQueryContext;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.XQueryModule;

import java.net.URI;
import java.util.HashSet;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * Internal class to hold data of a module bound to a namespace
 */
public class ModuleContainer
{
  /**
   * Create new Container
   * @param namespace target namespace
   * @param source location where module is defined
   */
  public ModuleContainer(String namespace,URI source)
  {
    theTargetNamespace=namespace;
    containedSources.add(source);
    // A container built from a source starts in compiling state until add() supplies its contents.
    isCompiling=true;
  }

  /**
   * Constructor to store main module in import statements
   * @param module module to store
   */
  public ModuleContainer(XQueryModule module)
  {
    // A main module container records no source locations and is never in compiling state.
    theTargetNamespace=module.getModuleNamespace();
    theFunctions=module.getFunctionLibrary();
    theVariables=module.getVariableDeclarations();
  }

  /**
   * Crate new container
   * for a module holding the given data
   * @param namespace target namespace
   * @param source location where module is defined
   * @param functions functions of the module
   * @param variables variables of the module
   */
  public ModuleContainer(String namespace,URI source,XQueryFunctionLibrary functions,List<VariableDeclaration> variables,StaticXQueryContext context)
  {
    theTargetNamespace=namespace;
    theFunctions=functions;
    theVariables=variables;
    isCompiling=false;
    containedSources.add(source);
  }

  public boolean containsSource(URI loc)
  {
    return containedSources.contains(loc);
  }

  /**
   * The first contribution is adopted by reference, and later ones are merged into it. A later
   * addAll therefore also changes the variable list held by the first merged container.
   */
  public void add(ModuleContainer container,URI location) throws XPathException {
    containedSources.add(location);
    // When functions and/or variables are registered merge or set as active library
    if(theFunctions==null)
      theFunctions=container.theFunctions;
    else
      theFunctions.add(container.theFunctions);
    if(theVariables==null)
      theVariables=container.theVariables;
    else
      theVariables.addAll(container.theVariables);
    // Any merge ends the compiling state.
    isCompiling=false;
  }

  public boolean isCompiling() {
    return isCompiling;
  }

  public String getTargetNamespace() {
    return theTargetNamespace;
  }

  /**
   * get a function from this module
   * its only possible for functions within targetnamespace
   * @param name function name
   * @param arity arguments size
   * @return function objeft
   */
  public XPathFunction getFunction(QName name,int arity)
  {
    // Lookups outside the target namespace, or before any functions are set, return null. The key
    // includes arity, so one name with different arities gives distinct functions.
    if(!theTargetNamespace.equals(name.getNamespaceURI()) || theFunctions==null)
      return null;
    return theFunctions.getFunction(XQueryFunctionLibrary.makeKey(name,arity));
  }

  /**
   * get a variable from this module
   * its only possible for variables within targetnamespace
   * @param name variable name
   * @return variable objeft
   */
  public VariableDeclaration getVariableDeclaration(QName name)
  {
    if(!theTargetNamespace.equals(name.getNamespaceURI()) || theVariables==null)
      return null;
    // Linear scan where the first declaration with the name wins, even if merging added
    // duplicates.
    for(VariableDeclaration var:theVariables)
    {
      if(var.getName().equals(name))
        return var;
    }
    return null;
  }

  /**
   * Get list of all variabes
   * @return list of alll variables
   */
  public List<VariableDeclaration> getVariableDeclarations()
  {
    // Returns the live list, or null when no variables were set.
    return theVariables;
  }

  private final String theTargetNamespace;
  private XQueryFunctionLibrary theFunctions=null;
  private List<VariableDeclaration> theVariables=null;
  private boolean isCompiling =false;
  private final HashSet<URI> containedSources =new HashSet<>();
}
