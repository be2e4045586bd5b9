/*
 * Models a step declaration in the lexer's event stream and builds a tree of nested step
 * declarations, libraries, imports and static options around it. The static parse methods walk the
 * lexer in a fixed order: attributes, then imports, then input, output and option declarations,
 * then nested declarations. Each nesting level opens a scope in a shared option map and keeps a
 * snapshot of it. After parsing, fixUseWhen repeatedly tries to decide the use-when expressions of
 * steps, static options and imports until a pass makes no progress, and reports steps still
 * undecided as a dead-lock. findStep and isVisibleStep resolve a step type by walking up the
 * parent declarations, stopping at an import head.
 */
package com.dalrovio.morganaxproc3.compiler.XMLLexer.event;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.ValueFactory;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxproc3.compiler.CompilationContext;
import com.dalrovio.morganaxproc3.compiler.DynamicVariableAndOptionProvider;
import com.dalrovio.morganaxproc3.compiler.OptionDeclaration;
import com.dalrovio.morganaxproc3.compiler.StaticError;
import com.dalrovio.morganaxproc3.compiler.StaticOptionDeclarationMap;
import com.dalrovio.morganaxproc3.compiler.VarOrOptionDeclaration;
import com.dalrovio.morganaxproc3.compiler.XMLLexer.XProcAttributeEvent;
import com.dalrovio.morganaxproc3.compiler.XMLLexer.XProcLexer;
import com.dalrovio.morganaxproc3.compiler.XMLLexer.XProcNamedEvent;
import com.dalrovio.morganaxproc3.compiler.XMLLexer.XProcStartEvent;
import com.dalrovio.morganaxproc3.compiler.XProcEventSourcePosition;
import com.dalrovio.morganaxproc3.compiler.XProcLexerException;
import com.dalrovio.morganaxproc3.compiler.XProcParser;
import com.dalrovio.morganaxproc3.xpath.VisibleStepResolver;
import com.dalrovio.morganaxproc3.xpath.XPathEngine;
import com.dalrovio.morganaxquery.XPathException;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;

/**
 * A declaration starts Public and Visible with no body; giving it a use-when expression sets its
 * visibility to Unknown until the use-when resolution decides it.
 */
public class XProcDeclaringEvent extends XProcStartEvent implements VisibleStepResolver, XProcStepHolders {
	/**
	 * Stays null until a type attribute is parsed; findStep never matches a null type, and dump
	 * prints "not-named" for it.
	 */
	private QName theType = null;
	/**
	 * Set to Private only by parseStepDeclaration when parsing library members and the trimmed,
	 * lower-cased attribute value equals "private"; any other value keeps Public.
	 */
	private XProcParser.Visibility visible = XProcParser.Visibility.Public;
	/**
	 * Visible by default, Unknown once setUseWhenExpr is called, then Visible or NotVisible once
	 * fixUnknownUsability decides the expression.
	 */
	private VisibleStepResolver.StepVisibility isUsed = VisibleStepResolver.StepVisibility.Visible;
	/**
	 * True when the declaration contains more than its signature; isVisibleStep refuses library
	 * steps whose flag is false.
	 */
	private boolean hasBody = false;
	/**
	 * Marks the root of an imported document; findStep and isVisibleStep stop climbing parent
	 * declarations here, so lookups do not reach into the importing document.
	 */
	private boolean isImportedHead = false;
	
	@Override
	public void setToImportHead() {
		this.isImportedHead = true;
	}
	
	@Override
	public boolean isImportHead() {
		return isImportedHead;
	}
	
	@Override
	public XProcStartEvent getEvent() {
		// The declaration is both the step holder and its own start event.
		return this;
	}
	
	/**
	 * Set by addChild for nested step declarations or by setParentDeclaration; null at the top of
	 * a tree.
	 */
	private XProcStepHolders theParentDeclaration = null;
	/**
	 * Nested step declarations in document order; library steps are kept separately through
	 * theLibraries.
	 */
	private List<XProcDeclaringEvent> theChildren = new ArrayList<XProcDeclaringEvent>(0);
	private List<XProcLibraryEvent> theLibraries = new ArrayList<XProcLibraryEvent>(0);
	/**
	 * Receives only imports whose href was a valid URI, because parseImport adds nothing else.
	 */
	private List<XProcImportingEvent> theImports = new ArrayList<XProcImportingEvent>(0);
	/**
	 * Holds every static option of this declaration, including those whose use-when came out
	 * false.
	 */
	private List<StaticOptionDeclaration> theOptions = new ArrayList<StaticOptionDeclaration>(0);
	/**
	 * Snapshot of the option map taken when parsing of this declaration ends; it is the static
	 * context for use-when compilation, and evaluateOption adds computed option values into it.
	 */
	private StaticOptionDeclarationMap declaredOptions = null;
	
	public XProcDeclaringEvent(QName theName, XS_AnyURI theBaseURI,
			XProcEventSourcePosition theSourcePosition, XProcStartEvent enclosingScope, NamespaceContext context, Map<String, String> optionMap) {
		super(theName, theBaseURI, theSourcePosition, enclosingScope, context, optionMap);	
	}

	public QName getType() {
		return theType;
	}
	
	@Override
	public void setVisible() {
		this.isUsed = VisibleStepResolver.StepVisibility.Visible; 
	}
	
	public void setOptionMap(StaticOptionDeclarationMap declaredOptions) {
		this.declaredOptions = declaredOptions;
	}

	
	@Override
	public void addImport(XProcImportingEvent theImportingEvent) {
		this.theImports.add(theImportingEvent);
	}
	
	@Override
	public void addOption(StaticOptionDeclaration declaration) {
		this.theOptions.add(declaration);
	}
	
	@Override
	public StepVisibility getStepVisibility() {
		return isUsed;
	}
	
	
	@Override
	public boolean hasBody() {
		return hasBody;
	}
	
	public void setHasBody(boolean b) {
		this.hasBody = b;		
	}
	
	@Override
	public void setUseWhenExpr(String expr) {
		super.setUseWhenExpr(expr); 		
		// Without this reset the step would count as Visible no matter what its use-when
		// expression yields.
		isUsed = VisibleStepResolver.StepVisibility.Unknown; 
	}
	
	@Override
	public XProcStepHolders getParentDeclaration() {
		return theParentDeclaration;
	}
	
	public void setParentDeclaration(XProcStepHolders parent) {
		this.theParentDeclaration = parent;
	}
		
	@Override
	public List<StaticOptionDeclaration> getDeclaredOptions() {
		return this.theOptions;
	}

	@Override
	public void addChild(XProcStepHolders declaration) {
		if (declaration instanceof XProcDeclaringEvent) {
			XProcDeclaringEvent child = (XProcDeclaringEvent) declaration;
			child.theParentDeclaration = this;
			theChildren.add(child);
		} else if (declaration instanceof XProcLibraryEvent){
			XProcLibraryEvent library = (XProcLibraryEvent) declaration; 
			theLibraries.add(library);
		}
	}

	public XProcParser.Visibility getVisibility() {
		return this.visible;
	}
	
	public boolean isUsed() {
		// Both Unknown and NotVisible give false.
		return isUsed == VisibleStepResolver.StepVisibility.Visible; 
	}
	
	/**
	 * Prints an indented tree of the declarations with "+", "-" or "?" for Visible, NotVisible or
	 * Unknown, indenting three spaces per depth level.
	 */
	public void dump(int depth) {
		
		for (int i = 0; i < depth; i++) {
			System.out.print("   ");
		}
		if (theType != null) {
			System.out.print(theType.toString());
		} else {
			System.out.print("not-named");
		}
		switch (isUsed) {
		case Visible:
			System.out.print(" +");
			break;
		case NotVisible:
			System.out.print(" -");
			break; 
		case Unknown:
			System.out.print(" ?");
			break;
		}
		System.out.println();
			
		// Steps from libraries print two levels deeper and before the nested children, which print
		// one level deeper.
		Iterator<XProcLibraryEvent> librariesIterator = this.theLibraries.iterator();
		while (librariesIterator.hasNext()) {
			XProcLibraryEvent library = librariesIterator.next();
			for (XProcDeclaringEvent declaredStep : library.getDeclaredSteps()) {
				declaredStep.dump(depth + 2);
			}
		}
		
		for (XProcDeclaringEvent child : theChildren) {
			child.dump(depth + 1);
		}
	}

	/**
	 * Returns true when a static option is still Unknown and its default expression compiled
	 * without exception; options whose default failed to compile are not counted, so they cannot
	 * keep the resolution loop going.
	 */
	private boolean unresolvedOptions(XProcStepHolders step) {
		for(StaticOptionDeclaration declaredOption : step.getDeclaredOptions()) {
			if (declaredOption.getStepVisibility() == VisibleStepResolver.StepVisibility.Unknown 
					&& ! declaredOption.getDefaultValue().hasException()) {
				return true;
			}
		}
		return false;

	}
	
	@Override
	public boolean unresolvedImports(XProcStepHolders step) {
		for (XProcImportingEvent importingIterator : step.getImports()) {			
			if (importingIterator.getStepVisibility() == VisibleStepResolver.StepVisibility.Unknown) {
				return true;
			}
		}
		return false;
		
	}

	/**
	 * Like unresolvedImports on this declaration but ignores the given import, so an import does
	 * not wait on itself.
	 */
	private boolean unresolvedOtherImports(XProcImportingEvent current) {
		for (XProcImportingEvent importingIterator : theImports) {
			if (importingIterator != current && importingIterator.getStepVisibility() == VisibleStepResolver.StepVisibility.Unknown) {
				return true;
			}
		}
		return false;
	}

	@Override
	public List<XProcImportingEvent> getImports() {
		return this.theImports;
	}
	
	
	@Override
	public void fixUseWhen(CompilationContext ctx, HashSet<XS_AnyURI> importedURIs) throws XProcLexerException, XPathInUseWhenException {
		// Collects only this declaration and its nested step declarations at any depth; library
		// steps are not included.
		Set<XProcDeclaringEvent> unknownUsabilityEvents = new HashSet<XProcDeclaringEvent>();
		XProcDeclaringEvent unknownUsabilityEvent = null;
		
		if (hasUseWhenExpr() && isUsed == VisibleStepResolver.StepVisibility.Unknown)
			unknownUsabilityEvents.add(this);		
		findUnknownUsabilityOnChildren(unknownUsabilityEvents, this);
		boolean repeat;
		// The loop is skipped entirely when nothing is undecided.
		if (unknownUsabilityEvents.size() != 0 || unresolvedImports(this) || unresolvedOptions(this)) {
			// repeat as long as some step, option or import could be resolved
			do {
				// At most one step is decided per pass, namely the first one found depth-first;
				// removing it from the set is what counts as progress.
				unknownUsabilityEvent = fixUnknownUsability(this, ctx, declaredOptions, unknownUsabilityEvents);
				if (unknownUsabilityEvent == null) {
					// Options are tried only in a pass where no step was decided.
					repeat = evaluateOptions(ctx);				
				} else {
					repeat = true;
					unknownUsabilityEvents.remove(unknownUsabilityEvent);
				}
				if (! repeat) {
					// Imports are processed only when neither steps nor options changed in this
					// pass.
					repeat = processImport(ctx, importedURIs);				
				}
			} while (repeat && (unknownUsabilityEvents.size() > 0 || unresolvedImports(this) || unresolvedOptions(this)));
			
			// Steps left here have use-when expressions that could not be decided. For example,
			// two steps whose use-when each test the availability of the other keep each other
			// Unknown; the error lists both types.
			if (unknownUsabilityEvents.size() != 0) {
				// The set is a HashSet, so the order of names and the step whose position is
				// reported are not fixed.
				XProcDeclaringEvent[] steps = unknownUsabilityEvents.toArray(new XProcDeclaringEvent[0]);
				StringBuilder sb = new StringBuilder();
				// Steps without a type are counted in the message but not named.
				for (int i = 0; i < steps.length; i++) {
					if (steps[i].getType() != null) {
						sb.append(steps[i].getType().toString());
						if (i + 1 != steps.length)
							sb.append(", ");
					}
				}
				sb.append(".");
				ctx.markError(StaticError.ErrorCode.XS0115, steps[0].getSourcePosition(), "[p:]use-when on " + steps.length + " steps interfere and produce dead-lock. Please inspect @use-when on: " + sb.toString());
			}
		}
		// Each library resolves its own use-when expressions, with the same set of imported URIs.
		for (XProcLibraryEvent libraryIterator : this.theLibraries) {
			libraryIterator.fixUseWhen(ctx, importedURIs);
		}
	}
	
	/**
	 * Searches depth-first through declared steps for the first one whose use-when can now be
	 * decided, sets its visibility and returns it. It returns null when no step changed. A true
	 * result makes the step Visible, and a false result makes it NotVisible, but only once every
	 * step the expression resolved is decided. Example: with use-when "p:step-available('x:a')"
	 * and x:a still Unknown, the step is left Unknown and the search moves on.
	 */
	static XProcDeclaringEvent fixUnknownUsability(XProcStepHolders current, CompilationContext ctx, StaticOptionDeclarationMap optionMap, Set<XProcDeclaringEvent> unknownUsabilityEvents) throws XPathInUseWhenException {
		if (current instanceof XProcDeclaringEvent) {
			XProcDeclaringEvent mainEvent = (XProcDeclaringEvent) current; 
			if (mainEvent.hasUseWhenExpr() && mainEvent.isUsed == VisibleStepResolver.StepVisibility.Unknown) {
				XPathEngine.XPathSelectorCapsule caps = ctx.getXPathEngine().compile(ctx, mainEvent.getSourcePosition(), mainEvent.getUseWhenExpr(), null, null, optionMap, null, ctx, mainEvent, mainEvent, true);
				// Compile errors are fatal rather than deferred.
				if (caps.hasException()) {
					throw new XPathInUseWhenException(caps.getException(), mainEvent.getSourcePosition(), mainEvent.getUseWhenExpr());
				} else if (caps.dependsOnContextItem()) {
					throw new XPathInUseWhenException(new XPathException(XPathException.ExceptionCode.XPDY0002, "No context item in static context."), mainEvent.getSourcePosition(), mainEvent.getUseWhenExpr());
				}
				try {
					boolean result = XS_Boolean.effectiveBooleanValue(caps.evaluate(true));

					// If any of these steps is still Unknown, the outcome may change once that
					// step is decided, so the step is left Unknown.
					List<XProcDeclaringEvent> resolvedSteps=caps.getResolvedSteps();
					if (result) {
						if (! hasUnknownVisibility(resolvedSteps)) {
							mainEvent.isUsed = VisibleStepResolver.StepVisibility.Visible;								
							return mainEvent;
						} 
					} else {
						// A false result that refers to no steps becomes final only when the
						// parent has no Unknown imports, since an import could still supply the
						// step.
						if(resolvedSteps.size()==0) {
							if(current.getParentDeclaration()==null) {
								return null;
							}
							if(!current.getParentDeclaration().unresolvedImports(current.getParentDeclaration())) {
								// No unresolved imports. So this step cannot be found.
								mainEvent.isUsed = VisibleStepResolver.StepVisibility.NotVisible;
								return mainEvent;
							}
							return null;
						}
						if (! hasUnknownVisibility(resolvedSteps)) {
							mainEvent.isUsed = VisibleStepResolver.StepVisibility.NotVisible;								
							return mainEvent;
						}					
						
					}
				} catch (XPathException e) {}
			}
		}
		// Recurses into nested step declarations only, not into libraries.
		for (XProcDeclaringEvent declaredStep :  current.getDeclaredSteps()) {
			XProcDeclaringEvent found = fixUnknownUsability(declaredStep, ctx, optionMap, unknownUsabilityEvents);
			if (found != null)
				return found;
		}
		return null;
	}
	
	/**
	 * Null entries are ignored; an empty list gives false.
	 */
	private static boolean hasUnknownVisibility(List<XProcDeclaringEvent> steps) {
		for (XProcStepHolders stepIterator : steps) {
			if (stepIterator != null && stepIterator.getStepVisibility() == VisibleStepResolver.StepVisibility.Unknown) {
				return true; 
			} 
		}
		return false;
	}

	@Override
	public List<XProcDeclaringEvent> getDeclaredSteps() {
		return this.theChildren;
	}
	
	/**
	 * Adds every descendant with a use-when expression that is still Unknown, at any depth,
	 * through declared steps only.
	 */
	static void findUnknownUsabilityOnChildren(Set<XProcDeclaringEvent> events, XProcStepHolders step) {
		for (XProcDeclaringEvent child : step.getDeclaredSteps()) {
			if (child.hasUseWhenExpr() && child.isUsed == VisibleStepResolver.StepVisibility.Unknown) {
				events.add(child);
			}
			findUnknownUsabilityOnChildren(events, child);
		}
	}

	@Override
	public List<XProcLibraryEvent> getLibraries() {
		return this.theLibraries;
	}
	
	
	@Override
	public XProcDeclaringEvent isVisibleStep(QName stepType, boolean doRecursion) {
		XProcDeclaringEvent found = findStep(stepType);
		if (found != null) {	
			if (doRecursion) {
				XProcStartEvent levelIter = this;
				do {
					if (found == levelIter) {
						return null;
					}
					levelIter = levelIter.getParent();
				} while (levelIter != null);
			}				
			return found;
		}
		// Library search climbs parent declarations until an import head or the top of the tree.
		XProcStepHolders levelIter = this;
		do {			
			for (XProcLibraryEvent library : levelIter.getLibraries()) {
				found = library.findStep(stepType);
				if (found != null) {	
					if (found.getVisibility() != XProcParser.Visibility.Public) {
						return null;
					}
					// A library step with no body is only a signature and is not returned.
					if (found.hasBody) {
						return found;
					} else {
						return null;
					}
				}
			}
			if (levelIter.isImportHead()) {
				return null;
			}
			levelIter = levelIter.getParentDeclaration();
		} while (levelIter != null);
		
		return null;
	}
	
	@Override
	public XProcDeclaringEvent findStep(QName stepType) {
		if (stepType == null) {
			return null;
		}
		if (stepType.equals(this.theType)) {
			return this;
		}
		for (XProcDeclaringEvent child : this.theChildren) {
			if (stepType.equals(child.theType)) {
				return child;
			}
		}
		if (this.isImportHead()) {
			return null;
		}
		XProcStepHolders le = this.theParentDeclaration;
		while (le != null) {
			XProcDeclaringEvent result = le.findStep(stepType);
			if (result != null) {
				return result;
			}
			if (le.isImportHead()) {
				return null;
			}
			le = le.getParentDeclaration();
		}
		return null;
	}
	
	/**
	 * Each call starts a fresh option map and variable provider, then dispatches on the holder's
	 * type; any other holder type is left unparsed.
	 */
	public static void parse(XProcStepHolders declarationEvent, XProcLexer theLexer, CompilationContext ctx, boolean parseOnlyDeclarations, HashSet<XS_AnyURI> importedURIs) throws XProcLexerException {
		StaticOptionDeclarationMap optionMap = new StaticOptionDeclarationMap();
		DynamicVariableAndOptionProvider vars = new DynamicVariableAndOptionProvider(null, null);
		if (declarationEvent instanceof XProcDeclaringEvent) {			
			parseStepDeclaration(theLexer, (XProcDeclaringEvent) declarationEvent, false, ctx, optionMap, vars);
		} else if (declarationEvent instanceof XProcLibraryEvent){
			parseLibraryDeclaration(theLexer, (XProcLibraryEvent) declarationEvent, ctx, optionMap, vars);
		}
	}


	/**
	 * Expects, in order, the library's attributes (skipped), imports, static options, then step
	 * declarations. Member steps are parsed with parseOnlyDeclarations true, so their visibility
	 * attribute is honoured.
	 */
	private final static void parseLibraryDeclaration(
			XProcLexer theLexer, XProcLibraryEvent libraryEvent, CompilationContext ctx, StaticOptionDeclarationMap optionMap, DynamicVariableAndOptionProvider vars) throws XProcLexerException {
		XProcDeclaringEvent declarationEvent;
		// Paired with finishScope at the end, so options declared in the library leave the shared
		// map once the snapshot is taken.
		optionMap.newScope();

		theLexer.next();

		while(theLexer.getSymbol().isAttributeEvent()) {
			theLexer.next();
		}

		// p:import elements are parsed, while import-functions elements are skipped up to their
		// end event.
		while (theLexer.getSymbol().isStartEvent(XProcParser.ImportGroup)) {
			if (theLexer.getSymbol() instanceof XProcImportingEvent) {
				parseImport(theLexer, libraryEvent);
				// parseImport stops after the attributes, so the rest of the import element is
				// skipped before next moves past its end.
				while(! theLexer.getSymbol().isEndEvent(XProcNamedEvent.XProcNames.Import)) {
					theLexer.next();
				}
			} else {
				while(! theLexer.getSymbol().isEndEvent(XProcNamedEvent.XProcNames.ImportFunctions)) {
					theLexer.next();
				}
			}				
			theLexer.next();
		}
		
		while(theLexer.getSymbol().isStartEvent(XProcNamedEvent.XProcNames.Option)) {
			// static option 
			OptionDeclaration theOption = OptionDeclaration.parseOptionDeclaration(theLexer, null, false, ctx, optionMap, vars, true, true);
			if (theOption != null) {
				addStaticOption(libraryEvent, (StaticOptionDeclaration) theOption, ctx, optionMap, vars);
			}
			// Skips whatever remains of the option element so the next loop test starts after it.
			while(! theLexer.getSymbol().isEndEvent(XProcNamedEvent.XProcNames.Option)) {
				theLexer.next();
			}
			theLexer.next();
		}
		
		while (theLexer.getSymbol() instanceof XProcDeclaringEvent) {
			declarationEvent  = (XProcDeclaringEvent) theLexer.getSymbol();
			parseStepDeclaration(theLexer, declarationEvent, true, ctx, optionMap, vars);
			// switch to transparent mode			
			theLexer.setTransparentMode(XProcLexer.LexerStatus.Transparent);
			// Any start event before the declaration's end tag marks the step as having a body.
			while (! theLexer.getSymbol().isEndEvent(XProcNamedEvent.XProcNames.DeclareStep)) {				
				if (theLexer.getSymbol().isStartEvent()) {
					declarationEvent.setHasBody(true);
				}
				theLexer.next();
			}
			theLexer.setTransparentMode(XProcLexer.LexerStatus.Off);
			theLexer.next();
			libraryEvent.addChild(declarationEvent);
		}
		
		// The snapshot is taken before finishScope, so the library keeps the options declared in
		// its own scope.
		libraryEvent.setOptionMap(optionMap.snapShot());
		optionMap.finishScope();
	}
	
	
	/**
	 * Decides Unknown imports that have a URI: without use-when they are resolved at once and set
	 * Visible; with use-when they are resolved only if the expression is true. A false use-when
	 * gives NotVisible once every step it resolved is decided. Compile or evaluation errors leave
	 * the import Unknown for a later pass. Returns true if any import changed.
	 */
	public boolean processImport(CompilationContext ctx, HashSet<XS_AnyURI> importedURIs) throws XProcLexerException {
		boolean retVal = false;
		for (XProcImportingEvent importingEvent : theImports) {
			if (importingEvent.hasURI()) {
				if (importingEvent.hasUseWhenExpr() && importingEvent.getStepVisibility() == VisibleStepResolver.StepVisibility.Unknown) {
					XPathEngine.XPathSelectorCapsule caps = ctx.getXPathEngine().compile(ctx, importingEvent.getSourcePosition(), importingEvent.getUseWhenExpr(), null, null, declaredOptions, null, ctx, this, this, true);
					if (!caps.hasException()) {
						boolean result;						
						try {
							result = XS_Boolean.effectiveBooleanValue(caps.evaluate());
							List<XProcDeclaringEvent> resolvedSteps=caps.getResolvedSteps();
							if (result) {
								retVal = true;
								importingEvent.resolveStep(this, ctx, importedURIs, declaredOptions);
								importingEvent.setStepVisibility(StepVisibility.Visible);
							} else {
								// A false use-when that refers to no steps becomes NotVisible only
								// when no other import of this step is Unknown.
								if(resolvedSteps.size()==0) {
									if(!unresolvedOtherImports(importingEvent)) {
										importingEvent.setStepVisibility(StepVisibility.NotVisible);
										retVal=true;
									}
									// Moves on to the next import whether or not this one was
									// decided.
									continue;
								}
								boolean allResolved = true;
								for (XProcStepHolders stepIterator : resolvedSteps) {
									if (stepIterator != null && stepIterator.getStepVisibility() == VisibleStepResolver.StepVisibility.Unknown) {
										allResolved = false; 
										break;
									} 
								}
								if (allResolved) {
									importingEvent.setStepVisibility(StepVisibility.NotVisible);
									retVal=true;
								}
							}
						} catch (XPathException e) {}
					}
				} else if (importingEvent.getStepVisibility() == VisibleStepResolver.StepVisibility.Unknown) {
					retVal = true;
					importingEvent.resolveStep(this, ctx, importedURIs, declaredOptions);
					importingEvent.setStepVisibility(StepVisibility.Visible);
				}
			}
		}
		return retVal;
	}

	
	/**
	 * Reads the import's attributes and registers the import only if its href is a valid URI. A
	 * relative href is resolved against the import's base URI, so base file:/a/b/main.xpl with
	 * href lib.xpl gives file:/a/b/lib.xpl. It leaves the lexer on the first symbol after the
	 * attributes.
	 */
	public static void parseImport(XProcLexer theLexer, XProcStepHolders step) throws XProcLexerException {
		XProcImportingEvent importEvent = (XProcImportingEvent) theLexer.getSymbol().asStartEvent();
		theLexer.next();
		while(theLexer.getSymbol().isAttributeEvent()) {
			XProcAttributeEvent theAttribute =  theLexer.getSymbol().asAttributeEvent();
			if (XProcNamedEvent.XProcAttributeNames.Href == theAttribute.getAttributeName()) {
				XS_AnyURI imported = XS_AnyURI.makeXS_AnyURI(theAttribute.getAttributeValue());
				if (imported.isValidURI()) {
					URI absoluteHref=null;
					if (!imported.isAbsolute()) {										
						absoluteHref = importEvent.getBaseURI().getAsURI().resolve(imported.getAsURI());
					} else {
						absoluteHref=imported.getAsURI();
					}
					importEvent.setURI(absoluteHref);
					step.addImport(importEvent);
				}
			}
			theLexer.next();
		}
	}

	/**
	 * Parses one declaration in the fixed order of attributes, imports, declarations and nested
	 * step declarations, all in its own option scope. Inputs and outputs are skipped, while static
	 * options are evaluated and added to the map.
	 */
	private static void parseStepDeclaration(XProcLexer theLexer, XProcDeclaringEvent declarationEvent, boolean parseOnlyDeclarations, CompilationContext ctx, StaticOptionDeclarationMap optionMap, DynamicVariableAndOptionProvider vars) throws XProcLexerException {
		optionMap.newScope();
		theLexer.next();
		while(theLexer.getSymbol().isAttributeEvent()) {
			XProcAttributeEvent theAttribute =  theLexer.getSymbol().asAttributeEvent();
			if (theAttribute.getAttributeName() == XProcNamedEvent.XProcAttributeNames.Type) {
				// With several type attributes the last one wins.
				declarationEvent.theType = XProcParser.makeStepType(theAttribute);
			} else if (parseOnlyDeclarations && theAttribute.getAttributeName() == XProcNamedEvent.XProcAttributeNames.Visibility) {
				String visibility = theAttribute.getAttributeValue();
				if (visibility.trim().toLowerCase().equals("private")) {
					declarationEvent.visible = XProcParser.Visibility.Private;
				}
			}
			theLexer.next();
		}

		while (theLexer.getSymbol().isStartEvent(XProcParser.ImportGroup)) {
			if (theLexer.getSymbol() instanceof XProcImportingEvent) {
				parseImport(theLexer, declarationEvent);
				while(! theLexer.getSymbol().isEndEvent(XProcNamedEvent.XProcNames.Import)) {
					theLexer.next();
				}
			} else {
				while(! theLexer.getSymbol().isEndEvent(XProcNamedEvent.XProcNames.ImportFunctions)) {
					theLexer.next();
				}
			}				
			theLexer.next();
		}

		while(theLexer.getSymbol().isStartEvent(XProcParser.DeclarationGroup)) {
			if (theLexer.getSymbol().getName() == XProcNamedEvent.XProcNames.Input) {
				// non-meta declarations
				theLexer.setTransparentMode(XProcLexer.LexerStatus.Transparent);
				theLexer.next();
				while(! theLexer.getSymbol().isEndEvent(XProcNamedEvent.XProcNames.Input)) {
					theLexer.next();
				}
				theLexer.setTransparentMode(XProcLexer.LexerStatus.Off);
			} else if (theLexer.getSymbol().getName() == XProcNamedEvent.XProcNames.Output) {
				// non-meta declarations
				theLexer.setTransparentMode(XProcLexer.LexerStatus.Transparent);
				theLexer.next();
				while(! theLexer.getSymbol().isEndEvent(XProcNamedEvent.XProcNames.Output)) {
					theLexer.next();
				}
				theLexer.setTransparentMode(XProcLexer.LexerStatus.Off);					
			} else if (theLexer.getSymbol().getName() == XProcNamedEvent.XProcNames.Option) {
				// static option 
				OptionDeclaration theOption = OptionDeclaration.parseOptionDeclaration(theLexer, null, false, ctx, optionMap, vars, true, true);
				if (theOption != null) {
					addStaticOption(declarationEvent, (StaticOptionDeclaration) theOption, ctx, optionMap, vars);
				}
			}
			// Moves past the end of the declaration element just processed.
			theLexer.next();
		}
		while (theLexer.getSymbol() instanceof XProcDeclaringEvent) {
			XProcDeclaringEvent theStepDeclarationEvent = (XProcDeclaringEvent) theLexer.getSymbol();
			// The child is linked to its parent before it is parsed, so its parent chain exists
			// during its own parse.
			declarationEvent.addChild(theStepDeclarationEvent);
			// Nested steps are parsed with parseOnlyDeclarations false, so a visibility attribute
			// on them is ignored.
			parseStepDeclaration(theLexer, theStepDeclarationEvent, false, ctx, optionMap, vars);
			// switch to transparent mode			
			theLexer.setTransparentMode(XProcLexer.LexerStatus.Transparent);
			while (! theLexer.getSymbol().isEndEvent(XProcNamedEvent.XProcNames.DeclareStep)) {				
				if (theLexer.getSymbol().isStartEvent()) {
					theStepDeclarationEvent.setHasBody(true);
				}
				theLexer.next();
			}
			theLexer.setTransparentMode(XProcLexer.LexerStatus.Off);
			theLexer.next();
		}
		// Anything other than the end tag after the nested declarations means the declaration has
		// a body.
		declarationEvent.hasBody = ! theLexer.getSymbol().isEndEvent(XProcNamedEvent.XProcNames.DeclareStep);
		declarationEvent.setOptionMap(optionMap.snapShot());
		optionMap.finishScope();
	}
	
	/**
	 * Always records the option on its holder, but puts it into the option map only when it has no
	 * use-when or its use-when is true right now. An Unknown result is stored for evaluateOption
	 * to retry, and NotVisible keeps the option out of the map.
	 */
	private static void addStaticOption(XProcStepHolders holder, StaticOptionDeclaration theStaticOption, CompilationContext ctx, StaticOptionDeclarationMap optionMap, DynamicVariableAndOptionProvider vars) {
		holder.addOption(theStaticOption);
		if (theStaticOption.getUseWhenExpr() == null){
			optionMap.addEntry(theStaticOption.getName(), theStaticOption.getType());
		} else {
			StepVisibility stepVisibility = evaluateUseWhen(ctx, theStaticOption.getUseWhenExpr(), optionMap, vars);
			theStaticOption.setStepVisibility(stepVisibility);
			if (stepVisibility ==  StepVisibility.Visible) {
				optionMap.addEntry(theStaticOption.getName(), theStaticOption.getType());
			}
		}
	}

	/**
	 * Returns Unknown for a compile error, a dependence on the context item, or an evaluation
	 * error, so the caller can retry later instead of failing.
	 */
	private static StepVisibility evaluateUseWhen(CompilationContext ctx, String useWhenExpr, StaticOptionDeclarationMap optionMap, DynamicVariableAndOptionProvider deps) {
		boolean result;
		XPathEngine.XPathSelectorCapsule caps = ctx.getXPathEngine().compile(ctx, null, useWhenExpr, null, null, optionMap, deps, ctx, null, null);
		if (! caps.hasException()) {
			if (! caps.dependsOnContextItem()) {
				try {
					result = XS_Boolean.effectiveBooleanValue(caps.evaluate());
					if (result) {
						return StepVisibility.Visible;
					} else {
						return StepVisibility.NotVisible;
					}
				} catch (XPathException e) {}
			}
		}
		return StepVisibility.Unknown; 
	}
	
	/**
	 * Asks the parent library first, then this declaration's options, then its libraries. Because
	 * of the short-circuit, evaluation stops at the first option that makes progress, and the rest
	 * wait for a later pass of fixUseWhen.
	 */
	public boolean evaluateOptions(CompilationContext ctx) {
		boolean retVal = false;
		if (getParentDeclaration() instanceof XProcLibraryEvent) {
			retVal = ((XProcLibraryEvent) getParentDeclaration()).evaluateOptions(ctx);
		}
		for (StaticOptionDeclaration declIt : theOptions) {
			retVal = retVal || XProcDeclaringEvent.evaluateOption(declIt, ctx, declaredOptions);
		}
		for (XProcLibraryEvent libraryIt : theLibraries) {			
			retVal = retVal || libraryIt.evaluateOptions(ctx);
		} 
		return retVal;
	}
	
	
	/**
	 * Decides one static option still Unknown. A use-when that is not Visible is stored and gives
	 * false. Otherwise the value comes from ctx.getDefaultOptionValue, or else from the default
	 * expression. The option becomes Visible and enters the map with its value only when every
	 * referenced step and every supplying static option is decided.
	 */
	static boolean evaluateOption(StaticOptionDeclaration theOption, CompilationContext ctx, StaticOptionDeclarationMap map) {
		if (theOption == null || ! theOption.isDeclaredAsStatic()) {
			return false;
		}
		if (theOption.getStepVisibility() != StepVisibility.Unknown) {
			return false;
		}
		if (theOption.getUseWhenExpr() != null) {
			StepVisibility useWhenVisibility = evaluateUseWhen(ctx, theOption.getUseWhenExpr(), map, null);
			// NotVisible is final, while Unknown is retried on later passes.
			if (useWhenVisibility != StepVisibility.Visible) {
				theOption.setStepVisibility(useWhenVisibility);
				return false;
			}
		}
		XdmSequence value = null;
		try {
			value = ctx.getDefaultOptionValue(theOption);
		} catch (XPathException e) {
		}
		if (value == null) {			
			try {
				value = theOption.getDefaultValue().evaluate(null, map, 1, 1, null, true);
			} catch (XPathException e) {
				// XPST0008 means a referenced variable is not in the map yet, so the option waits
				// for a later pass.
				if (e.getExceptionCode() == XPathException.ExceptionCode.XPST0008) {
					return false;
				}
				// Any other evaluation error gives the empty sequence as the value.
				value = EmptySequence.EmptySequence;
			}
		}
		boolean allVisible = true;
		for (XProcDeclaringEvent stepIt : theOption.getDefaultValue().getResolvedSteps()) {
			if (stepIt.getStepVisibility() == StepVisibility.Unknown) {
				allVisible = false;
				break;
			}
		}
		if (allVisible) {
			for (VarOrOptionDeclaration suppliers : theOption.getDefaultValue().getValueSuppliers()) {
				if (suppliers instanceof StaticOptionDeclaration) {
					if (((StaticOptionDeclaration)suppliers).getStepVisibility() == StepVisibility.Unknown) {
						allVisible = false;
						break;
					}
				}
			}
		}
		if (allVisible) {
			theOption.setStepVisibility(StepVisibility.Visible);
			try {
				if (! theOption.getType().matches(value)) {
					// The value is converted to the declared type when it does not already match,
					// and a failed conversion gives the empty sequence.
					value = ValueFactory.convertSequence(value, theOption.getType(), ctx.getXPathEngine().getStaticXQueryContext());
				}
			} catch (XPathException e) { 
				value = EmptySequence.EmptySequence;
			}
			map.addEntry(theOption.getName(), theOption.getType(), value);
			return true;
		}	
		return false;
	}
	

	/**
	 * Carries the XPath error, the source position and the expression text of a use-when that
	 * failed to compile or needed a context item.
	 */
	public static class XPathInUseWhenException extends Exception{

		private static final long serialVersionUID = 1L;
		private final XPathException theException;
		private final XProcEventSourcePosition theSourcePosition;
		private final String theXPathExpression;
		public XPathInUseWhenException(XPathException caught, XProcEventSourcePosition theSourcePosition, String theXPathExpression) {
			this.theException = caught;
			this.theSourcePosition = theSourcePosition;
			this.theXPathExpression = theXPathExpression;
		}
		
		public XPathException getException() {
			return this.theException;
		}
		
		public XProcEventSourcePosition getSourcePosition() {
			return this.theSourcePosition;
		}
		
		public String getXPathExpression() {
			return this.theXPathExpression;
		}
		
	}




}
