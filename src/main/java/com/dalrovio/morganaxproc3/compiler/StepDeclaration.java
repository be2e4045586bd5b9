/*
 * Holds one declared step during compilation: the step's own signature, a subpipeline of step
 * calls, a tree of nested declarations, and the imports used to resolve step types. Type lookup
 * walks outward through parent units and then tries units reached by circular imports. compile is
 * the entry point. It fills empty subpipelines, runs static checks over this declaration and its
 * nested ones, and only when no error was marked inverts connections and converts the tree into
 * MoPL pipelines. Per-declaration counters produce unique fabricated names for incomings and
 * steps.
 */
package com.dalrovio.morganaxproc3.compiler;

import com.dalrovio.mopl.addresses.Address;
import com.dalrovio.mopl.addresses.AddressList;
import com.dalrovio.mopl.addresses.AddressMap;
import com.dalrovio.mopl.steps.MoPLPipeline;
import com.dalrovio.mopl.steps.MoPLSimpleStep;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxproc3.XProcConfiguration;
import com.dalrovio.morganaxproc3.XProcEngine;
import com.dalrovio.morganaxproc3.binding.Binding;
import com.dalrovio.morganaxproc3.binding.BindingSequence;
import com.dalrovio.morganaxproc3.binding.PipeBinding;
import com.dalrovio.morganaxproc3.functions.P_Urify;
import com.dalrovio.morganaxproc3.intermediate.AtomicXProcStepCall;
import com.dalrovio.morganaxproc3.intermediate.OutputPortOwner;
import com.dalrovio.morganaxproc3.intermediate.Step;
import com.dalrovio.morganaxproc3.runtime.EnhancedStaticXProcContext;
import com.dalrovio.morganaxproc3.runtime.StaticXProcContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

public class StepDeclaration extends StepSignature implements CompilationUnit, SubpipelineOwner, OutputPortOwner {

	/**
	 * nextIncomingName appends a counter to this prefix, so the first call gives
	 * "fabric-incoming-0".
	 */
	public static final String FabricatedIncomingName = "fabric-incoming-";

	/**
	 * nextStepName appends a counter to this prefix, so the first call gives "!fabric-step-0".
	 */
	public static final String FabricatedStepName = "!fabric-step-";
	
	private final XS_AnyURI theURI;
	
	private final XProcEventSourcePosition theSourcePosition;

	private final Subpipeline theSubpipeline = new Subpipeline(this);

	/**
	 * Every nested declaration, imported or not, in the order declared; checks and MoPL conversion
	 * recurse through this list.
	 */
	private final List<StepDeclaration> theStepDeclarations = new ArrayList<StepDeclaration>();
	
	/**
	 * Only the non-imported nested declarations; the duplicate-type checks walk this list, so
	 * imported declarations are never reported as duplicates.
	 */
	private final List<StepDeclaration> theInscopeDeclarations = new ArrayList<StepDeclaration>();

	/**
	 * Non-private nested declarations keyed by type; declareStep uses it to reject a second
	 * declaration of the same type.
	 */
	private final HashMap<QName,StepDeclaration> theStepMap = new HashMap<QName, StepDeclaration>();

	/**
	 * Entries are normalized with P_Urify.normalize, and lookups in isAlreadyImported normalize
	 * the same way, so the two stay comparable.
	 */
	private final HashSet<XS_AnyURI> theImportedBaseURIs = new HashSet<XS_AnyURI>();
	
	/**
	 * Stored as given, without normalization, and compared with ancestor unit URIs in
	 * resolveCircularImport.
	 */
	private final HashSet<XS_AnyURI> theCircularImportURIs = new HashSet<XS_AnyURI>();
	
	/**
	 * Maps keys to source addresses; filled by addIncoming and, during conversion, by one entry
	 * for each consumer of a dynamic option.
	 */
	private final AddressMap incomings = new AddressMap();
	
	private final CompilationUnit theParentStep;

	private final StaticXProcContext theStaticContext;

	private XS_AnyURI theUnitURI = null;
	
	private final RetargetMap theRetargetMap = new RetargetMap();
	
	private final String theStructuralName;
		
	/**
	 * Raised once per distinct name in registerVariableOrOptionConnection; setExpectedMessages
	 * overwrites it.
	 */
	private int expectedMessages = 0;
	
	private boolean psviRequired = false;
	
	private XProcParser.Visibility visibility = XProcParser.Visibility.Public;

	private int nextIncomingName = 0;

	private int nextStepName = 0;

	private String displayName = null;
	
	private boolean isImportedHead = false;
	
	private Map<QName,String> theExtensionAttributes = null;
	
	/**
	 * Names already counted into expectedMessages, so repeated registrations do not count twice.
	 */
	private final Set<String> theConnectedVariablesOrOption = new HashSet<String>();

	StepDeclaration(CompilationUnit aParentStep, XS_AnyURI aURI, String aStructuralName, StaticXProcContext aStaticContext, XProcEventSourcePosition aSourcePosition) {
		super();
		theStructuralName = aStructuralName;
		theURI = aURI;
		theParentStep = aParentStep;
		theSourcePosition = aSourcePosition;
		theStaticContext = aStaticContext;
	}

	/**
	 * The map is created on the first addExtensionAttribute, so null means either no attributes at
	 * all or no value for this name.
	 */
	public String getExtensionAttribute(QName name) {
		if (theExtensionAttributes == null) return null;
		return theExtensionAttributes.get(name);
	}

	public void addExtensionAttribute(QName name, String value) {
		if (theExtensionAttributes == null) {
			theExtensionAttributes = new HashMap<QName, String>();
		}
		theExtensionAttributes.put(name, value);
	}

	public void setIsImportedHead() {
		isImportedHead = true;
	}

	public boolean isImportedHead() {
		return isImportedHead;
	}

	public CompilationUnit getParentUnit() {
		return theParentStep;
	}

	public String getBaseURI() {
		return theURI.toString();
	}
	
	public void setUnitURI(XS_AnyURI aURI) {
		theUnitURI = aURI;
	}
	
	public XS_AnyURI getUnitURI() {
		return theUnitURI;
	}

	@Override
	public int getExpectedMessages() {
		return expectedMessages;
	}

	public boolean getPSVIRequired() {
		return psviRequired;
	}
	
	@Override
	public void setExpectedMessages(int aValue) {
		expectedMessages = aValue;
	}

	@Override
	public void registerVariableOrOptionConnection(String aName) {
		// Registering "a" twice starting from 0 leaves expectedMessages at 1.
		if (!theConnectedVariablesOrOption.contains(aName)) {
			theConnectedVariablesOrOption.add(aName);
			expectedMessages++;
		}
	}

	/**
	 * With recurse set, the check climbs through parent units until one of them reports the URI or
	 * the root is passed.
	 */
	public boolean isAlreadyImported(XS_AnyURI aBaseURI, boolean recurse) {
		if (theImportedBaseURIs.contains(P_Urify.normalize(aBaseURI))) return true;
		if (theParentStep != null && recurse)
			return theParentStep.isAlreadyImported(aBaseURI, true);
		return false;
	}

	public void addImportedBaseURI(XS_AnyURI aBaseURI) {
		theImportedBaseURIs.add(P_Urify.normalize(aBaseURI));
	}
	
	public void markCircularImport(XS_AnyURI aBaseURI) {
		theCircularImportURIs.add(aBaseURI);
	}
	
	/**
	 * Always null, so a search through outer scopes ends at a declaration.
	 */
	public SubpipelineOwner getOuterScope() {
		return null;
	}

	public String nextIncomingName() {
		return FabricatedIncomingName + nextIncomingName++;
	}

	public Step getStep(String aStepName) {
		return theSubpipeline.getStep(aStepName);
	}

	public void setDisplayName(String aDisplayName) {
		displayName = aDisplayName;
	}

	/**
	 * Falls back to the structural name when no display name was set.
	 */
	public String getDisplayName() {
		if (displayName != null) return displayName;
		return theStructuralName;
	}

	public String getStructuralName() {
		return theStructuralName;
	}

	public XProcEventSourcePosition getPosition() {
		return theSourcePosition;
	}

	public RetargetMap getRetargetMap() {
		return theRetargetMap;
	}
	
	/**
	 * For each circularly imported URI, finds the matching ancestor unit and asks it for the type;
	 * a match is returned only when public, otherwise the next URI is tried. The set is a HashSet,
	 * so when several URIs could supply the type, which one wins follows its iteration order.
	 */
	public StepDeclaration resolveCircularImport(QName aType) {
		for (XS_AnyURI uri : theCircularImportURIs) {
			CompilationUnit p = theParentStep;
			CompilationUnit importingUnit = null;
			// the outermost ancestor unit with this URI wins
			while (p != null) {
				if (uri.equals(p.getUnitURI()))
					importingUnit = p;
				p = p.getParentUnit();
			}
			if (importingUnit != null) {
				StepDeclaration dcl = importingUnit.getExtensionStep(aType);
				if (dcl != null) {
					if (dcl.getVisibility() == XProcParser.Visibility.Public)
						return dcl;
				}
			}
		}
		return null;
	}
		
	/**
	 * Search order is this step's own type, then its map of nested declarations, then the parent
	 * unit. An imported head stops there, so lookups from inside an imported library do not reach
	 * the importer's declarations. aType must be non-null, since equals is called on it.
	 */
	public StepDeclaration getExtensionStep(QName aType) {
		if (aType.equals(getSignature().getType())) return this;
		if (theStepMap.containsKey(aType)) return theStepMap.get(aType);
		if (theParentStep != null && ! isImportedHead()) {
			StepDeclaration dcl = theParentStep.getExtensionStep(aType);
			if (dcl != null) return dcl;
			// Reached only when the parent chain found nothing.
			return theParentStep.resolveCircularImport(aType);
		}
		return null;
	}

	public void setPSVIRequired(boolean aValue) {
		psviRequired = aValue;
	}
	
	public void setVisibility(XProcParser.Visibility aVisibility) {
		visibility = aVisibility;
	}
	
	public XProcParser.Visibility getVisibility() {
		return visibility;
	}
	
	public Subpipeline getSubpipeline() {
		return theSubpipeline;
	}

	public void addIncoming(String aKey, String aStepName, String aPortName) {
		incomings.add(aKey, new Address(aStepName, aPortName));
	}

	public StepSignature getSignature() {
		return this;
	}

	/**
	 * Uses QName.toString, which renders as "{namespace}local", so base "file:/a.xpl" and type x
	 * in namespace n give "file:/a.xpl-{n}x".
	 */
	public String getQualifiedStepType() {
		return theURI.toString() + '-' + getSignature().getType().toString();
	}
	
	/**
	 * Nested declarations are checked before this declaration's own subpipeline; the same
	 * child-first order holds for the other recursive passes below.
	 */
	private void checkPortsConnected(CompilationContext aCompilationContext) {
		for (StepDeclaration s : theStepDeclarations)
			s.checkPortsConnected(aCompilationContext);
		theSubpipeline.checkInputPortsConnected(aCompilationContext);
	}
	
	/**
	 * This declaration is passed as both owner arguments, together with its implicit primary input
	 * port and names, so unconnected inputs can default to it.
	 */
	private void fixConnections(CompilationContext aCtxt) {
		for (StepDeclaration s : theStepDeclarations)
			s.fixConnections(aCtxt);
		theSubpipeline.fixConnections(aCtxt, getImplicitPrimaryInputPort(), this, this, getDisplayName(), getStructuralName());
	}

	private void invertConnections(XProcConfiguration aConfiguration, CompilationContext aCompilationContext) {
		for (StepDeclaration s : theStepDeclarations)
			s.invertConnections(aConfiguration, aCompilationContext);
		theSubpipeline.invert(this, aConfiguration, aCompilationContext);
	}

	private void checkPipeConnections(CompilationContext aCompilationContext) {
		for (StepDeclaration s : theStepDeclarations)
			s.checkPipeConnections(aCompilationContext);
		// One graph for each declaration, bracketed by startSubGraph and endSubGraph, so each
		// level's connections are checked for cycles on their own.
		Graph theGraph = aCompilationContext.getConfiguration().makeGraph();
		theGraph.startSubGraph();
		theSubpipeline.checkPipeConnections(this, aCompilationContext, theGraph);
		// Errors marked by nested declarations or earlier checks also suppress the dump and cycle
		// search, so a cycle is reported only on otherwise error-free input.
		if (! aCompilationContext.hasErrors()) {
			theGraph.dump(aCompilationContext.getConfiguration().getGraphDumpStream());
			List<Graph.Node> cycles = theGraph.findCycles();
			if (cycles.size() != 0) {
				StringBuilder sb = new StringBuilder();
				for (Graph.Node n : cycles) {
					// Node name lists are joined with single spaces into the XS0001 message.
					if (sb.length() != 0) sb.append(" ");
					sb.append(n.getNodeNames().toString());
				}
				aCompilationContext.markError(StaticError.ErrorCode.XS0001, theSourcePosition, "There is a loop in the step connections: " + sb.toString());	
			}
		}
		theGraph.endSubGraph();
	}

	public void checkStepNames(CompilationContext aCompilationContext) {
		theSubpipeline.checkStepNames(aCompilationContext);
	}
	
	/**
	 * An empty subpipeline receives a placeholder atomic call of type empty-subpipeline-error, so
	 * later passes always see at least one step.
	 */
	private void fixEmptySubpipeline(XProcConfiguration aConfiguration) {
		for (StepDeclaration s : theStepDeclarations)
			s.fixEmptySubpipeline(aConfiguration);
		if (theSubpipeline.isEmpty()) {
			Step step = new AtomicXProcStepCall("!empty-pipeline-error", "!empty-pipeline-error", 
				new QName("http://www.xml-project.com/morganaxproc", "empty-subpipeline-error"),
				theSourcePosition, new EnhancedStaticXProcContext(theStaticContext, XProcEngine.TheDefaultXPathVersion), null, null, aConfiguration, 0L);
			theSubpipeline.addStep(step);			
		}
	}

	/**
	 * The order matters: empty subpipelines are filled before checks, connections are fixed before
	 * pipe and port checks, and inversion and conversion run only when no error was marked.
	 */
	public List<PipelineDescriptor> compile(CompilationContext aCompilationContext, MoPLPipeline aPipeline) {
		for (StepDeclaration s : theStepDeclarations)
			s.fixEmptySubpipeline(aCompilationContext.getConfiguration());
		fixEmptySubpipeline(aCompilationContext.getConfiguration());
		checkStepTypeUniqueness(aCompilationContext);
		checkAtomicStepSignatures(aCompilationContext);
		checkStepNames(aCompilationContext);
		fixConnections(aCompilationContext);
		checkPipeConnections(aCompilationContext);
		checkPortsConnected(aCompilationContext);
		if (! aCompilationContext.hasErrors()) {
			invertConnections(aCompilationContext.getConfiguration(), aCompilationContext);
			return convertToMoPL(aCompilationContext, aPipeline);
		}
		// On any error the caller gets an empty list rather than a partial pipeline.
		return new ArrayList<PipelineDescriptor>();
	}
	
	/**
	 * For each in-scope declaration s, every in-scope sibling t, s included, searches its own
	 * in-scope subtree for s's type and reports t's position as the conflict; then s is checked
	 * recursively.
	 */
	private void checkStepTypeUniqueness(CompilationContext aCompilationContext) {
		for (StepDeclaration s: theInscopeDeclarations) {
			QName aType = s.getType();
			for (StepDeclaration t: theInscopeDeclarations) {
				t.checkTypeNotDeclared(aCompilationContext, aType, t.getPosition());	
			}
			s.checkStepTypeUniqueness(aCompilationContext);
		}
	}
	
	/**
	 * Marks XS0036 at each nested in-scope declaration with the type, at any depth.
	 */
	private void checkTypeNotDeclared(CompilationContext aCompilationContext, QName aType, XProcEventSourcePosition aConflictswithPosition) {
		for (StepDeclaration s: theInscopeDeclarations) {
			if (s.getType() != null && s.getType().equals(aType))
				aCompilationContext.markError(StaticError.ErrorCode.XS0036, s.getPosition(), "Step type '" + s.getType().toString() 
						+ "' declared twice in the same scope. See: " + aConflictswithPosition.toString());
			s.checkTypeNotDeclared(aCompilationContext, aType, s.getPosition());
		}
	}

	private void checkAtomicStepSignatures(CompilationContext aCompilationContext) {
		for (StepDeclaration s : theStepDeclarations) {
			s.checkAtomicStepSignatures(aCompilationContext);
		}
		theSubpipeline.checkAtomicStepSignatures(this, aCompilationContext);		
	}

	/**
	 * Builds a single MoPLPipeline named by display name and qualified type, with each nested
	 * declaration's pipeline registered under that child's qualified type.
	 */
	private List<PipelineDescriptor> convertToMoPL(CompilationContext aContext, MoPLPipeline aPipeline) {
		List<PipelineDescriptor> result = new ArrayList<PipelineDescriptor>();
		MoPLPipeline stepPipeline = new MoPLPipeline(getDisplayName(), getQualifiedStepType(), aPipeline, theStaticContext, null);
		for (StepDeclaration sd : theStepDeclarations) {
			List<PipelineDescriptor> d = sd.convertToMoPL(aContext, stepPipeline);
			if (d.size() == 1) {
				stepPipeline.addPipeline(sd.getQualifiedStepType(), d.get(0).getPipeline());
			}
		}
		// Each dynamic option adds one incoming per consumer, keyed by the option's EQName,
		// pointing at that consumer step and the option name as its port.
		for (OptionDeclaration od : getSignature().getDeclaredDynamicOptions()) {
			for (String cons : od.getConsumers()) {
				String optionName = Address.makeToEQName(od.getName());
				incomings.add(Address.makeToEQName(od.getName()), new Address(cons, optionName));
			}
		}
		stepPipeline.addIncoming(incomings);		
		// Pipe bindings on an output port become addresses directly. Any other binding is broken
		// into steps named "<display>-<port>-output-<n>", and the last step's "result" port is
		// used. A recipe is added only when a port ends up with more than one source: one pipe
		// plus one inline binding give two addresses and thus a recipe.
		for (String aPortName : getOutputPortNames()) {
			int cnt = 0;
			AddressList outgoings = null;
			Address anAddress = new Address(getDisplayName(), aPortName);
			PortDeclaration aPortDecl = getOutputPort(aPortName);
			BindingSequence aSequence = aPortDecl.getBinding();
			if (aSequence != null) {
				for (Binding b : aSequence.getBindings()) {
					if (b instanceof PipeBinding) {
						PipeBinding pb = (PipeBinding)b;
						Address addr = new Address(pb.getStepName(), pb.getPortName());
						if (outgoings == null)
							outgoings = new AddressList(addr);
						else
							outgoings.add(addr, false);
					} else {
						String tailName = getDisplayName() + '-' + aPortDecl.getName() + "-output-" + cnt++;
						List<MoPLSimpleStep> steps = Step.deconstructBinding(
								b, getSignature().getType(), theStaticContext, null, tailName, anAddress, false, 0, aContext.getXPathVersion());
						if (steps.size() != 0) {
							MoPLSimpleStep lastStep = steps.get(steps.size()-1);
							Address addr = new Address(lastStep.getStepName(), "result");
							if (outgoings == null) outgoings = new AddressList(addr);
							else outgoings.add(addr, true);
							stepPipeline.addSteps(steps);
						}
					}
				}
			}
			if (outgoings != null && outgoings.size() > 1)
				stepPipeline.addRecipe(aPortName, outgoings);
		}
		// Every declared output port becomes a known outbox, whether it has bindings or not.
		for (String aPortName : getSignature().getOutputPortNames()) {
			stepPipeline.addKnownOutbox(aPortName);
		}
		theSubpipeline.convertToMoPL(stepPipeline, aContext, stepPipeline);
		stepPipeline.addOutputAssertions(aContext.getOutputAssertions(getSignature()));
		PipelineDescriptor d = new PipelineDescriptor(getSignature(), stepPipeline);
		result.add(d);
		return result;
	}

	/**
	 * Starts at this declaration itself, so a nested declaration can reuse neither its own type
	 * nor any enclosing declaration's type.
	 */
	private boolean isParentStepHasType(QName aType) {
		CompilationUnit I = this;
		while (I != null) {
			if (I instanceof StepDeclaration && ((StepSignature)I).getType().equals(aType))
				return true;
			I = I.getParentUnit();
		}
		return false;
	}
	
	/**
	 * Returns true without adding anything when a non-private import repeats a type already mapped
	 * from the same base URI. Returns false when a non-private declaration's type is already
	 * mapped, or when any enclosing declaration has the type. Because && binds tighter than ||,
	 * the enclosing-type check applies to private declarations too. Only typed, non-private
	 * declarations enter the map.
	 */
	public boolean declareStep(StepDeclaration aDeclaration, boolean isImport) {
		if (isImport && aDeclaration.getVisibility() != XProcParser.Visibility.Private) {
			StepDeclaration theDecl = theStepMap.get(aDeclaration.getType());
			if (theDecl != null && theDecl.getBaseURI().equals(aDeclaration.getBaseURI()))
				return true;
		}
		if (aDeclaration.getVisibility() != XProcParser.Visibility.Private && theStepMap.containsKey(aDeclaration.getType()) || isParentStepHasType(aDeclaration.getType()))
			return false;
		theStepDeclarations.add(aDeclaration);
		if (! isImport) {
			theInscopeDeclarations.add(aDeclaration);
		}
		if (aDeclaration.getType() != null && aDeclaration.getVisibility() != XProcParser.Visibility.Private) {
			theStepMap.put(aDeclaration.getType(), aDeclaration);
		}
		return true;
	}

	public boolean addStep(Step aStep) {
		return theSubpipeline.addStep(aStep);
	}

	public String nextStepName() {
		return FabricatedStepName + nextStepName++;
	}

	public StaticXProcContext getStaticContext() {
		return theStaticContext;
	}

	/**
	 * Delegates to theRetargetMap, which getRetargetMap also exposes.
	 */
	public void addRetarget(String aPort, PipeBinding aBinding,	String aValue) {
		theRetargetMap.addRetarget(aPort, aBinding, aValue);
	}
	
}
