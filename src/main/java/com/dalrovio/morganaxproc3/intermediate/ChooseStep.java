/*
 * Compiles an XProc p:choose, or a p:if when built with the if rules, whose branches are WhenStep
 * children and an optional OtherwiseStep. The compilation passes reach the branches through the
 * overridden check, fix, invert and convert methods. Each of these handles the choose-level wiring
 * first and then delegates to the branch subpipelines. fixConnections records which when branches
 * lack a context binding of their own, fills a shared global binding for them, may generate a
 * default otherwise branch, and checks that the branches agree on the primary output. invert and
 * convertToMoPL must agree on the producer names "<name>-when-producer-<index>" and
 * "<name>-when-producer-default"; convertToMoPL turns these into MoPL steps that evaluate each
 * test and feed its boolean to the MoPL choose step.
 */
package com.dalrovio.morganaxproc3.intermediate;

import com.dalrovio.mopl.addresses.Address;
import com.dalrovio.mopl.addresses.AddressList;
import com.dalrovio.mopl.addresses.AddressMap;
import com.dalrovio.mopl.steps.MoPLChooseStep;
import com.dalrovio.mopl.steps.MoPLGroupStep;
import com.dalrovio.mopl.steps.MoPLLibraryStep;
import com.dalrovio.mopl.steps.MoPLPipeline;
import com.dalrovio.mopl.steps.MoPLSimpleStep;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxproc3.XProcConfiguration;
import com.dalrovio.morganaxproc3.binding.Binding;
import com.dalrovio.morganaxproc3.binding.BindingSequence;
import com.dalrovio.morganaxproc3.binding.MediatypeChecker;
import com.dalrovio.morganaxproc3.binding.PipeBinding;
import com.dalrovio.morganaxproc3.binding.VariableBinding;
import com.dalrovio.morganaxproc3.compiler.CompilationContext;
import com.dalrovio.morganaxproc3.compiler.Graph;
import com.dalrovio.morganaxproc3.compiler.PortDeclaration;
import com.dalrovio.morganaxproc3.compiler.StaticError;
import com.dalrovio.morganaxproc3.compiler.StaticOptionDeclarationMap;
import com.dalrovio.morganaxproc3.compiler.StepDeclaration;
import com.dalrovio.morganaxproc3.compiler.StepSignature;
import com.dalrovio.morganaxproc3.compiler.Subpipeline;
import com.dalrovio.morganaxproc3.compiler.SubpipelineOwner;
import com.dalrovio.morganaxproc3.compiler.VarOrOptionDeclaration;
import com.dalrovio.morganaxproc3.compiler.XProcEventSourcePosition;
import com.dalrovio.morganaxproc3.mopl_systemsteps.SimpleRelayer;
import com.dalrovio.morganaxproc3.mopl_systemsteps.ValueProducer;
import com.dalrovio.morganaxproc3.runtime.EnhancedStaticXProcContext;
import com.dalrovio.morganaxproc3.runtime.StaticXProcContext;
import com.dalrovio.morganaxproc3.steplibraries.standardsteps.IdentityStep;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

public class ChooseStep extends MultiContainerStep {
	/**
	 * Step type names in the XProc namespace; the constructor picks one for the signature, and
	 * checkStepNames tests for IfName to skip the when-name check.
	 */
	private static final QName ChooseName = new QName("http://www.w3.org/ns/xproc", "choose", "p");
	private static final QName IfName = new QName("http://www.w3.org/ns/xproc", "if", "p");
	
	/**
	 * Signature of the choose itself; declareOutputPorts fills its output ports from the branches.
	 */
	private final StepSignature theSignature = new StepSignature();
	/**
	 * Order matters: a branch's index in this list is the number used in its producer step names
	 * by both invert and convertToMoPL.
	 */
	private final List<WhenStep> theWhenSteps = new LinkedList<WhenStep>();
	/**
	 * Stays null unless an otherwise is added or fixConnections generates one.
	 */
	private OtherwiseStep theOtherwiseStep = null;
	private final boolean useIfRules;	
	/**
	 * Context binding shared by every when branch that has no xpath binding of its own;
	 * fixConnections creates or completes it from the parent's previous output.
	 */
	private BindingSequence theGlobalBinding = null;
	/**
	 * Indices into theWhenSteps of the branches that read the global binding; convertToMoPL turns
	 * each one into a target of the default producer.
	 */
	private final List<Integer> theGlobalBindingUsers = new LinkedList<Integer>();
	boolean correct = false;

	public ChooseStep(SubpipelineOwner owner, CommonAttributes ca, String namein, boolean ifRules, XProcEventSourcePosition thePosition, StaticXProcContext staticContext, XProcConfiguration config) {
		super(owner, ca, namein, thePosition, staticContext, config);
		useIfRules = ifRules;
		if (useIfRules) {
			theSignature.setType(IfName);
		} else {
			theSignature.setType(ChooseName);
		}
	}
	
	public void addWhenStep(WhenStep when) {
		theWhenSteps.add(when);
	}

	public void addOtherwiseStep(OtherwiseStep theOtherwiseStep) {
		this.theOtherwiseStep = theOtherwiseStep;
	}

	public void setGlobalBinding(BindingSequence xPathBinding) {
		theGlobalBinding = xPathBinding;
	}
	/**
	 * True when at least one when branch or an otherwise branch has been added.
	 */
	public boolean checkChooseStep() {
		return theWhenSteps.size() != 0 || theOtherwiseStep != null;
	}

	@Override
	public void checkAtomicStepSignatures(StepDeclaration thisStep, CompilationContext context) {
		for (WhenStep ws : theWhenSteps) {
			ws.getSubpipeline().checkAtomicStepSignatures(thisStep, context);
		}
		if (theOtherwiseStep != null) {
			theOtherwiseStep.getSubpipeline().checkAtomicStepSignatures(thisStep, context);
		}
	}

	@Override
	public void checkPipeConnections(CompilationContext context, Graph graph) {
		//special widest scope constructors for when step
		if (theWhenSteps.size() != 1 || !theWhenSteps.get(0).getStructuralName().equals(getStructuralName())) {
			for (String s:getSignature().getOutputPortNames()) {
				for (WhenStep w:theWhenSteps) {
					for (String ww : w.getOutputPortNames()) {
						PipeBinding pipe = new PipeBinding(w.getDisplayName(), ww);
						pipe.setStructuralName(w.getStructuralName());
						graph.registerConnection(getStructuralName(), getDisplayName(), s, pipe, getPosition());
					}
				}
			}			
		}
		//special global context constructors
		if (theGlobalBinding != null) {
			// The synthetic "!global-context" node stands for the global binding. Each choose
			// output is made to depend on it, and each pipe in the binding is checked against the
			// outer scope and fed into it.
			graph.registerNode(getStructuralName(),"!global-context",true, true, getDisplayName(),theSignature,getPosition());
			for (String s:getSignature().getOutputPortNames()) {
				PipeBinding pipe = new PipeBinding(getDisplayName(),"!global-context");
				pipe.setStructuralName(getStructuralName());
				graph.registerConnection(getStructuralName(), getDisplayName(), s, pipe, getPosition());
			}
			//create and check connections from global binding
			for (Binding b : theGlobalBinding.getBindings()) {
				if (b instanceof PipeBinding) {
					PipeBinding bp = (PipeBinding)b;
					Subpipeline.checkPipe(bp, this, getPosition(), context, getOuterScope());
					graph.registerConnection(getStructuralName(), getDisplayName(), "!global-context", bp, getPosition());
				}
			}
			
		}
		//children
		for (WhenStep w:theWhenSteps) {			
			// Each when gets its own "!when-context" node; the pipes of its xpath binding feed
			// that node, and its outputs depend on it.
			graph.registerNode(w.getStructuralName(),"!when-context",true, true, w.getDisplayName(),w.getSignature(),w.getPosition());
			//register pipes needed for xpath binding
			if (w.getXPathBinding() != null) {
				for (Binding b: w.getXPathBinding().getBindings()) {
					if (b instanceof PipeBinding) {
						PipeBinding p = (PipeBinding)b;
						//lacking correct structural name?
						Subpipeline.checkPipe(p, w , w.getPosition(), context,getOuterScope());
						graph.registerConnection(w.getStructuralName(), w.getDisplayName(),"!when-context",p,w.getPosition());
						//make widest scope constructors from when steps
						for (String s : w.getOutputPortNames()) {
							PipeBinding pipe = new PipeBinding(w.getDisplayName(), "!when-context");
							pipe.setStructuralName(w.getStructuralName());
							graph.registerConnection(w.getStructuralName(), w.getDisplayName(),s, pipe, w.getPosition());
							if (!w.getStructuralName().equals(getStructuralName())) {
								PipeBinding pp = new PipeBinding(w.getDisplayName(),s);
								pp.setStructuralName(w.getStructuralName());
								graph.registerConnection(getStructuralName(), getDisplayName(), s,pp, getPosition());								
							}
						}
					}
				}
			}
			w.getSubpipeline().checkPipeConnections(w,context,graph);
		}	
		if (theOtherwiseStep != null) {
			// As with the whens, a branch sharing the choose's structural name is not linked to
			// it; otherwise each otherwise output feeds the choose output of the same name.
			if (!theOtherwiseStep.getStructuralName().equals(getStructuralName())) {
				for (String s : theOtherwiseStep.getOutputPortNames()) {
					PipeBinding pipe = new PipeBinding(theOtherwiseStep.getDisplayName(), s);
					pipe.setStructuralName(theOtherwiseStep.getStructuralName());
					graph.registerConnection(getStructuralName(), getDisplayName(), s, pipe, getPosition());								
				}			
			}
			theOtherwiseStep.getSubpipeline().checkPipeConnections(theOtherwiseStep,context,graph);
		}
	}

	@Override
	public void checkStepNames(CompilationContext context) {
		for (WhenStep ws : theWhenSteps) {
			// For p:if the when branch is not name-checked here, while the otherwise name always
			// is.
			if (!getSignature().getType().equals(IfName)) {
				checkStepName(ws.getDisplayName(), ws.getPosition(), context);
			}
			ws.checkStepNames(context);
		}
		if (theOtherwiseStep != null) {
			checkStepName(theOtherwiseStep.getDisplayName(), theOtherwiseStep.getPosition(), context);	
			theOtherwiseStep.checkStepNames(context);
		}
	}

	@Override
	public void fixConnections(CompilationContext context, PortDeclaration previousOut, String parentName, String parentStructuralName) {
		// The first when's implicit primary output becomes the reference that every later branch
		// is compared with in checkPrimaryOutputPorts.
		PortDeclaration implicitOutputPort = null;
		boolean first = true;
		for (int whenNo = 0; whenNo < theWhenSteps.size(); ++whenNo) {
			WhenStep w = theWhenSteps.get(whenNo);
			// A when without an xpath binding reads the global context, so its index is recorded.
			// One with an empty binding is pointed at the parent's previous output, and a
			// non-empty one has its shortcut pipes resolved against the parent. With no previous
			// output the binding is left as it is.
			if (w.getXPathBinding() == null) {
				theGlobalBindingUsers.add(whenNo);
			} else if (previousOut != null) {
				if (w.getXPathBinding().size() == 0) {
					w.getXPathBinding().addBinding(new PipeBinding(parentName, previousOut.getName()));				
				} else {
					w.getXPathBinding().fixPipeShortCuts(parentName,parentStructuralName, previousOut.getName());
				}								
			}
			w.getSubpipeline().fixConnections(context, previousOut, w, w, parentName, parentStructuralName);
			fixNonStepWrapperConnections(w, context, true);
			if (first) {
				implicitOutputPort = w.getSignature().getImplicitPrimaryOutputPort();		
				first = false;	
			} else {
				checkPrimaryOutputPorts(implicitOutputPort, w, context, getSignature().getType().toString());
			}
		}
		//automatically generate otherwise if none is defined
		String outputPortName = getPrimaryOutputPortDeclared();
		// Generated only when no otherwise exists, the whens expose a primary output and there is
		// a previous output. For a choose named "c" it creates the otherwise "c-fo", which
		// declares that port and holds the identity step "c-fo-identity".
		if (theOtherwiseStep == null && outputPortName != null && previousOut != null) {
			//make it
			CommonAttributes ca = new CommonAttributes(getCommonAttributes());
			ca.setStepName(getDisplayName()+"-fo");
			theOtherwiseStep = new OtherwiseStep(this, ca, getStructuralName() + "-fo", thePosition, getStaticContext(), context.getConfiguration());
			theOtherwiseStep.getSignature().addOutputPort(new PortDeclaration(outputPortName, true,true,MediatypeChecker.Any_Mediatype));
			//make it add a step
			//otherwise empty with identity for the primary output port
			AtomicXProcStepCall call = new AtomicXProcStepCall(getDisplayName() + "-fo-identity", getStructuralName() + "-fo-identity", IdentityStep.theStepName, thePosition, new EnhancedStaticXProcContext(getStaticContext(), context.getXPathVersion()), new StaticOptionDeclarationMap(),null, context.getConfiguration(),0L);
			theOtherwiseStep.addStep(call);
			call.checkStepSignature(null, context);
		}
		//register global binding users:
		if (parentName != null && previousOut != null) {
			if (theGlobalBindingUsers.size() != 0) {
				if (theGlobalBinding == null) {
					theGlobalBinding = new BindingSequence();
					theGlobalBinding.addBinding(new PipeBinding(parentName,previousOut.getName()));
				} else if (theGlobalBinding.size() == 0){
					theGlobalBinding.addBinding(new PipeBinding(parentName, previousOut.getName()));
				} else {
					theGlobalBinding.fixPipeShortCuts(parentName,parentStructuralName, previousOut.getName());
				}								
			}
		}
		// Placed after the generation step so that a generated otherwise is wired like a declared
		// one; it is compared with the first when only if at least one when exists.
		if (theOtherwiseStep != null) {
			theOtherwiseStep.getSubpipeline().fixConnections(context, previousOut, theOtherwiseStep, theOtherwiseStep, parentName, parentStructuralName);
			fixNonStepWrapperConnections(theOtherwiseStep, context, false);
			if (!first) {
				checkPrimaryOutputPorts(implicitOutputPort, theOtherwiseStep, context, "p:choose");
			}
		}
		// For p:if the first when branch must declare a primary output; otherwise XS0108 is
		// reported.
		if (useIfRules && theWhenSteps.size() != 0) {
			WhenStep w = theWhenSteps.get(0);
			if (!w.getSignature().hasPrimaryOutputPort()) {
				context.markError(StaticError.ErrorCode.XS0108, w.getPosition(), "Step 'p:if' must declare a primary output port.");
			}
		}
	}

	@Override
	public void checkInputPortsConnected(CompilationContext context) {
		// Checks the choose's own ports first, then each branch in turn.
		super.checkInputPortsConnected(context);
		for (WhenStep w: theWhenSteps) {
			w.checkInputPortsConnected(context);
		}
		if (theOtherwiseStep != null) {
			theOtherwiseStep.checkInputPortsConnected(context);
		}
	}

	@Override
	public void invert(XProcConfiguration config, CompilationContext cc) {
		//get the meaning of !depends
		BindingSequence bs = getPortBinding("!depends");
		//register global dependencies
		getOuterScope().getSubpipeline().markConnections(
				this, theGlobalBinding, getOuterScope(), 
				null, getDisplayName()+"-when-producer-default","-context");
		for (int whenNo = 0; whenNo < theWhenSteps.size(); ++whenNo) {
			WhenStep w = theWhenSteps.get(whenNo);
			//register xpath dependencies
			getOuterScope().getSubpipeline().markConnections(w, 
					w.getXPathBinding(), getOuterScope(), 
					null, getDisplayName()+"-when-producer-"+whenNo,"-context");
			//register !depends dependencies
			if (bs != null) {
				for (Binding b : bs.getBindings()) {
					getOuterScope().getSubpipeline().markConnection(
							(PipeBinding)b, w, w, getDisplayName()+"-when-producer-"+whenNo,"!depends");
				}
			}
			//register expression dependencies
			for(VarOrOptionDeclaration d : w.getTestExpression().getValueSuppliers()) {
				// Variables and options used by the test expression become inputs of the branch
				// producer. Collection variables become inputs of the collection producer, whose
				// name adds the CollectionBox local part.
				d.registerConsumer(getOuterScope(), getDisplayName()+"-when-producer-"+whenNo);
			}
			//register collection:
			for(VarOrOptionDeclaration d : w.getCollectionVariables()) {
				d.registerConsumer(getOuterScope(), getDisplayName()+"-when-producer-"+whenNo+VariableBinding.CollectionBox.getLocalPart());
			}			
			//check contents
			w.getSubpipeline().invert(w,config,cc);
			// Every branch output is forwarded under its own name.
			for (String name : w.getSignature().getOutputPortNames()) {
				w.addOutgoing(name,name);
			}	
		}
		if (theOtherwiseStep != null) {
			theOtherwiseStep.getSubpipeline().invert(theOtherwiseStep,config,cc);
			for (String name : theOtherwiseStep.getSignature().getOutputPortNames()) {
				theOtherwiseStep.addOutgoing(name,name);
			}	
		}
	}
	@Override
	public StepSignature getSignature() {
		return theSignature;
	}

	/**
	 * Builds the choose's outputs as the union of the branch ports. A when's implicit primary port
	 * stays primary for p:if, but for p:choose only if theOtherwiseStep is null at call time;
	 * otherwise ports are never primary. When a port already exists, its media type is widened:
	 * set to any media type for primary ports, or extended by the branch's type otherwise. For
	 * example, two whens with a primary "result" and no otherwise give one primary "result", whose
	 * media type the second when sets to any.
	 */
	public void declareOutputPorts(CompilationContext context) {
		for (WhenStep w: theWhenSteps) {
			for (String s : w.getSignature().getOutputPortNames()) {
				PortDeclaration d = w.getSignature().getOutputPort(s);
				boolean primary = false;
				if (w.getSignature().getImplicitPrimaryOutputPort() == d) {
					if (useIfRules) {
						primary = true;
					} else {
						//todo: point out errors if primary links exist
						primary = theOtherwiseStep == null;
					}
				}
				if (getSignature().hasOutputPort(s)) {
					if (primary) {
						getSignature().getOutputPort(s).setMediatype(MediatypeChecker.Any_Mediatype);
					} else {
						getSignature().getOutputPort(s).addMediatype(d.getMediatype());
					}
				} else {
					PortDeclaration z = new PortDeclaration(d, true, primary);
					getSignature().addOutputPort(z);
				}
			}
		}
		if (theOtherwiseStep != null) {
			for (String s : theOtherwiseStep.getSignature().getOutputPortNames()) {
				PortDeclaration d = theOtherwiseStep.getSignature().getOutputPort(s);
				if (getSignature().hasOutputPort(s)) {
					getSignature().getOutputPort(s).addMediatype(d.getMediatype());
				} else {
					PortDeclaration z = new PortDeclaration(d, true, false);
					getSignature().addOutputPort(z);
				}
			}			
		}
	}

	@Override
	public List<MoPLSimpleStep> convertToMoPL(CompilationContext cc, MoPLPipeline pipeline) {
		// Adds getNumberOfDepends() once per when branch; the total goes into the expected message
		// count of the MoPL choose step.
		int deps = 0;
		List<MoPLSimpleStep> place = new ArrayList<MoPLSimpleStep>();
		
		int binding = 0;
		// One address per when that reads the global context: the "-context" port of that branch's
		// producer.
		List<Address> globalContextTargets = new ArrayList<Address>(theGlobalBindingUsers.size());
		for(int i = 0; i < theGlobalBindingUsers.size(); ++i) {
			globalContextTargets.add(new Address(getDisplayName()+"-when-producer-"+theGlobalBindingUsers.get(i),"-context"));
		}
		List<Address> dependencies = new ArrayList<Address>();
		dependencies.add(new Address(getDisplayName()+"-when-producer-default","-context"));
		BindingSequence bs = theGlobalBinding;
		if (bs != null) {
			// Each global binding is turned into helper steps named
			// "<name>-when-producer-default-context-<k>", which send to the default producer's
			// "-context" port.
			for (Binding b : bs.getBindings()) {
				String name = getDisplayName()+"-when-producer-default-context-" + binding;
				place.addAll(deconstructBinding(b, getSignature().getType(), getStaticContext(), null, name, dependencies, true, 0, cc.getXPathVersion()));
				++ binding;
			}
			AddressList globalRecipe = null;
			binding = 0;
			//first construct list of addresses. Then fill it in the normal way
			for (Binding b : bs.getBindings()) {
				Address a = null;
				if (b instanceof PipeBinding) {
					PipeBinding p = (PipeBinding)b;
					a = new Address(p.getStepName(),p.getPortName());
				} else {
					a = new Address(getDisplayName()+"-when-producer-default-context-" + binding,"result");
				}
				++binding;
				if (globalRecipe == null) {
					globalRecipe = new AddressList(a);
				} else {
					globalRecipe = globalRecipe.add(a, false);
				}
			}
			SimpleRelayer sr = new SimpleRelayer("-context");
			// The default producer relays its "-context" input to every global-binding user. It
			// expects as many messages as the binding has distinct bindings, and gets a recipe
			// only when more than one source must be combined.
			MoPLSimpleStep producer = new MoPLLibraryStep(getDisplayName()+"-when-producer-default", bs.getDistinctBindingNumber(), sr, null, getStaticContext(), null, false);
			addTargets(producer,"result",globalContextTargets);
			if (globalRecipe != null && globalRecipe.size() > 1) {
				producer.addRecipe("-context", globalRecipe);
			}
			place.add(producer);
		}
		//create binding sequences for each when step:
		binding = 0;
		// Shared by all branches, so a pipe already counted for an earlier when is not counted
		// again for a later one.
		Set<String> globalDependenciesDone = new HashSet<String>();
		AddressList whenRecipe = null;
		for (WhenStep w : theWhenSteps) {
			whenRecipe = null;
			// expectedDependencies counts the messages the branch producer must receive before it
			// can evaluate; bestDependency is the source last added to the branch's recipe.
			Address bestDependency = null;
			int expectedDependencies = 0;
			BindingSequence wb = w.getXPathBinding();			
			if (wb != null) {
				int subbinding = 0;
				for (Binding b : wb.getBindings()) {
					String name = getDisplayName()+"-when-producer-"+binding+"--context-"+subbinding;
					List<MoPLSimpleStep> steps = deconstructBinding(b, getSignature().getType(), getStaticContext(), null,name, new Address(getDisplayName()+"-when-producer-"+binding,"-context"), true, 0, cc.getXPathVersion()); 				
					// The helper steps of a binding each add one expected message, and the
					// binding's recipe source becomes its helper's result.
					if (steps.size() != 0) {
						bestDependency = new Address(name,"result");
					}
					expectedDependencies += steps.size();
					place.addAll(steps);
					// A pipe binding seen for the first time adds one message and becomes the
					// recipe source.
					if (b instanceof PipeBinding) {
						PipeBinding p = (PipeBinding)b;
						String ss = p.asString();
						if (!globalDependenciesDone.contains(ss)) {
							++expectedDependencies;
							globalDependenciesDone.add(ss);
							bestDependency = new Address(p.getStepName(),p.getPortName());
						}
					}
					++subbinding;
					if (bestDependency != null) {
						if (whenRecipe == null) {
							whenRecipe = new AddressList(bestDependency);					
						} else {
							whenRecipe = whenRecipe.add(bestDependency, false);
						}
					}
				}
			} else if (theGlobalBinding != null) {
				expectedDependencies = 1;
			}
			Boolean collectionValue = Boolean.FALSE;
			//first step: the collection collector:
			if (w.getCollection() != null) {
				if (w.getCollection().hasStaticValue()) {
					collectionValue = w.getCollection().getStaticValue();
				} else {
					collectionValue = null;
					++expectedDependencies;
					ValueProducer vp = new ValueProducer(VariableBinding.CollectionBox,w.getCollection().getEvaluator(), SequenceType.BOOLEAN_ONE, SequenceType.BOOLEAN_ONE,
							null, false, w.getTestExpression().getStaticContext().getStaticallyKnownNamespaces(), true, cc.getXPathVersion());
					MoPLLibraryStep collectionStep = new MoPLLibraryStep(getDisplayName()+"-when-producer-"+ binding+VariableBinding.CollectionBox.getLocalPart()
							, w.getCollection().getEvaluator().getNumberOfSuppliers()
							, vp, null, getStaticContext(), null, false);
					collectionStep.addTarget("result", new Address(getDisplayName()+"-when-producer-"+binding,VariableBinding.CollectionBox));
					place.add(collectionStep);
				}
			}
			//second step: evaluate the booleanSelector expression. Output it to the step output
			ValueProducer vp = new ValueProducer(getSignature().getType(),w.getTestExpression(), null,null,null, collectionValue, w.getTestExpression().getStaticContext().getStaticallyKnownNamespaces(),true, cc.getXPathVersion());
			deps += getNumberOfDepends();
			MoPLLibraryStep producer = new MoPLLibraryStep(getDisplayName()+"-when-producer-"+ binding
					,expectedDependencies + w.getTestExpression().getNumberOfSuppliers() + getNumberOfDepends(), vp, null, getStaticContext(), null, false);
			// The boolean result goes to the choose's own port "<when>-!!booleanSelector"; for a
			// when "w1" that is "w1-!!booleanSelector". It is registered as an incoming, so
			// getIncomings below includes it.
			String availableName = w.getDisplayName()+"-"+"!!booleanSelector";
			producer.addTarget("result",new Address(getDisplayName(),availableName));
			//add whenRecipe
			if (whenRecipe != null) {
				if (whenRecipe.size() > 1) {
					producer.addRecipe("-context", whenRecipe);
				}
			}
			//add incoming for the availability of booleanSelector.
			addIncoming(availableName, w.getName(), "!!booleanSelector");
			place.add(producer);
			++binding;
		}
		// Read after the selector incomings were added, so its size includes one entry per when
		// branch.
		AddressMap incomes = getIncomings();
		//For common attributes:
		place.addAll(makeCommonAttributeExpression(cc));
		// Expects one message per incoming, per common-attribute message, and per depends counted
		// across all branches.
		MoPLChooseStep me = new MoPLChooseStep(getDisplayName(), incomes.size() + getNumberOfCommonAttributesMessages() + deps, getSignature().getOutputPortNames(), getStaticContext(),getStartupHooks());
		//For global options/vars the need to be done 1st:
		place.addAll(makeStartupHooks(me,this));
		me.addOutgoing(getOutgoings());
		me.addTarget(getTargets());
		me.addOutputAssertions(cc.getOutputAssertions(theSignature));
		me.addIncomings(incomes);
		for (WhenStep w : theWhenSteps) {
			AddressMap inc = w.getIncomings();
			// A when container expects one message more than its own count, whereas the otherwise
			// container below does not.
			MoPLGroupStep container = new MoPLGroupStep(w.getName(), w.getExpectedMessages() + 1, w.getStaticContext(), w.getStartupHooks(), false);
			//For global options/vars the need to be done 1st:
			makeStartupHooks(container,w);
			CompoundStep.deconstructOutput(container, w, w.getRetargetMap(), cc.getXPathVersion());
			container.addIncoming(inc);
			container.addOutgoing(w.getOutgoings());
			container.addOutputAssertions(cc.getOutputAssertions(w.getSignature()));
			w.getSubpipeline().convertToMoPL(container, cc, pipeline);
			me.addWhen(container);
		}
		if (theOtherwiseStep != null) {
			AddressMap inc = theOtherwiseStep.getIncomings();
			// Built like a when container and attached with addOtherwise.
			MoPLGroupStep container = new MoPLGroupStep(theOtherwiseStep.getName(), theOtherwiseStep.getExpectedMessages(), theOtherwiseStep.getStaticContext(), theOtherwiseStep.getStartupHooks(), false);			
			//For global options/vars the need to be done 1st:
			makeStartupHooks(container,theOtherwiseStep);
			CompoundStep.deconstructOutput(container, theOtherwiseStep, theOtherwiseStep.getRetargetMap(), cc.getXPathVersion());
			container.addIncoming(inc);
			container.addOutgoing(theOtherwiseStep.getOutgoings());
			container.addOutputAssertions(cc.getOutputAssertions(theOtherwiseStep.getSignature()));
			theOtherwiseStep.getSubpipeline().convertToMoPL(container, cc, pipeline);
			me.addOtherwise(container);
		}
		// The choose step comes last in the returned list, after all producers and helper steps.
		place.add(me);
		return place;
	}

	/**
	 * Compares a later branch with the first when's implicit primary output. XS0102 is reported if
	 * only the later branch has a primary output, if it lacks that port, or if it declares the
	 * port non-primary. A branch where neither has a primary output is accepted.
	 */
	private void checkPrimaryOutputPorts(PortDeclaration implicitOutputPort,Step w, CompilationContext context, String parentType) {
		PortDeclaration bo = w.getSignature().getImplicitPrimaryOutputPort();
		if (implicitOutputPort == null && bo != null) {
			context.markError(StaticError.ErrorCode.XS0102,w.getPosition(),"Output port '" + bo.getName() + "' cannot be primary because all children of " + parentType + " needs to have the same declaration.");
		} else if (implicitOutputPort != null){
			PortDeclaration z = w.getSignature().getOutputPort(implicitOutputPort.getName());
			if (z != null && z.isNonPrimary()) {
				context.markError(StaticError.ErrorCode.XS0102, w.getPosition(), "Output port '" + z.getName() + "' is declared primary by one child of " + parentType + ", so has to be primary on all children.");
			}
			if (z == null) {
				context.markError(StaticError.ErrorCode.XS0102, w.getPosition(), "All children of " + parentType + " must declare output port '" + 
						implicitOutputPort.getName() + "' as primary.");				
			} else if (!z.getName().equals(implicitOutputPort.getName())) {
				context.markError(StaticError.ErrorCode.XS0102, w.getPosition(), "Output port '" + implicitOutputPort.getName() + "' is declared primary by one child of " + parentType + ", so '" + z.getName() + "' is not allowed to be primary.");
			}
		}
	}

	/**
	 * Decided by the first when that has declared output ports: it returns that when's implicit
	 * primary port name, or null if there is none. A when without declared outputs is skipped,
	 * unless the last step of its subpipeline has an implicit primary output, which yields the
	 * unnamed port name. Returns null when there are no whens.
	 */
	private String getPrimaryOutputPortDeclared() {
		for (WhenStep w : theWhenSteps) {
			if (w.getSignature().getOutputPortNames().iterator().hasNext()) {
				//get primary output port;
				if (w.getSignature().getImplicitPrimaryOutputPort() != null) {
					return w.getSignature().getImplicitPrimaryOutputPort().getName();
				} else {
					return null;
				}
			} else {
				Step s = w.getSubpipeline().lastStep();
				if (s != null) {
					if (s.getSignature() != null && s.getSignature().getImplicitPrimaryOutputPort() != null) {
						return PortDeclaration.UnnamedPortName;
					}
				}
			}
		}
		return null;
	}
}
