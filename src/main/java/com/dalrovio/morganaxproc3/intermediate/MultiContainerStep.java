/*
 * Base for compound steps whose body is split into several NonStepWrapper branches. It records
 * incoming connections by target port and hands out unique incoming names. It also walks the chain
 * of outer scopes to reject step names that repeat an ancestor's. fixNonStepWrapperConnections
 * gives a branch without declared outputs an unnamed output port piped from its last step, and
 * mirrors that port onto the container.
 */
package com.dalrovio.morganaxproc3.intermediate;

import com.dalrovio.mopl.addresses.Address;
import com.dalrovio.mopl.addresses.AddressMap;
import com.dalrovio.morganaxproc3.XProcConfiguration;
import com.dalrovio.morganaxproc3.binding.MediatypeChecker;
import com.dalrovio.morganaxproc3.binding.PipeBinding;
import com.dalrovio.morganaxproc3.compiler.CompilationContext;
import com.dalrovio.morganaxproc3.compiler.Graph;
import com.dalrovio.morganaxproc3.compiler.PortDeclaration;
import com.dalrovio.morganaxproc3.compiler.StaticError;
import com.dalrovio.morganaxproc3.compiler.StepDeclaration;
import com.dalrovio.morganaxproc3.compiler.SubpipelineOwner;
import com.dalrovio.morganaxproc3.compiler.XProcEventSourcePosition;
import com.dalrovio.morganaxproc3.runtime.StaticXProcContext;

public abstract class MultiContainerStep
	extends ComplexStep
	{
	/**
	 * Enclosing scope; it starts the ancestor walk in checkStepName and is what NonStepWrapper
	 * children report as their outer scope.
	 */
	private final SubpipelineOwner theParent;

	/**
	 * Maps each target port to one or more source addresses; duplicate entries are left to
	 * AddressMap.
	 */
	private final AddressMap incomings = new AddressMap();

	private int nextIncomingName = 0;

	MultiContainerStep(SubpipelineOwner parent,
			CommonAttributes commonAttributes, String structuralName,
			XProcEventSourcePosition sourcePosition,
			StaticXProcContext staticContext,
			XProcConfiguration theXProcConfiguration)
		{
		super(commonAttributes.getStepName(),commonAttributes, structuralName, sourcePosition, staticContext, theXProcConfiguration);
		this.theParent = parent;
		}

	public String nextIncomingName()
		{
		// Post-increment yields "fabric-incoming-0" on the first call and "fabric-incoming-1" on
		// the second; the counter is per instance, so two containers can return the same name.
		return "fabric-incoming-" + (this.nextIncomingName ++ );
		}

	public void addIncoming(String toPort,String fromStep, String fromPort)
		{
		this.incomings.add(toPort, new Address(fromStep,fromPort));
		}

	public AddressMap getIncomings()
		{
		return this.incomings;
		}

	public SubpipelineOwner getOuterScope()
		{
		return theParent;
		}

	public abstract void checkPipeConnections(CompilationContext compilationContext, Graph bindings);
	public abstract void fixConnections(CompilationContext compilationContext, PortDeclaration port, String name, String stepname);
	public abstract void checkAtomicStepSignatures(StepDeclaration decl, CompilationContext staticContext);
	public abstract void checkStepNames(CompilationContext compilationContext);
	public abstract void invert(XProcConfiguration theConfiguration, CompilationContext compilationContext);

	/**
	 * Names that are null or start with "!" are generated and skipped. Otherwise the name is
	 * compared with this step's display name and with every outer scope up to the root, and each
	 * match marks its own XS0002 error. A name matching two ancestors is reported twice.
	 */
	public void checkStepName(
			String name,
			XProcEventSourcePosition sourcePosition,
			CompilationContext compilationContext)
		{
		if (!(name == null || name.startsWith("!")))
			{
			if (name.equals(getDisplayName()))
				compilationContext.markError(StaticError.ErrorCode.XS0002, sourcePosition, "Step '"+name+"' may not have the same name as one of its ancestors.");
			for (SubpipelineOwner parent = getOuterScope(); parent != null; parent = parent.getOuterScope())
				if (name.equals(parent.getDisplayName()))
					compilationContext.markError(StaticError.ErrorCode.XS0002, sourcePosition, "Step '"+name+"' may not have the same name as one of its ancestors.");
			}
		}

	/**
	 * Runs fixCompoundOutputPipes first and then, only if the branch still has no output ports,
	 * synthesizes one. It returns true only when a port was created. An empty subpipeline, a last
	 * step without a signature, or one without an implicit primary output leaves the branch
	 * unchanged and returns false.
	 */
	boolean fixNonStepWrapperConnections(NonStepWrapper wrapper, CompilationContext compilationContext, boolean untyped)
		{
		boolean result = false;

		fixCompoundOutputPipes(wrapper.getSignature(), wrapper.getSubpipeline(),wrapper.getPosition(),compilationContext);
		// An empty iterator is the test for "no output ports declared".
		if (!wrapper.getSignature().getOutputPortNames().iterator().hasNext())
			{
			Step laststep = wrapper.getSubpipeline().lastStep();
			if (laststep != null && laststep.getSignature() != null)
				{
				PortDeclaration lastport = laststep.getSignature().getImplicitPrimaryOutputPort();

				if (lastport != null)
					{
					MediatypeChecker mt = lastport.getMediatype();
					// When untyped, the new port accepts any media type instead of inheriting the
					// last step's.
					if (untyped)
						mt = MediatypeChecker.Any_Mediatype;
					// The port is bound by a pipe to the last step's primary output, so the
					// branch's result is whatever its last step produces.
					PortDeclaration newport = new PortDeclaration(PortDeclaration.UnnamedPortName ,true,true,mt);
					newport.getBinding().addBinding(
							new PipeBinding(laststep.getDisplayName(),lastport.getName())
							);
					// This sets up the port for the step.
					wrapper.getSignature().addOutputPort(newport);
					// This sets up the port for the container.
					if (!getSignature().hasOutputPort(newport.getName()))
						getSignature().addOutputPort(new PortDeclaration(newport,true,false));
					result = true;
					}
				}
			}
		return result;
		}

	}
