package com.dalrovio.morganaxquery;

import com.dalrovio.morganaxdm.XS_AnyType;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxquery.configuration.Collation;
import com.dalrovio.morganaxquery.configuration.XQueryConfiguration;
import com.dalrovio.morganaxquery.internal.NamespaceList;
import com.dalrovio.morganaxquery.internal.StaticDefinitions;
import com.dalrovio.morganaxquery.internal.VariableDeclaration;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * The static context of one compilation: statically known namespaces, base URI, default
 * namespaces, collations and functions, plus the dependency marks the compiler sets while it
 * compiles (focus, context item, variables).
 */
public class StaticXQueryContext {

	public enum OrderingModes {
		ORDERED, UNORDERED
	}

	/**
	 * Construction mode of element constructors: with STRIP constructed elements are typed as
	 * xs:untyped.
	 */
	public enum Modes {
		PRESERVE, STRIP
	}

	private final XQueryConfiguration theConfiguration;
	private final NamespaceList theNamespaces = new NamespaceList();
	private final List<XQueryModule> theModules = new ArrayList<XQueryModule>();
	private final List<VariableDeclaration> theInscopeVariables = new ArrayList<VariableDeclaration>();
	/**
	 * Names of the variables the compiled expression refers to.
	 */
	private final HashSet<QName> theUsedVariables = new HashSet<QName>();

	private XS_AnyURI theBaseURI = null;
	private String theDefaultElementNamespace = null;
	private String theDefaultFunctionNamespace = StaticDefinitions.XPathFunctionsNamespace;
	private OrderingModes theOrderingMode = OrderingModes.ORDERED;
	private Modes theConstructionMode = Modes.PRESERVE;
	private boolean preserveNamespaceInCopy = true;
	private boolean inheritNamespaceInCopy = true;

	/**
	 * Set by markFocusDependency(true) and reset by clearFocusWatcher: the compiler watches with it
	 * whether a (sub)expression uses the focus.
	 */
	private boolean dependsOnFocus = false;
	/**
	 * Set once the expression uses the context item outside of any predicate.
	 */
	private boolean dependsOnContextItem = false;

	public StaticXQueryContext(XQueryConfiguration theConfiguration, CompilerCommons.CompilerMode theMode) {
		this(theConfiguration, theMode, true);
	}

	/**
	 * @param predeclareNamespaces whether the prefixes xml, xs, xsi, fn, math, map, array and err
	 * (and local in query mode) are bound; if false, prefixes are only resolved through the
	 * namespace resolver of the configuration.
	 */
	public StaticXQueryContext(XQueryConfiguration theConfiguration, CompilerCommons.CompilerMode theMode, boolean predeclareNamespaces) {
		this.theConfiguration = theConfiguration;
		theNamespaces.declareNamespace("xml", StaticDefinitions.XMLNamespace);
		if (predeclareNamespaces) {
			theNamespaces.declareNamespace("xs", StaticDefinitions.XMLSchemaNamespace);
			theNamespaces.declareNamespace("xsi", StaticDefinitions.XMLSchemaInstanceNamespace);
			theNamespaces.declareNamespace("fn", StaticDefinitions.XPathFunctionsNamespace);
			theNamespaces.declareNamespace("math", StaticDefinitions.MathFunctionsNamespace);
			theNamespaces.declareNamespace("map", StaticDefinitions.MapFunctionsNamespace);
			theNamespaces.declareNamespace("array", StaticDefinitions.ArrayFunctionsNamespace);
			theNamespaces.declareNamespace(StaticDefinitions.XQueryErrorPrefix, StaticDefinitions.XQueryErrorNamespace);
			if (theMode == CompilerCommons.CompilerMode.QUERY_MODE)
				theNamespaces.declareNamespace("local", StaticDefinitions.XQueryLocalFunctionsNamespace);
		}
		// Outside of queries, prefixes not bound here go to the resolver of the configuration.
		if (theMode != CompilerCommons.CompilerMode.QUERY_MODE)
			theNamespaces.setNamespaceResolver(theConfiguration.getNamespaceResolver());
	}

	public XQueryConfiguration getConfiguration() {
		return theConfiguration;
	}

	public NamespaceList getStaticallyKnownNamespaces() {
		return theNamespaces;
	}

	// ================================================================================
	// Base URI and default namespaces
	// ================================================================================
	public XS_AnyURI getBaseURI() {
		return theBaseURI;
	}

	public void setBaseURI(XS_AnyURI theBaseURI) {
		this.theBaseURI = theBaseURI;
	}

	/**
	 * Null means no default element namespace.
	 */
	public String getDefaultElementNamespace() {
		return theDefaultElementNamespace;
	}

	public void setDefaultElementNamespace(String theNamespace) {
		theDefaultElementNamespace = theNamespace;
	}

	public String getDefaultFunctionNamespace() {
		return theDefaultFunctionNamespace;
	}

	public void setDefaultFunctionNamespace(String theNamespace) {
		theDefaultFunctionNamespace = theNamespace;
	}

	// ================================================================================
	// Collations
	// ================================================================================
	public String getDefaultCollation() {
		return theConfiguration.getDefaultCollation();
	}

	/**
	 * Resolves the collation URI through the collation resolver of the configuration.
	 * @throws XPathException FOCH0002 if the URI names no known collation.
	 */
	public Collation getCollation(String uri) throws XPathException {
		Collation theCollation = null;
		if (uri != null)
			theCollation = theConfiguration.getCollationURIResolver().resolve(uri);
		if (theCollation == null)
			throw new XPathException(XPathException.ExceptionCode.FOCH0002, "Collation '" + uri + "' is not supported.");
		return theCollation;
	}

	// ================================================================================
	// Functions, modules, types and variables
	// ================================================================================

	/**
	 * Looks the function up in the built-in library, then in the declared modules. The arity is
	 * checked by the caller for built-in functions.
	 * @return the function, or null if not found.
	 */
	public XPathFunction getFunction(QName theName, int theArity) throws XPathException {
		XPathFunction theFunction = StaticDefinitions.getFunction(theName.getNamespaceURI(), theName.getLocalPart(), theConfiguration.getXPathVersion());
		if (theFunction != null)
			return theFunction;
		for (XQueryModule theModule : theModules) {
			theFunction = theModule.getFunction(theName, theArity);
			if (theFunction != null)
				return theFunction;
		}
		return null;
	}

	public void addModule(XQueryModule theModule) {
		if (!theModules.contains(theModule))
			theModules.add(theModule);
	}

	/**
	 * Only the built-in types are in scope (no schema import).
	 */
	public Class<? extends XS_AnyType> getInscopeSchemaType(QName theName) {
		return StaticDefinitions.classForQName(theName);
	}

	/**
	 * No schema is imported, so no element or attribute declaration is in scope.
	 */
	public Object getInscopeElementDeclaration(QName theName) {
		return null;
	}

	public List<VariableDeclaration> getInscopeVariables() {
		return theInscopeVariables;
	}

	public void markVariable(QName theName) {
		theUsedVariables.add(theName);
	}

	// ================================================================================
	// Focus and context item dependency
	// ================================================================================
	public boolean dependsOnFocus() {
		return dependsOnFocus;
	}

	/**
	 * A false argument leaves an earlier mark in place.
	 */
	public void markFocusDependency(boolean dependency) {
		dependsOnFocus = dependsOnFocus || dependency;
	}

	public void clearFocusWatcher() {
		dependsOnFocus = false;
	}

	public void markContextItemDependency() {
		dependsOnContextItem = true;
	}

	public boolean dependsOnContextItem() {
		return dependsOnContextItem;
	}

	// ================================================================================
	// Modes
	// ================================================================================
	public OrderingModes getOrderingMode() {
		return theOrderingMode;
	}

	public void setOrderingMode(OrderingModes theOrderingMode) {
		this.theOrderingMode = theOrderingMode;
	}

	public Modes getConstructionMode() {
		return theConstructionMode;
	}

	public void setConstructionMode(Modes theConstructionMode) {
		this.theConstructionMode = theConstructionMode;
	}

	/**
	 * Set by the copy-namespaces declaration of a query prolog.
	 */
	public void setCopyNamespacesMode(boolean preserve, boolean inherit) {
		preserveNamespaceInCopy = preserve;
		inheritNamespaceInCopy = inherit;
	}

	public boolean getPreserveNamespaceInCopy() {
		return preserveNamespaceInCopy;
	}

	public boolean getInheritNamespaceInCopy() {
		return inheritNamespaceInCopy;
	}
}
