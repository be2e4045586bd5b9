/*
 * Base class for compound steps, which own a subpipeline of child steps, their own signature, a
 * retarget map and a map of incoming addresses. Child steps and variable bindings are added to the
 * subpipeline, and name checks and input-connection checks recurse through it. Per-instance
 * counters produce fresh names for generated steps and incoming connections. The static
 * deconstructOutput turns the bindings of a wrapped step's output ports into MoPL addresses,
 * unwrap steps and recipes on a MoPLCompoundStep.
 */
package com.dalrovio.morganaxproc3.intermediate;

import com.dalrovio.mopl.addresses.Address;
import com.dalrovio.mopl.addresses.AddressList;
import com.dalrovio.mopl.addresses.AddressMap;
import com.dalrovio.mopl.steps.MoPLCompoundStep;
import com.dalrovio.mopl.steps.MoPLSimpleStep;
import com.dalrovio.morganaxdm.XS_Decimal;
import com.dalrovio.morganaxpath.nodes.NodeModel;
import com.dalrovio.morganaxproc3.XProcConfiguration;
import com.dalrovio.morganaxproc3.binding.Binding;
import com.dalrovio.morganaxproc3.binding.BindingSequence;
import com.dalrovio.morganaxproc3.binding.PipeBinding;
import com.dalrovio.morganaxproc3.binding.VariableBinding;
import com.dalrovio.morganaxproc3.compiler.CompilationContext;
import com.dalrovio.morganaxproc3.compiler.PortDeclaration;
import com.dalrovio.morganaxproc3.compiler.StepSignature;
import com.dalrovio.morganaxproc3.compiler.Subpipeline;
import com.dalrovio.morganaxproc3.compiler.SubpipelineOwner;
import com.dalrovio.morganaxproc3.compiler.XProcEventSourcePosition;
import com.dalrovio.morganaxproc3.runtime.StaticXProcContext;

import java.io.PrintWriter;
import java.util.List;

/**
 * Abstract basis class for compound steps, like "p:if"
 */
public abstract class CompoundStep extends ComplexStep implements SubpipelineOwner{

	/**
	 * Lets addRetarget redirect a pipe binding to another step; deconstructOutput consults it
	 * before falling back to the binding's own address.
	 */
	private final RetargetMap theRetargetMap = new RetargetMap() ;

	private final Subpipeline theSubpipeline = new Subpipeline(this) ;

	private final StepSignature theSignature = new StepSignature() ;
	/**
	 * Maps generated incoming names to the target step and port they feed.
	 */
	private final AddressMap incomings = new AddressMap() ;
	
	private final SubpipelineOwner theParentStep ;

	/**
	 * Per-instance counters, so names are unique only within this compound step.
	 */
	private int nextIncomingName = 0 ;
	private int nextStepName = 0 ;
	
	CompoundStep(SubpipelineOwner parent, CommonAttributes commonAttributes, String structuralName, XProcEventSourcePosition sourcePosition, StaticXProcContext theContext, XProcConfiguration theConfiguration){
		super(commonAttributes.getStepName(), commonAttributes, structuralName, sourcePosition, theContext, theConfiguration) ;
		
		theParentStep = parent ;
	}
	
	@Override
	public SubpipelineOwner getOuterScope() {
		return theParentStep ;
	}

	
	public abstract String[] getInnerPortNames() ;
	
	
	@Override
	public void addRetarget(String stepName, PipeBinding thePort, String targetStep){
		theRetargetMap.addRetarget(stepName, thePort, targetStep) ;
	}
	
	@Override
	public String nextStepName() {
		// Post-increment: the first call returns "!fabric-step-0", the next "!fabric-step-1".
		return new StringBuilder().append("!fabric-step-").append(nextStepName++).toString() ;
	}

	@Override
	public String nextIncomingName() {
		return new StringBuilder().append("fabric-incoming-").append(nextIncomingName++).toString() ;
	}
	
	@Override
	public Step getStep(String stepName) {
		return theSubpipeline.getStep(stepName) ;
	}

	@Override
	public void dump(PrintWriter writer, NodeModel model, int indent) {
		super.dump(writer, model, indent) ;
		
		incomings.dumpMap(writer, indent(indent)) ;
		for(Intermediate step: theSubpipeline ){
			step.dump(writer, model, indent +1) ;
		}
	}

	@Override
	public final Subpipeline getSubpipeline(){
		return theSubpipeline ;
	}
	
	@Override
	public boolean addStep(Step newStep) {
		return theSubpipeline.addStep(newStep) ;
	}
	
	public void addVariableBinding(VariableBinding newBinding){
		theSubpipeline.addVariableBinding(newBinding) ;
	}
	
	@Override
	public StepSignature getSignature() {
		return theSignature ;
	}
	
	@Override
	public RetargetMap getRetargetMap(){
		return theRetargetMap ;
	}
	
	// This convenience method converts all compound results of wrapped steps (e.g. realized as list bindings) to
	// expressions in MoPL or will even realize it directly.
	public static void deconstructOutput(MoPLCompoundStep compoundStep, Step simpleStep, RetargetMap retargetMap, XS_Decimal xpathVersion){
		for(String currentOutputPort: simpleStep.getOutputPortNames()){
			AddressList addressList = null; 
			int i=0 ;
			PortDeclaration currentInnerPort = simpleStep.getOutputPort(currentOutputPort) ;
			BindingSequence currentXProcBinding = currentInnerPort.getBinding() ;

			if(currentXProcBinding != null){
				Address innerPortAddress = new Address("!parent", currentInnerPort.getName()) ;
				for(Binding currentBinding: currentXProcBinding.getBindings()){
					if(currentBinding instanceof PipeBinding){
						PipeBinding pipeBind = (PipeBinding)currentBinding ;

						Address overridden = retargetMap.getRetarget(currentOutputPort, pipeBind) ;

						if(overridden == null){
							overridden = new Address(pipeBind.getStepName(), pipeBind.getPortName()) ;
						}

						if(addressList == null){
							addressList = new AddressList(overridden) ;
						} else {
							addressList.add(overridden, false) ;
						}
					} else {
						String originalPortName = simpleStep.getDisplayName() +"-"+currentInnerPort.getName() +"-output-"+i++ ;
						List<MoPLSimpleStep> unwrapSteps = Step.deconstructBinding(currentBinding, simpleStep.getSignature().getType(), simpleStep.getStaticContext(), null, originalPortName, innerPortAddress, false, 0, xpathVersion);

						// A binding that unwraps to no steps adds no address to the port.
						if(unwrapSteps.size() != 0){
							MoPLSimpleStep lastStep = unwrapSteps.get(unwrapSteps.size() - 1) ;
							Address unwrappedAddress = new Address(lastStep.getStepName(), "result") ;

							if(addressList == null){
								addressList = new AddressList(unwrappedAddress) ;
							} else {
								addressList.add(unwrappedAddress, true) ;
							}
							compoundStep.addSteps(unwrapSteps); 
						}
					} 
				}
			}

			// A recipe is added only when a port collects two or more addresses; a port with one
			// pipe binding or none gets no recipe.
			if(addressList != null && addressList.size() > 1)
				compoundStep.addRecipe(currentOutputPort, addressList) ;
		}
	}
	
	
	@Override
	public void checkStepNames(CompilationContext theContext) {
		theSubpipeline.checkStepNames(theContext) ;
	}

	@Override
	public void checkInputPortsConnected(CompilationContext theContext) {
		// Check the compound step itself
		super.checkInputPortsConnected(theContext);
		
		//  Check inputs of all children recursively.
		theSubpipeline.checkInputPortsConnected(theContext) ;
	}
	
	@Override
	public void addIncoming(String incomingName, String targetStep, String targetPort) {
		incomings.add(incomingName, new Address(targetStep, targetPort)) ;
	}

	public AddressMap getIncomings() {
		return incomings ;
	}
	
	public String getName() {
		return getDisplayName() ;
	}
	
	public abstract PortDeclaration getInnerPrimaryInputPort() ;
}
