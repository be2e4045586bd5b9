/*
 * Holds the runtime state of one XQuery evaluation. This covers the focus (context item, position,
 * size), a stack of variable scopes, per-context caches of resolved documents, collections and
 * texts, a construction stack for building nodes, and a current date-time fixed on first use.
 * Variable lookup checks the scopes from innermost outward, then the external
 * VariableValueProvider. createDynamicContext derives contexts with a new focus that share the
 * static context, configuration, provider, augmenter and date-time, and start from an existing
 * scope stack. A scope must be pushed with newVariableScope before setVariable is called, and pops
 * must match pushes, which RunnableXQuery checks after a run.
 */
package com.dalrovio.morganaxquery;

import com.dalrovio.morganaxdm.XS_DateTime;
import com.dalrovio.morganaxdm.XS_dayTimeDuration;
import com.dalrovio.morganaxdm.XS_language;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.instructions.ValueStack;
import com.dalrovio.morganaxpath.local.FallbackLocalizer;
import com.dalrovio.morganaxpath.local.Localizer;
import com.dalrovio.morganaxpath.local.LocalizerPool;
import com.dalrovio.morganaxpath.local.NumberAwareLocalizer;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxquery.configuration.VariableValueProvider;
import com.dalrovio.morganaxquery.configuration.XQueryConfiguration;
import com.dalrovio.morganaxquery.internal.VariableDeclaration;

import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import javax.xml.namespace.QName;

public class DynamicXQueryContext {

	private final 	StaticXQueryContext						theStaticContext;
	private final 	XQueryConfiguration					theConfiguration;
	private final	DynamicContextAugmenter 			theAugmenter;

	private final	XdmItem									theContextItem;
	private final	long									theContextPosition;
	private final	long									theContextSize;

	private final	VariableValueProvider					theVariables;

	/**
	 * Set on first request and then kept, so every call on this context sees the same instant.
	 * Contexts made by createDynamicContext take the instant of the context that made them.
	 */
	private			XS_DateTime								theCurrentDateTime				= null;

	// For constructing Elements/etc
	private final 	Stack<ModelNode> 					constructionStack	 					= new Stack<ModelNode>();

	/**
	 * The Mechanism to keep track of variables,
	 * implemented as a stack of nested scopes
	 * 
	 * A single scope consists only of a map
	 * of QName->XdmSequence
	 */
	public class VariableScopeStack {
		/**
		 * Index 0 is the outermost scope and the top is the innermost. After fill or clone,
		 * several stacks can hold the same VariableScope objects.
		 */
		private final Stack<VariableScope> theStack;
		
		public VariableScopeStack() {
			this.theStack = new Stack<VariableScope>();
		}
	
		private VariableScopeStack(Stack<VariableScope> theStack) {
			this.theStack = theStack;
		}
		
		/**
		 * Appends the source's scope references bottom first. The scopes themselves are shared, so
		 * a binding written into a shared scope is seen through both stacks.
		 */
		private final void 		fill(final VariableScopeStack source) {
			theStack.addAll(source.theStack);
		}

		public void 			newVariableScope() {
			theStack.push(new VariableScope());
		}

		public void 			clearScope() {
			// Throws EmptyStackException when no scope is left.
			theStack.pop();
		}
	
		@Override
		public VariableScopeStack clone() {
			// Stack.clone copies the list of scopes but not the scopes. Later pushes and pops on
			// either stack don't affect the other, while bindings added to a common scope show in
			// both.
			return new VariableScopeStack((Stack<VariableScope>) theStack.clone());
		}
		
		/**
		 * Swaps the innermost scope for an empty one and returns the old one for restoreScope. For
		 * example, with scopes [A, B] the stack becomes [A, new] and B is returned.
		 */
		public VariableScope 	switchScope() {
			final VariableScope ret = theStack.pop();
			newVariableScope();
			return ret;
		}

		/**
		 * Discards the current innermost scope and puts the saved one back, so [A, new] with B
		 * gives [A, B]. A null argument leaves the stack unchanged.
		 */
		public void				restoreScope(VariableScope source) {
			if (source != null) {
				clearScope();
				theStack.push(source);
				source = null;
			}
		}

		public void 			setVariableValue(
				final QName 				name, 
				final XdmSequence 	value) throws XPathException {
			if (theStack.isEmpty()) {
				throw new XPathException(XPathException.ExceptionCode.INTERNAL_ERROR, "VariableScopeStack is empty for " + name.toString());
			}
			// Binds in the innermost scope only. This replaces an earlier binding of the same name
			// there and hides any binding in outer scopes.
			theStack.peek().variableMap.put(name, value);
		}

		public XdmSequence 	getVariableValue(final QName name) {
			// Searches from the top down, so the innermost binding wins. Because containsKey is
			// used, a name bound to null is found and returned as null.
			for (int i = (theStack.size() - 1); i >= 0; i--) {
				if (theStack.get(i).variableMap.containsKey(name)) {
					return theStack.get(i).variableMap.get(name);
				}
			}
			return null;
		}

		public int	size() {
			return theStack.size();
		}
		
		public void	dump() {
			// Prints only the innermost scope, one name per line, using getStringValue; an empty
			// stack throws EmptyStackException.
			final VariableScope	current = theStack.peek();
			for (final QName name : current.variableMap.keySet().toArray(new QName[0])) {
				System.out.println(name + " = " + current.variableMap.get(name).getStringValue());
			}
			System.out.println();
		}
	}

	public class VariableScope {
		private final HashMap<QName, XdmSequence> variableMap;
		
		public VariableScope() {
			this.variableMap = new HashMap<QName, XdmSequence>();
		}
	}

	/**
	 * Starts empty, because the constructor pushes no scope.
	 */
	private final 	VariableScopeStack						variableScopeStack				= new VariableScopeStack();

	/**
	 * Caches keyed by name. Each context has its own, so a derived context starts with empty maps,
	 * and a missing entry reads as null.
	 */
	private final HashMap<String, ModelNode>				resolvedDocumentMap 			= new HashMap<String, ModelNode>();
	private final HashMap<String, XdmSequence>					resolvedCollectionMap 			= new HashMap<String, XdmSequence>();
	private final HashMap<String, String>					resolvedTextMap 				= new HashMap<String, String>();


	// ================================================================================
	// Constructor
	// ================================================================================
	protected DynamicXQueryContext(
			final StaticXQueryContext 						staticContext,
			final XQueryConfiguration 						configuration,
		    final XdmItem 								contextItem,
			final long										contextPosition,
			final long										contextSize,
			final VariableValueProvider						variables,
			final DynamicContextAugmenter					contextAugmenter
	) throws XPathException {

		theStaticContext 	= staticContext;
		theConfiguration 	= configuration;
		theContextItem 		= contextItem;
		theContextPosition 	= contextPosition;
		theContextSize 		= contextSize;
		theVariables        = variables;
		theAugmenter        = contextAugmenter;

	}

	// ================================================================================
	// Access an augmenter for XPath
	// ================================================================================
	public DynamicContextAugmenter getContextAugmenter() {
		return theAugmenter;
	}

	// ================================================================================
	// Access the Implicit Timezone
	// ================================================================================
	public 			XS_dayTimeDuration		getImplicitTimezone() {
		// Each call returns copy() of the configured value.
		return theConfiguration.getImplicitTimezone().copy();
	}

	// ================================================================================
	// Return current Date/Time
	// ================================================================================
	public 			XS_DateTime				getCurrentDateTime() {
		// Set once, so two calls on the same context report the same instant.
		if (theCurrentDateTime == null) {
			theCurrentDateTime = XS_DateTime.getCurrentDateTime();
		}
		return theCurrentDateTime.copy();
	}

	public 			Localizer				getLocalizer(final String language_code) {
		// A tag rejected by XS_language.isCorrect falls back to the "en" localizer through a
		// second call.
		if (XS_language.isCorrect(language_code)) {
			return LocalizerPool.getLocalizer(language_code);
		}
		return getLocalizer("en");
	}
	
	public 			FallbackLocalizer		getFallbackLocalizer() {
		// The configured default language is used when its localizer is number aware. Otherwise
		// the "en" localizer is cast and wrapped.
		final Localizer theLocalizer = getLocalizer(getConfiguration().getDefaultLanguage());
		if (theLocalizer instanceof NumberAwareLocalizer) {
			return new FallbackLocalizer((NumberAwareLocalizer) theLocalizer);
		}
		else {
			return new FallbackLocalizer((NumberAwareLocalizer) getLocalizer("en"));	
		}
	}

	// ================================================================================
	// Return the StaticContext:
	// ================================================================================
	public StaticXQueryContext getStaticContext() {
		return theStaticContext;
	}

	// ================================================================================
	// Return the Configuration:
	// ================================================================================
	public XQueryConfiguration	getConfiguration() {
		return theConfiguration;
	}

	// ================================================================================
	// Return the Constructionstack
	// ================================================================================
	public Stack<ModelNode> getConstructionStack() {
		// Returns the live stack, so callers push and pop on it directly.
		return constructionStack;
	}

	// ================================================================================
	// Access the currently resolved variables:
	// ================================================================================
	protected int getVariableScopes() {
		// RunnableXQuery requires this to be zero after its final clearVariableScope.
		return variableScopeStack.size();
	}

	public void newVariableScope() {
		variableScopeStack.newVariableScope();
	}

	public void clearVariableScope() {
		variableScopeStack.clearScope();
	}

	/**
	 * Pair with restoreVariableScope to run code in a temporary empty scope and then bring the
	 * original one back.
	 */
	public VariableScope switchVariableScope() {
		return variableScopeStack.switchScope();
	}
	
	public void restoreVariableScope(final VariableScope value) {
		variableScopeStack.restoreScope(value);
	}

	public void setResolvedCollection(final String name, final XdmSequence value) {
		resolvedCollectionMap.put(name, value);
	}

	public XdmSequence getResolvedCollection(final String name) {
		return resolvedCollectionMap.get(name);
	}

	public void 	setResolvedDocument(final String name, final ModelNode value) {
		resolvedDocumentMap.put(name, value);
	}

	public ModelNode	getResolvedDocument(final String name) {
		return resolvedDocumentMap.get(name);
	}

	public void 	setResolvedText(final String name, final String value) {
		resolvedTextMap.put(name, value);
	}

	public String	getResolvedText(final String name) {
		return resolvedTextMap.get(name);
	}

	public void setVariable(final QName name, final XdmSequence value) throws XPathException {
		variableScopeStack.setVariableValue(name, value);
	}

	public void	dumpVariableScope() {
		variableScopeStack.dump();
	}

	public XdmSequence getVariableValue( final QName 	name) {
		// Local scopes take precedence over the external provider.
		XdmSequence value = variableScopeStack.getVariableValue(name);
		if (value != null) {
			return value;
		}

		// Without a provider, a name not bound in any scope reads as null.
		if (theVariables == null) {
			return null;
		}
	
		return theVariables.resolveVariable(name, getConfiguration());
	}

	public XdmItem getContextItem() {
		return theContextItem;
	}

	public long getContextPosition() {
		return theContextPosition;
	}

	public long getContextSize() {
		return theContextSize;
	}

    
    // ================================================================================
    // Create a Clone of the current context with a new contextItem,
    // copying source VariableScopeStack
    // ================================================================================
    public DynamicXQueryContext createDynamicContext(
    		final XdmItem				contextItem, 
    		final long 			contextPosition, 
    		final long 			contextSize,
    		final VariableScopeStack	source) throws XPathException {
    	// The new context shares the static context, configuration, provider and augmenter, but
    	// gets new caches and a new construction stack.
    	final DynamicXQueryContext myResult = new DynamicXQueryContext(
    			theStaticContext,
    			getConfiguration(),
    			contextItem,  
    			contextPosition,
    			contextSize, 
    			theVariables,
    			theAugmenter
    	);
    	
    	// Starts from the given stack's scopes, for example a snapshot from freezeVariableStack.
    	myResult.variableScopeStack.fill(source);
    	// getCurrentDateTime fixes this context's instant first if it isn't set yet, so parent and
    	// child report the same time.
    	myResult.theCurrentDateTime = getCurrentDateTime();

    	return myResult;
    }

    // ================================================================================
    // Create a Clone of the current context with a new contextItem,
    // using the current VariableScopeStack
    // ================================================================================
    public DynamicXQueryContext createDynamicContext(
    		final XdmItem				contextItem, 
    		final long 			contextPosition, 
    		final long 			contextSize) throws XPathException {

    	final DynamicXQueryContext myResult = new DynamicXQueryContext(
    			theStaticContext,
    			getConfiguration(),
    			contextItem,  
    			contextPosition,
    			contextSize,
    			theVariables,
    			theAugmenter
    	);

    	// Shares this context's scope objects, so a setVariable on the child before it pushes its
    	// own scope writes into a scope this context also sees.
    	myResult.variableScopeStack.fill(this.variableScopeStack);
    	myResult.theCurrentDateTime = getCurrentDateTime();
    	return myResult;
    }

    // ================================================================================
    // Evaluate the non-external in-scope variable declarations
    // ================================================================================
    public void 	evaluateInscopeVariables(final List<List<VariableDeclaration>> theResolvedImports) throws XPathException {
    	// Pushes one scope that receives all global bindings. This method does not pop it.
    	newVariableScope();
    	// Imports run from last to first and the module's own declarations run last, all into the
    	// same scope, so a later binding of a name overwrites an earlier one. With $x declared in
    	// imports 0 and 1, import 0's value stays unless the module itself declares $x.
    	for (int i = theResolvedImports.size() - 1; i >= 0; i--) {
    		evaluate(theResolvedImports.get(i));
    	}
    	evaluate(theStaticContext.getInscopeVariables());
    }

	// ================================================================================
	// Forward a tracing statement to the configured tracer if there is one,
	// or print it to System.err otherwise
	// ================================================================================
	public void trace(String content, String label) {
	
		if (getConfiguration().getTracer() != null) {
			getConfiguration().getTracer().trace(content, label);
		}
		else {
			// Label and content are joined with no separator.
			System.err.println(label + content);
		}
	    
	}

	public void closeTrace() {
		if (getConfiguration().getTracer() != null) {
			getConfiguration().getTracer().close();
		}
	}

	// ================================================================================
	// Evaluate the BODY of a variable
	// ================================================================================
	private void 	evaluate(List<VariableDeclaration> declarations) throws XPathException {
		// Declarations run in list order into the current innermost scope, so a body can read
		// variables bound earlier in the same list. External declarations are skipped; their
		// values come from the VariableValueProvider at lookup.
		for (int i = 0; i < declarations.size(); i++) {
			VariableDeclaration declaration = declarations.get(i);
			if (!declaration.isExternal()) {
				final ValueStack values = new ValueStack();
				// Each body runs on a fresh ValueStack with this context, and the value popped
				// afterwards becomes the binding.
				declaration.getValue().exec(values, this);	
				setVariable(declaration.getName(), values.pop());
			}
		}
	}

	/**
	 * This is used in cases where something may consume a direct pointer
	 * (similar to a Closure)
	 * 
	 * @return	A snapshot of the current variable scope-stack
	 */
	public VariableScopeStack	freezeVariableStack() {
		// The snapshot has its own list of scopes, so later pushes and pops here don't change it,
		// but it holds the same scope objects.
		return variableScopeStack.clone();
	}
}
