/*
 * Models an XProc p:try during compilation. The initial subpipeline is held in an
 * InitialTryPipeline named "!initialTry", alongside an ordered list of catch branches and at most
 * one finally branch. Each compiler pass walks the branches in the same order: initial, then each
 * catch, then finally. Output ports are merged from the branches onto the try's own signature, and
 * primary output declarations are checked for agreement across branches. convertToMoPL then emits
 * a MoPLTryStep holding one group per branch, so catch and finally steps must be added before the
 * later passes, which read the lists as they stand.
 */
package com.dalrovio.morganaxproc3.intermediate;

import com.dalrovio.mopl.addresses.AddressMap;
import com.dalrovio.mopl.steps.MoPLGroupStep;
import com.dalrovio.mopl.steps.MoPLPipeline;
import com.dalrovio.mopl.steps.MoPLSimpleStep;
import com.dalrovio.mopl.steps.MoPLTryStep;
import com.dalrovio.morganaxproc3.XProcConfiguration;
import com.dalrovio.morganaxproc3.binding.PipeBinding;
import com.dalrovio.morganaxproc3.compiler.CompilationContext;
import com.dalrovio.morganaxproc3.compiler.Graph;
import com.dalrovio.morganaxproc3.compiler.PortDeclaration;
import com.dalrovio.morganaxproc3.compiler.StaticError.ErrorCode;
import com.dalrovio.morganaxproc3.compiler.StepDeclaration;
import com.dalrovio.morganaxproc3.compiler.StepSignature;
import com.dalrovio.morganaxproc3.compiler.SubpipelineOwner;
import com.dalrovio.morganaxproc3.compiler.XProcEventSourcePosition;
import com.dalrovio.morganaxproc3.runtime.StaticXProcContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

public class TryStep extends MultiContainerStep {
	/**
	 * Used both as the initial pipeline's step name and as the name of its MoPL group in
	 * convertToMoPL, so the two stay in step.
	 */
	static private final String InitialTryName = "!initialTry";
	final static private QName StepType = new QName ("http://www.w3.org/ns/xproc", "try", "p");
	/**
	 * Only the type is set in the constructor; output ports are added later by declareOutputPorts.
	 */
	final private StepSignature theSignature = new StepSignature ();
	/**
	 * Order matters: checkTry lets only the last catch omit its codes, and convertToMoPL adds
	 * catch groups in this order.
	 */
	private final List<CatchStep> theCatchSteps = new ArrayList<CatchStep> ();
	/**
	 * Null means there is no p:finally; addFinallyStep keeps the first one it is given.
	 */
	private FinallyStep theFinallyStep = null;
	private InitialTryPipeline theInitialPipeline = null;

	public TryStep(SubpipelineOwner myParent, CommonAttributes myCommonAttributes, String name,
			String myHierarchicalName, XProcEventSourcePosition myPosition,
			StaticXProcContext myStaticContext, XProcConfiguration config) {
		super(myParent, myCommonAttributes, name, myPosition, myStaticContext,
				config);
		// The initial pipeline gets its own CommonAttributes, built from the try's and renamed to
		// the fixed internal name.
		CommonAttributes initialCommonAttributes = new CommonAttributes (myCommonAttributes);
		initialCommonAttributes.setStepName(InitialTryName);
		theSignature.setType(StepType);
		// The hierarchical name goes to the initial pipeline, not to the superclass.
		theInitialPipeline = new InitialTryPipeline (this, initialCommonAttributes, myHierarchicalName, myPosition, myStaticContext, config);
	}

	@Override
	public StepSignature getSignature() {
		return theSignature;
	}

	public InitialTryPipeline getInitialPipeline () {
		return theInitialPipeline;
	}
	
	/**
	 * Problems are marked on the context rather than thrown, so every check runs and all errors
	 * are reported. For example, catches with codes {a, b}, then {b}, then none: the second
	 * reports 'b' caught twice, and the third is allowed to have no codes only because it is last.
	 */
	public void checkTry (CompilationContext c, XProcEventSourcePosition position) {
		if (theInitialPipeline.getSubpipeline().isEmpty()) {
			c.markError(ErrorCode.XS0075, position, "p:try needs at least one child step.");
		}
		if (theFinallyStep == null && theCatchSteps.size() == 0) {
			c.markError(ErrorCode.XS0075, position, "p:try needs at least one p:catch or exactly one p:finally.");			
		}
		Set<QName> errors = new HashSet<QName> ();
		for (int fc = 0; fc < theCatchSteps.size(); fc++) {
			CatchStep cs = theCatchSteps.get(fc);
			List<QName> lQName = cs.getQNameList();
			// A null code list means the catch has no code attribute; only the final catch may be
			// like that.
			if (lQName == null && fc != theCatchSteps.size()-1) {
				c.markError(ErrorCode.XS0064, position, "Any but the last p:catch must have a @code attribute.");
				continue;
			}
			if (lQName == null) {
				continue;		
			}
			for (QName name : cs.getQNameList()) {
				// Null entries in a code list are skipped rather than counted as duplicates.
				if (name == null) {
					continue;
				}
				if (errors.contains(name)) {
					c.markError(ErrorCode.XS0064, position, "Error code '"+name.toString()+"' is caught twice.");
					continue;
				}
				errors.add(name);
			}
		}		
	}
	
	/**
	 * Always null: p:try offers no inner primary input port to its children.
	 */
	public PortDeclaration getInnerPrimaryInputPort() {
		return null;
	}

	public void addCatchStep(CatchStep catchStep) {
		theCatchSteps.add(catchStep);
	}

	/**
	 * Returns false and keeps the existing one when a finally is already set; reporting the
	 * duplicate is left to the caller.
	 */
	public boolean addFinallyStep(FinallyStep theFinallyStep) {
		if (this.theFinallyStep != null) {
			return false;
		}
		this.theFinallyStep = theFinallyStep;
		return true;
	}

	/**
	 * Builds the try's outputs as the union of its branches' output ports. Initial ports are taken
	 * first, then catch ports; a name seen again only merges its mediatype. Finally ports are
	 * never merged: one that repeats a name introduced here gets XS0072.
	 */
	public void declareOutputPorts(CompilationContext theContext) {
		// Despite its name, this holds the names of ports newly added from the initial pipeline
		// and the catches, so finally ports can be checked against them.
		HashSet<String> finallyOutputs = new HashSet<String> ();
		for (String name : theInitialPipeline.getSignature().getOutputPortNames()) {
			PortDeclaration pd = theInitialPipeline.getSignature().getOutputPort(name);
			if (getSignature().hasOutputPort(name)) {
				getSignature().getOutputPort(name).addMediatype(pd.getMediatype());
				// For a port already on the signature, the primary flag is overwritten by whether
				// it is the initial pipeline's implicit primary output.
				getSignature().getOutputPort(name).setPrimary(pd == theInitialPipeline.getSignature().getImplicitPrimaryOutputPort());
			} else {
				PortDeclaration newPd = new PortDeclaration (pd, true, false);
				newPd.setPrimary(pd == theInitialPipeline.getSignature().getImplicitPrimaryOutputPort());
				finallyOutputs.add(newPd.getName());
				getSignature().addOutputPort(newPd);
			}
		}
		for (CatchStep cs : theCatchSteps) {
			for (String name : cs.getSignature().getOutputPortNames()) {
				PortDeclaration pd = cs.getSignature().getOutputPort(name);
				if (getSignature().hasOutputPort(name)) {
					getSignature().getOutputPort(name).addMediatype(pd.getMediatype());
				} else {
					PortDeclaration newPd = new PortDeclaration (pd, true, false);
					// A port first introduced by a catch is primary only if it is that catch's
					// implicit primary output; ports merged into an existing name keep their flag.
					newPd.setPrimary(pd == cs.getSignature().getImplicitPrimaryOutputPort());
					finallyOutputs.add(newPd.getName());
					getSignature().addOutputPort(newPd);
				}
			}			
		}
		if (theFinallyStep != null) {
			for (String name : theFinallyStep.getSignature().getOutputPortNames()) {
				PortDeclaration pd = theFinallyStep.getSignature().getOutputPort(name);
				PortDeclaration newPd = new PortDeclaration (pd, true, false);
				if (finallyOutputs.contains(newPd.getName())) {
					theContext.markError(ErrorCode.XS0072, theFinallyStep.getPosition(), "Output port '"+newPd.getName()+"' is already declared on a child of p:try.");
					continue;
				}
				getSignature().addOutputPort(newPd);
			}
		}
	}

	@Override
	public void checkPipeConnections(CompilationContext theContext, Graph theGraph) {
		// Connects every try output to every output of every branch, not just same-named ones.
		// With try outputs result and report and an initial pipeline with result, two connections
		// come from the initial pipeline alone.
		for (String outputName : getSignature().getOutputPortNames()) {
			for (String inputName : theInitialPipeline.getSignature().getOutputPortNames()) {
				PipeBinding binding = new PipeBinding (theInitialPipeline.getDisplayName(), inputName);
				binding.setStructuralName(theInitialPipeline.getStructuralName());
				theGraph.registerConnection(getStructuralName(), getDisplayName(), outputName, binding, getPosition());				
			}
			for (CatchStep cs : theCatchSteps) {
				for (String inputName : cs.getSignature().getOutputPortNames()) {
					PipeBinding binding = new PipeBinding (cs.getDisplayName(), inputName);
					binding.setStructuralName(cs.getStructuralName());
					theGraph.registerConnection(getStructuralName(), getDisplayName(), outputName, binding, getPosition());				
				}
			}
			if (theFinallyStep != null) {
				for (String inputName : theFinallyStep.getSignature().getOutputPortNames()) {
					PipeBinding binding = new PipeBinding (theFinallyStep.getDisplayName(), inputName);
					binding.setStructuralName(theFinallyStep.getStructuralName());
					theGraph.registerConnection(getStructuralName(), getDisplayName(), outputName, binding, getPosition());
				}
			}
		}
		// Once the try-level connections are registered, each branch's subpipeline is checked with
		// that branch as its owner.
		theInitialPipeline.getSubpipeline().checkPipeConnections(theInitialPipeline, theContext, theGraph);
		for (CatchStep cs : theCatchSteps) {
			cs.getSubpipeline().checkPipeConnections(cs, theContext, theGraph);
		}
		if (theFinallyStep != null) {
			theFinallyStep.getSubpipeline().checkPipeConnections(theFinallyStep, theContext, theGraph);
		}
	}

	@Override
	public void checkStepNames (CompilationContext theContext) {
		// Each branch's own name is checked in the try's scope before its inner steps are checked.
		checkStepName(theInitialPipeline.getDisplayName(), theInitialPipeline.getPosition(), theContext);
		theInitialPipeline.checkStepNames(theContext);
		for (CatchStep cs : theCatchSteps) {
			checkStepName(cs.getDisplayName(), cs.getPosition(), theContext);
			cs.checkStepNames(theContext);
		}
		if (theFinallyStep != null) {
			checkStepName(theFinallyStep.getDisplayName(), theFinallyStep.getPosition(), theContext);
			theFinallyStep.checkStepNames(theContext);
		}
	}

	@Override
	public void checkAtomicStepSignatures(StepDeclaration pd,
			CompilationContext c) {
		// Atomic step signatures are checked inside every branch against the same declaration.
		theInitialPipeline.getSubpipeline().checkAtomicStepSignatures(pd, c);
		for (CatchStep cs : theCatchSteps) {
			cs.getSubpipeline().checkAtomicStepSignatures(pd, c);
		}
		if (theFinallyStep != null) {
			theFinallyStep.getSubpipeline().checkAtomicStepSignatures(pd, c);
		}
	}

	@Override
	public void fixConnections(CompilationContext theContext, PortDeclaration eco, String myName, String myHierarchicName) {
		// The initial subpipeline is fixed with the try's own eco, while catches and finally use
		// their own implicit primary input port. The manufactured-output flags gathered here
		// decide the finally check below.
		theInitialPipeline.getSubpipeline().fixConnections(theContext, eco, theInitialPipeline, theInitialPipeline, myName, myHierarchicName);
		boolean initialHasManufacturedOutput = fixNonStepWrapperConnections(theInitialPipeline, theContext, false);

		// The initial pipeline's primary output is the reference that each catch's primary
		// declaration is compared against.
		PortDeclaration implicitPrimaryOutputPort = theInitialPipeline.getSignature().getImplicitPrimaryOutputPort();
		boolean catchHasManufacturedOutput = false;
		for (CatchStep cs : theCatchSteps) {
			cs.getSubpipeline().fixConnections(theContext, cs.getSignature().getImplicitPrimaryInputPort(), cs, cs, cs.getName(), cs.getStructuralName());
			// With |=, one catch reporting a manufactured output is enough to set the flag for all
			// catches.
			catchHasManufacturedOutput |= fixNonStepWrapperConnections(cs, theContext, false);
			PortDeclaration catchImplicitPrimaryOutputPort = cs.getSignature().getImplicitPrimaryOutputPort();
			// The initial pipeline has no primary output, so a catch that declares one breaks
			// agreement.
			if (implicitPrimaryOutputPort == null && catchImplicitPrimaryOutputPort != null) {
				theContext.markError(ErrorCode.XS0102, cs.getPosition (),
						"Output port '"+catchImplicitPrimaryOutputPort.getName()+"' cannot be primary because all children of p:try needs to have the same declaration.");
			} else if (implicitPrimaryOutputPort != null) {
				// Looks up the catch's port that has the same name as the initial pipeline's
				// primary port.
				PortDeclaration catchPort = cs.getSignature().getOutputPort(implicitPrimaryOutputPort.getName());
				if (catchPort != null && catchPort.isNonPrimary()) {
					theContext.markError(ErrorCode.XS0102, cs.getPosition (),
							"Output port '"+catchPort.getName()+"' is declared primary by one child of p:try, so has to be primary on all children.");
				}
				// The message depends on whether the initial primary is the unnamed port or a
				// named one.
				if (catchPort == null) {
					if (PortDeclaration.UnnamedPortName.equals(implicitPrimaryOutputPort.getName())) {
						theContext.markError(ErrorCode.XS0102, cs.getPosition (),
								"As p:try's initial subpipeline has an anonymous primary output port, p:catch must have an anonymous primary output port too.");	
					} else {
						theContext.markError(ErrorCode.XS0102, cs.getPosition (),
								"p:catch must declare output port '"+implicitPrimaryOutputPort.getName()+"' as primary because it is primary on another child.");
					}
				} else if (!catchPort.isNonPrimary() && catchImplicitPrimaryOutputPort == null) {
						// The catch has the same-named port and does not mark it non-primary, yet
						// has no implicit primary output, so the port is still not primary there.
						theContext.markError(ErrorCode.XS0102, cs.getPosition (),
								"p:catch must declare output port '"+implicitPrimaryOutputPort.getName()+"' as primary because it is primary on another child.");
				} else if (catchImplicitPrimaryOutputPort != null && !catchImplicitPrimaryOutputPort.getName().equals(implicitPrimaryOutputPort.getName())) {
						// The catch makes a differently named port primary, which conflicts with
						// the initial pipeline's choice.
						theContext.markError(ErrorCode.XS0102, cs.getPosition (),
								"Output port '"+implicitPrimaryOutputPort.getName()+"' is declared primary by one child of p:try, so '"+catchImplicitPrimaryOutputPort.getName() +"' is not allowed to be primary.");					
				}
			}
		}
		if (theFinallyStep != null) {
			theFinallyStep.getSubpipeline().fixConnections(theContext, theFinallyStep.getSignature().getImplicitPrimaryInputPort(),
					theFinallyStep, theFinallyStep, theFinallyStep.getDisplayName(), theFinallyStep.getStructuralName());
			// The finally's fixNonStepWrapperConnections call always runs because it is the left
			// operand; the error is raised only when it and the initial pipeline or some catch all
			// report a manufactured output.
			if (fixNonStepWrapperConnections(theFinallyStep, theContext, false) && (initialHasManufacturedOutput || catchHasManufacturedOutput)) {
				theContext.markError(ErrorCode.XS0072, theFinallyStep.getPosition (),
						"p:finally must declare an output port because either the initial pipeline or a p:catch already has an implicit manufactured output port.");				
			}
			// Any primary output on p:finally is an error, independent of the other branches.
			if (theFinallyStep.getSignature().getImplicitPrimaryOutputPort() != null) {
				theContext.markError(ErrorCode.XS0112, theFinallyStep.getPosition (), 
						"No output port of p:finally might be declared as primary.");				
			}
		}
	}

	@Override
	public void checkInputPortsConnected (CompilationContext theContext) {
		// The try's own inputs are checked first, then those of each branch.
		super.checkInputPortsConnected(theContext);
		theInitialPipeline.checkInputPortsConnected(theContext);
		for (CatchStep cs : theCatchSteps) {
			cs.checkInputPortsConnected(theContext);
		}
		if (theFinallyStep != null) {
			theFinallyStep.checkInputPortsConnected(theContext);
		}
	}
	
	@Override
	public void invert(XProcConfiguration config, CompilationContext theContext) {
		// After inverting each branch's subpipeline, every branch output is mapped to the
		// same-named outgoing port, matching the by-name ports built in declareOutputPorts.
		theInitialPipeline.getSubpipeline().invert(theInitialPipeline, config, theContext);
		for (String name : theInitialPipeline.getSignature().getOutputPortNames()) {
			theInitialPipeline.addOutgoing (name, name);
		}
		for (CatchStep cs : theCatchSteps) {
			cs.getSubpipeline().invert(cs, config, theContext);
			for (String name : cs.getSignature().getOutputPortNames()) {
				cs.addOutgoing (name, name);
			}
		}
		if (theFinallyStep != null) {
			theFinallyStep.getSubpipeline().invert(theFinallyStep, config, theContext);
			for (String name : theFinallyStep.getSignature().getOutputPortNames()) {
				theFinallyStep.addOutgoing (name, name);
			}
		}		
	}
	
	@Override
	public List<MoPLSimpleStep> convertToMoPL(CompilationContext theContext, MoPLPipeline ownerPipeline) {
		// Collects common-attribute expressions and startup hooks from the try and its branches,
		// with the MoPLTryStep itself appended last.
		List<MoPLSimpleStep> startups = new ArrayList<MoPLSimpleStep> ();
		AddressMap incomings = getIncomings();
		startups.addAll(makeCommonAttributeExpression(theContext));
		// The expected message count is incomings plus common-attribute messages plus depends; for
		// example, 2 incomings, 1 common-attribute message and no depends expect 3.
		MoPLTryStep myStep = new MoPLTryStep (getDisplayName(), incomings.size()+getNumberOfCommonAttributesMessages()+getNumberOfDepends(),
				getStaticContext(), getStartupHooks());
		startups.addAll(makeStartupHooks(myStep, this));
		myStep.addOutgoing (getOutgoings());
		myStep.addTarget (getTargets());
		myStep.addIncomings(incomings);
		myStep.addOutputAssertions(theContext.getOutputAssertions(theSignature));
		AddressMap initialIncomings = theInitialPipeline.getIncomings();
		// The initial group uses the try's static context and startup hooks, and startup steps are
		// collected only for the catch and finally groups.
		MoPLGroupStep initialGroup = new MoPLGroupStep (InitialTryName,
				theInitialPipeline.getExpectedMessages(), getStaticContext(), getStartupHooks(), false);
		CompoundStep.deconstructOutput(initialGroup, theInitialPipeline, theInitialPipeline.getRetargetMap(), theContext.getXPathVersion());
		initialGroup.addIncoming(initialIncomings);
		initialGroup.addOutgoing(theInitialPipeline.getOutgoings());
		initialGroup.addOutputAssertions(theContext.getOutputAssertions(theInitialPipeline.getSignature()));
		// The initial group's outgoings are set before its subpipeline is converted, while catch
		// groups get theirs after.
		theInitialPipeline.getSubpipeline().convertToMoPL(initialGroup, theContext, ownerPipeline);
		myStep.addGroup(initialGroup);
		for (CatchStep cs : theCatchSteps) {
			AddressMap catchIncomings = cs.getIncomings();
			MoPLGroupStep catchGroup = new MoPLGroupStep (cs.getName(),
					cs.getExpectedMessages(), cs.getStaticContext(), cs.getStartupHooks(), false);
			startups.addAll(makeStartupHooks(catchGroup, cs));
			CompoundStep.deconstructOutput(catchGroup, cs, cs.getRetargetMap(), theContext.getXPathVersion());
			catchGroup.addIncoming(catchIncomings);
			cs.getSubpipeline().convertToMoPL(catchGroup, theContext, ownerPipeline);
			catchGroup.addOutgoing (cs.getOutgoings());
			catchGroup.addOutputAssertions(theContext.getOutputAssertions(cs.getSignature()));
			// Each catch group is registered with its catch's string list, in the order the
			// catches were added.
			myStep.addCatchGroup (cs.getStringList(), catchGroup);
		}
		if (theFinallyStep != null) {
			AddressMap finallyIncomings = theFinallyStep.getIncomings();
			MoPLGroupStep finallyGroup = new MoPLGroupStep (theFinallyStep.getName(),
					theFinallyStep.getExpectedMessages(), theFinallyStep.getStaticContext(), theFinallyStep.getStartupHooks(), false);
			startups.addAll(makeStartupHooks(finallyGroup, theFinallyStep));
			CompoundStep.deconstructOutput(finallyGroup, theFinallyStep, theFinallyStep.getRetargetMap(), theContext.getXPathVersion());
			finallyGroup.addIncoming(finallyIncomings);
			finallyGroup.addOutgoing (theFinallyStep.getOutgoings());
			finallyGroup.addOutputAssertions(theContext.getOutputAssertions(theFinallyStep.getSignature()));
			theFinallyStep.getSubpipeline().convertToMoPL(finallyGroup, theContext, ownerPipeline);
			// Finally is attached with addFinally, separately from the catch groups.
			myStep.addFinally (finallyGroup);			
		}
		// Added after every branch's startups, so the try step is always the last entry in the
		// returned list.
		startups.add(myStep);
		return startups;
	}

}
