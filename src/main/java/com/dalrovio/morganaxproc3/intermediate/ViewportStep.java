package com.dalrovio.morganaxproc3.intermediate;

import com.dalrovio.mopl.addresses.Address;
import com.dalrovio.mopl.addresses.AddressMap;
import com.dalrovio.mopl.assertion.MessageBoxAssertion;
import com.dalrovio.mopl.data.MessageChunk;
import com.dalrovio.mopl.data.MoPLMessage;
import com.dalrovio.mopl.info.MoPLLocator;
import com.dalrovio.mopl.quasar.MoPLRuntimeException;
import com.dalrovio.mopl.steps.MoPLLibraryStep;
import com.dalrovio.mopl.steps.MoPLLoopStep;
import com.dalrovio.mopl.steps.MoPLPipeline;
import com.dalrovio.mopl.steps.MoPLSimpleStep;
import com.dalrovio.morganaxpath.nodes.NodeModel;
import com.dalrovio.morganaxproc3.XProcConfiguration;
import com.dalrovio.morganaxproc3.binding.MediatypeChecker;
import com.dalrovio.morganaxproc3.compiler.CompilationContext;
import com.dalrovio.morganaxproc3.compiler.PortDeclaration;
import com.dalrovio.morganaxproc3.compiler.SubpipelineOwner;
import com.dalrovio.morganaxproc3.compiler.VarOrOptionDeclaration;
import com.dalrovio.morganaxproc3.compiler.XProcEventSourcePosition;
import com.dalrovio.morganaxproc3.mopl_systemsteps.ViewportCollector;
import com.dalrovio.morganaxproc3.mopl_systemsteps.ViewportDecomposer;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcError;
import com.dalrovio.morganaxproc3.runtime.StaticXProcContext;
import com.dalrovio.morganaxproc3.runtime.XProcRuntimeException;
import com.dalrovio.morganaxproc3.runtime.datamodel.XProc_Message;
import com.dalrovio.morganaxproc3.xpath.XPathEngine;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * Definition of XProc 'p:viewport'.
 * 
 * The intermediate representation of a p:viewport step.
 * 
 */
public class ViewportStep extends CompoundStep {
	/** The anonymous output port of the nested pipeline */
	public static final String AnonymousOutputPortName = "!anonymous";
	/** Suffix appended to the displayName of a viewport to make its 'decomposer' step. */
	private static final String DecomposerName = "-decomposer";
	/** Suffix appended to the displayName of a viewport to make its looping step. */
	private static final String LooperName = "-looper";
	/** Suffix appended to the displayName of a viewport to make its 'collector' step. */
	private static final String CollectorName = "-collector";
	/** Dummy step name for binding variables/literals taken from the recipient viewport. */
	private static final String MatcherStep = "!matcher-variables";
	/** The step type of a p:viewport step */
	public static final QName theStepType = new QName("http://www.w3.org/ns/xproc", "viewport", "p");
	/** The anonymous input port of a viewport */
	public static final PortDeclaration theInputPort = new PortDeclaration(
			"!anonymous-in", true, true, MediatypeChecker.XML_HTML_MediatypeChecker);
	/** The anonymous output port of a viewport */
	private final PortDeclaration theOutputPort = new PortDeclaration(
			"result", true, true, MediatypeChecker.TEXT_XML_HTML_MediatypeChecker);
	/** The 'current' port of a viewport */
	private final static PortDeclaration theCurrentInputPort =
		new PortDeclaration("current", false, true, MediatypeChecker.Any_Mediatype);
	/** The anonymous output port of the internal pipeline */
	private PortDeclaration innerOutputPort = new PortDeclaration(AnonymousOutputPortName, true, true, MediatypeChecker.Any_Mediatype);
	/** The XPath expression to match against */
	private final XPathEngine.XPathMatcherCapsule theMatchExpression;
	private static List<MessageBoxAssertion> viewportInputAssertions = null;
	/** The node model used by the cached input assertions */
	private static NodeModel viewportInputAssertionsModel = null;

	public ViewportStep(SubpipelineOwner owner,
			CommonAttributes commonAttributes, String structuralName,
			XPathEngine.XPathMatcherCapsule matchExpression,
			XProcEventSourcePosition position,
			StaticXProcContext staticContext, XProcConfiguration config) {
		super(owner, commonAttributes, structuralName, position, staticContext, config);
		// Set the signature of the step
		getSignature().setType(theStepType);
		getSignature().addInputPort(theInputPort);
		getSignature().addOutputPort(theOutputPort);
		// Store the match expression
		theMatchExpression = matchExpression;
	}
	
	/**
	 * Get the primary implicit output port of the step.
	 * 
	 * @return The primary implicit output port, or null if none.
	 */
	public PortDeclaration getImplicitPrimaryOutputPort() {
		// Returns null when the inner output port is non-primary.
		return (innerOutputPort.isNonPrimary() ? null : innerOutputPort);
	}
	

	/**
	 * Get the pre-determined set of inner port names.
	 * 
	 * @return The set of all known inner port names.
	 */
	public String[] getInnerPortNames() {
		// 'current' is the only inner port name a viewport ever declares.
		return new String[] {"current"};
	}

	// Get the names of the output ports
	public Iterable<String> getOutputPortNames() {
		List<String> theList = new ArrayList<String>(1);
		theList.add(innerOutputPort.getName());
		return theList;
	}

	// Get an output port by name
	public PortDeclaration getOutputPort(String theName) {
		if (innerOutputPort.getName().equals(theName)) {
			return innerOutputPort;
		} else {
			return null;		
		}
	}
	
	/**
	 * Only one inner output port is held, so each call replaces the previous one.
	 */
	public void addOutputPort(PortDeclaration theDeclaration) {
		innerOutputPort = theDeclaration;
	}
	
	// Check if an output port exists
	public boolean hasOutputPort(String portName) {
	
		// The anonymous port is never reported as present, although getOutputPort still returns it
		// by name.
		if (AnonymousOutputPortName.equals(portName)) {
			return false;
		} else {
			return innerOutputPort.getName().equals(portName);
		}
	}

	// Get the output port
	public PortDeclaration getOutputPort() {
		return innerOutputPort;
	}

	/**
	 * Get the 'current' implicit primary input port of the pipeline.
	 * 
	 * @return The primary input port.
	 */
	public PortDeclaration getInnerPrimaryInputPort() {
		return theCurrentInputPort;
	}
	/**
	 * Fix the Viewport's match variables
	 */
	public void fixMatchVariables(XProcConfiguration config) {
		// Create an 'input' for any variable supplier
		for (VarOrOptionDeclaration theVarOrOption : theMatchExpression.getValueSuppliers()) {
			// Each value supplier of the match expression registers this step as a consumer under
			// the dummy step name. Those registrations later appear as incomings whose step name
			// is MatcherStep.
			theVarOrOption.registerConsumer(this, MatcherStep);
		}
	}

	@Override
	public List<MoPLSimpleStep> convertToMoPL(CompilationContext theContext, MoPLPipeline thePipeline) {
		List<MoPLSimpleStep> theResult = new ArrayList<MoPLSimpleStep>();
		// Deconstruct the viewport
		theResult.addAll(deconstruct(theContext.getConfiguration(), theContext.getXPathVersion()));
		// Handle common attributes
		theResult.addAll(makeCommonAttributeExpression(theContext));
		// Make the looping step
		MoPLLoopStep theLoopStep = new MoPLLoopStep(getName(), getExpectedMessages() + getNumberOfCommonAttributesMessages(), false,
				0, getStaticContext(), getStartupHooks());		
		// Add the startup hooks
		theResult.addAll(makeStartupHooks(theLoopStep,this));
		// The viewport's 'current' box feeds the 'source' port of both the decomposer and the
		// collector, so the collector also receives the original document alongside the looper's
		// results.
		AddressMap theCurrentIncomings = new AddressMap();
		theCurrentIncomings.add("current", new Address(getDisplayName() + DecomposerName, "source"));
		theCurrentIncomings.add("current", new Address(getDisplayName() + CollectorName, "source"));
		AddressMap theIncomings = getIncomings();
		// Number of matcher-generated inputs on decomposer and collector
		int theDecomposerInputPorts = 0;
		// Number of input ports on looper: one for 'current' and one for each other unique box
		int theLooperInputPorts = 1;
		
		// Go through the collected incomings
		HashSet<String> theUniquePorts = new HashSet<String>();
		AddressMap theLooperIncomings = new AddressMap();
		for (String theBox : theIncomings.getBoxNames()) {
			for (Address theAddress : theIncomings.get(theBox)) {
				// See if this is a matcher-generated box
				if (MatcherStep.equals(theAddress.getStepName())) {
					// Count one more inputs port on the decomposer
					theDecomposerInputPorts++;
					// Make new incomings for the decomposer and collector
					theCurrentIncomings.add(theBox, new Address(getDisplayName() + DecomposerName, theBox));
					theCurrentIncomings.add(theBox, new Address(getDisplayName() + CollectorName, theBox));
					continue;
				}
				// See if this is connected to 'current'
				if (!"current".equals(theBox)) {
					// Forward the box to the looper
					theCurrentIncomings.add(theBox, new Address(getDisplayName() + LooperName, theBox));
					// Count the number of input ports on looper
					if (!theUniquePorts.contains(theBox)) {
						// One more unique port
						theLooperInputPorts++;
						theUniquePorts.add(theBox);
					}
					// We have an incoming for the looper as well
					theLooperIncomings.add(theBox, theAddress);
				} else {
					// Store incoming for looper
					theLooperIncomings.add(theBox, theAddress);
				}
			}
		}
		// Add the incomings of the loop step
		theLoopStep.addIncoming(theCurrentIncomings);
		// Add targets and outgoings for the loop step
		theLoopStep.addOutgoing(getOutgoings());
		theLoopStep.addTarget(getTargets());
		// Register the recipe
		addRecipe(theLoopStep);
		// Generate output assertions
		List<MessageBoxAssertion> theOutputAssertions = new LinkedList<MessageBoxAssertion>();
		// Output assertions are built from the outer signature, which holds only the 'result'
		// port.
		for (String theName : getSignature().getOutputPortNames()) {
			PortDeclaration thePort = getSignature().getOutputPort(theName);
			theOutputAssertions.add(CompilationContext.makeBoxAssertion(
					getSignature().getType(), thePort, XProcRuntimeException.DynamicErrors.XD0007,
					XProcRuntimeException.DynamicErrors.XD0042, theContext.getConfiguration().getNodeModel(), true));
		}
		theLoopStep.addOutputAssertions(theOutputAssertions);
		// Make the decomposer
		ViewportDecomposer theDecomposition = new ViewportDecomposer(theMatchExpression.getMatcher(), theMatchExpression.getStaticValues());
		// Decomposer ports are the matcher boxes plus one for 'source'. For example, two matcher
		// addresses give 3.
		MoPLLibraryStep theDecomposer = new MoPLLibraryStep(getDisplayName() + DecomposerName,
					theDecomposerInputPorts + 1, theDecomposition,
					makeAssertions(theContext.getConfiguration().getNodeModel()),
					getStaticContext(), 
					getPosition().getURI(),
					false, // Viewport can never be reported
					null); // Viewport has no specific display name
		// Add only the looper as target
		theDecomposer.addTarget("result", new Address(getDisplayName() + LooperName, "!anonymous-in"));
		// Register the decomposer
		theLoopStep.addStep(theDecomposer);
		// Make the looper
		MoPLLoopStep theLooper = new MoPLLoopStep(getDisplayName() + LooperName, theLooperInputPorts,
				true, 0, getStaticContext(), getStartupHooks());				
		theLooper.addOutputAssertion(CompilationContext.makeBoxAssertion(theStepType, innerOutputPort, XProcRuntimeException.DynamicErrors.XD0007,
				XProcRuntimeException.DynamicErrors.XD0042, theContext.getConfiguration().getNodeModel(), false));
		// Add the looper's incomings
		theLooper.addIncoming(theLooperIncomings);
		// Add the 'secondary' target
		theLooper.addTarget(innerOutputPort.getName(), new Address(getDisplayName() + CollectorName, "secondary"));
		// Decompose the output
		deconstructOutput(theLooper, this, getRetargetMap(), theContext.getXPathVersion());
		// Convert the loop subpipeline
		getSubpipeline().convertToMoPL(theLooper, theContext, thePipeline);
		// Fix indices in cycle recipes
		theLooper.fixRecipes(getDisplayName(), LooperName);
		// Register the looper
		theLoopStep.addStep(theLooper);
		// Make the collector
		ViewportCollector theCollection = new ViewportCollector(theMatchExpression.getMatcher(), theMatchExpression.getStaticValues());
		// Collector ports are the matcher boxes plus 'source' plus 'secondary', the looper's
		// output target. For example, two matcher addresses give 4.
		MoPLLibraryStep theCollector = new MoPLLibraryStep(getDisplayName() + CollectorName,
				theDecomposerInputPorts + 2, theCollection,
				null, // No assertions on collector's inputs
				getStaticContext(),
				getPosition().getURI(),
				false, // Viewport can never be reported
				null); // Viewport has no specific display name
		// Add the collector's result as outgoing of the loop-step
		theCollector.addOutgoing("result", "result");
		// Register the collector
		theLoopStep.addStep(theCollector);
		// Done!
		theResult.add(theLoopStep);
		return theResult;
	}
	
	/**
	 * Make a list of MessageBox assertions to be run on inputs.
	 * 
	 * @return List of assertions.
	 * @param theModel Node model to use.
	 */
	private static synchronized List<MessageBoxAssertion> makeAssertions(final NodeModel theModel) {
		// The list is built on the first call and shared by later viewports that pass the same
		// node model; a different node model rebuilds it.
		if (viewportInputAssertions == null || viewportInputAssertionsModel != theModel) {
			// Create the singleton list of assertions
			viewportInputAssertions = new ArrayList<MessageBoxAssertion>(1);
			viewportInputAssertionsModel = theModel;
			// Assert that all documents processed by the decomposer has an allowed content-type
			viewportInputAssertions.add(new MessageBoxAssertion() {
				public String getBoxName() { return "source"; }
				public QName getStepType() { return theStepType; }
				public void doAssert(MoPLMessage theSource, String StepName,
						MoPLLocator theLocator) throws MoPLRuntimeException {
					// An empty sequence passes without checks. Chunks that are not XProc_Message
					// are not checked either.
					if (theSource != MoPLMessage.EmptyMessageSequence) {
						for (MessageChunk theChunk : theSource) {
							if (theChunk instanceof XProc_Message) {
								String mediatype = ((XProc_Message) theChunk).getDocument().getContentType();
								// Any 'source' document whose media type is not XML or HTML raises
								// XD0072.
								if (!(MediatypeChecker.XML_HTML_MediatypeChecker.contains(mediatype))) {
									throw DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0072,
											theStepType, StepName, theLocator,
											"Document with mediatype '" + mediatype + "' is not accepted by input port.", theModel);									
								}
							}
						}
					}
				}
			});
		}
		return viewportInputAssertions;
	}	
}
