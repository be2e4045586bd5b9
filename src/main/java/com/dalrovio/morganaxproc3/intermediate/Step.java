package com.dalrovio.morganaxproc3.intermediate;

import com.dalrovio.mopl.addresses.Address;
import com.dalrovio.mopl.addresses.AddressList;
import com.dalrovio.mopl.addresses.AddressMap;
import com.dalrovio.mopl.data.MessageBox;
import com.dalrovio.mopl.data.MessageChunk;
import com.dalrovio.mopl.data.MoPLMessage;
import com.dalrovio.mopl.messages.ExceptionMessage;
import com.dalrovio.mopl.quasar.ErrorRaiser;
import com.dalrovio.mopl.quasar.MoPLRuntimeException;
import com.dalrovio.mopl.steps.MoPLLibraryStep;
import com.dalrovio.mopl.steps.MoPLPipeline;
import com.dalrovio.mopl.steps.MoPLSimpleStep;
import com.dalrovio.mopl.steps.StartupHook;
import com.dalrovio.morganaxdm.XS_Decimal;
import com.dalrovio.morganaxpath.nodes.NodeModel;
import com.dalrovio.morganaxpath.tools.Verifier;
import com.dalrovio.morganaxproc3.XProcCompiler;
import com.dalrovio.morganaxproc3.XProcConfiguration;
import com.dalrovio.morganaxproc3.binding.Binding;
import com.dalrovio.morganaxproc3.binding.BindingSequence;
import com.dalrovio.morganaxproc3.binding.DocumentBinding;
import com.dalrovio.morganaxproc3.binding.EmptyBinding;
import com.dalrovio.morganaxproc3.binding.InlineBinding;
import com.dalrovio.morganaxproc3.binding.PipeBinding;
import com.dalrovio.morganaxproc3.binding.StaticDocumentBinding;
import com.dalrovio.morganaxproc3.binding.StaticInlineBinding;
import com.dalrovio.morganaxproc3.compiler.CompilationContext;
import com.dalrovio.morganaxproc3.compiler.PortDeclaration;
import com.dalrovio.morganaxproc3.compiler.StaticError;
import com.dalrovio.morganaxproc3.compiler.StepSignature;
import com.dalrovio.morganaxproc3.compiler.Subpipeline;
import com.dalrovio.morganaxproc3.compiler.XProcEventSourcePosition;
import com.dalrovio.morganaxproc3.mopl_systemsteps.DocumentLoader;
import com.dalrovio.morganaxproc3.mopl_systemsteps.DocumentProducer;
import com.dalrovio.morganaxproc3.mopl_systemsteps.EmptyEmitter;
import com.dalrovio.morganaxproc3.mopl_systemsteps.EmptySelector;
import com.dalrovio.morganaxproc3.mopl_systemsteps.PipeSelector;
import com.dalrovio.morganaxproc3.mopl_systemsteps.ValueProducer;
import com.dalrovio.morganaxproc3.runtime.StaticXProcContext;
import com.dalrovio.morganaxproc3.runtime.datamodel.XDM_Message;
import com.dalrovio.morganaxproc3.xpath.XPathEngine.XPathSelectorCapsule;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * A Step represents a compiled XProc step. Unlike a MoPL step, the Step is not
 * (so much) concerned with storing and lining up incoming Messages but rather
 * making sure outgoing Messages are sent to the right recipients.
 * 
 */
public abstract class Step implements Intermediate, OutputPortOwner {

	// Display name, if any
	private final String theDisplayName;
	// Structural name, always available and guaranteed to be unique on for a
	// subpipeline
	private final String theStructuralName;
	// Position in the source document
	final XProcEventSourcePosition thePosition;
	// Hooks scheduled for execution before the step is started
	private final List<StartupHook> theStartupHooks = new LinkedList<StartupHook>();
	// WHERE the outputs of this step go
	private final AddressMap theTargetMap = new AddressMap();
	// WHERE to direct the outgoing data
	private final AddressMap theOutgoingMap = new AddressMap();
	// The precursor steps
	private final AddressMap theRecipeMap = new AddressMap();
	// Special map for dealing with redirection/negative pipes
	private final HashMap<String, List<Address[]>> theRedirectionMap = new HashMap<String, List<Address[]>>();
	// WHICH messages the step and the steps ending it receive
	final HashMap<String, BindingSequence> thePortBindingMap = new HashMap<String, BindingSequence>();
	// Static context
	private final StaticXProcContext theStaticContext;
	// Variables and options so far connected
	private final Set<String> theConnectedVariablesOrOption = new HashSet<String>();

	// How many messages we expect on our inputs?
	private int theExpectedMessages = 0;

	/**
	 * Constructor.
	 * 
	 * @param aDisplayName
	 *            The display name; null if absent
	 * @param aStructuralName
	 *            The structural name
	 * @param aPosition
	 *            The StepSignature position in the source
	 * @param aStaticContext
	 *            The static context
	 * @param aConfig
	 *            The configuration
	 * @param aTimeout
	 *            The timeout; no timeout hook unless positive
	 */
	Step(final String aDisplayName, final String aStructuralName,
			final XProcEventSourcePosition aPosition,
			final StaticXProcContext aStaticContext,
			final XProcConfiguration aConfig, final long aTimeout) {
		theDisplayName = aDisplayName;
		theStructuralName = aStructuralName;
		thePosition = aPosition;
		theStaticContext = aStaticContext;
		// This first hook prints the step's message before it starts. The unprefixed "message" is
		// looked up before the XProc-namespaced one, and a library step's static message is the
		// fallback.
		theStartupHooks.add(new StartupHook() {
			@Override
			public Long getTO() {
				return null;
			}

			@Override
			public MoPLRuntimeException getError() {
				return null;
			}

			@Override
			public void startUp(final MessageBox aBox,
					final MoPLSimpleStep aStep, final ErrorRaiser aRaiser) {
				// "Q{}message" is an EQName with no namespace, the unprefixed attribute.
				MoPLMessage aMsg = aBox.getMessages("Q{}message");
				if (aMsg.isEmpty())
					aMsg = aBox.getMessages("Q{http://www.w3.org/ns/xproc}message");
				if (aMsg.isEmpty() && aStep instanceof MoPLLibraryStep) {
					final MoPLLibraryStep aLibStep = (MoPLLibraryStep) aStep;
					aMsg = aLibStep.getStaticMessage("Q{}message");
					if (aMsg.isEmpty())
						aMsg = aLibStep.getStaticMessage("Q{http://www.w3.org/ns/xproc}message");
				}
				if (!aMsg.isEmpty()) {
					for (MessageChunk aChunk : aMsg) {
						if (aChunk instanceof XDM_Message) {
							// XDM messages are written only when a message stream is configured;
							// otherwise they are dropped.
							if (theStaticContext.getMessageStream() != null) {
								String aTimeStamp = "";
								// The timestamp is wall-clock time formatted as HH:mm:ss.SSS,
								// placed in brackets before the text.
								if (!aConfig.noTimestamps()) {
									aTimeStamp = "["
											+ formatter
													.format(new Date(
															System.currentTimeMillis()))
											+ "] ";
								}
								theStaticContext.getMessageStream().println(
										aTimeStamp
												+ ((XDM_Message) aChunk)
														.getSequence()
														.getStringValue());
							}
						} else if (aChunk instanceof ExceptionMessage) {
							// Exception chunks go to standard error whether or not a message
							// stream exists.
							System.err.println("Error: "
									+ ((ExceptionMessage) aChunk)
											.getException().getErrorString());
						}
					}
				}
			}
		});
		// The timeout hook is added after the message hook, so it comes later in the startup hook
		// list. The message text uses getDisplayName() and thePosition, which must already be
		// assigned above.
		if (aTimeout > 0) {
			final StartupHook aTimeOutHook = aConfig.getTimeoutHook(aTimeout,
					"Step '" + getDisplayName() + "' at '"
							+ thePosition.toString()
							+ "' stopped by [p]:timeout.");
			// The configuration may decline to provide a timeout hook.
			if (aTimeOutHook != null) {
				theStartupHooks.add(aTimeOutHook);
			}
		}
	}

	/**
	 * How many dependency (or [p:]depends) bindings?
	 * 
	 * @return The number of depends bindings, 0 if none
	 */
	int getNumberOfDepends() {
		BindingSequence aSeq = getPortBinding("!depends");
		if (aSeq == null)
			return 0;
		return aSeq.size();
	}

	/**
	 * Add the ability to connect to ancestor and cousin steps without binding
	 * them.
	 * 
	 * @param aDependsValue
	 *            The space separated step names
	 * @param aContext
	 *            The compilation context
	 * @param aPos
	 *            The position in the source
	 */
	public void addDependsConnection(final String aDependsValue,
			final CompilationContext aContext,
			final XProcEventSourcePosition aPos) {
		// An empty value is reported but processing goes on. It stores an empty depends sequence,
		// because blank tokens are skipped.
		if (aDependsValue.trim().length() == 0)
			aContext.markError(StaticError.ErrorCode.XS0077, aPos,
					"Attribute [p:]depends may not be empty.");
		// Only single spaces separate names. Tabs or newlines stay inside a token and then fail
		// the NCName check.
		final String[] aStepNames = aDependsValue.split("\\ ");
		final BindingSequence aSeq = new BindingSequence();
		for (int i = 0; i < aStepNames.length; i++) {
			if (aStepNames[i].trim().length() == 0)
				continue;
			final String aName = aStepNames[i].trim();
			if (!Verifier.isNCName(aName))
				aContext.markError(
						StaticError.ErrorCode.XS0077,
						aPos,
						"Attribute [p]:depends must be a (list of) NCName(s), but found: '"
								+ aName + "'.");
			else
				aSeq.addBinding(new PipeBinding(aName, "!depends-on-all"));
		}
		// Replaces any depends binding stored earlier for this step.
		thePortBindingMap.put("!depends", aSeq);
	}

	/**
	 * Add a startup hook.
	 * 
	 * @param anOpt
	 *            The hook
	 */
	void addStartupHook(final StartupHook anOpt) {
		theStartupHooks.add(anOpt);
	}

	/**
	 * Mark a redirect
	 * 
	 * @param aPortName
	 *            The port name
	 * @param aPort
	 *            The requested port to connect to
	 * @param aReference
	 *            The supplied reference port
	 */
	public void markRedirect(final String aPortName, final PipeBinding aPort,
			final Address aReference) {
		// Pair layout: index 0 is the requested source and index 1 is the address used instead.
		// deconstruct reads them this way.
		final Address[] aMapping = new Address[2];
		aMapping[0] = new Address(aPort.getStepName(), aPort.getPortName());
		aMapping[1] = aReference;
		// Several redirects may be recorded per port; they are kept in insertion order.
		if (theRedirectionMap.containsKey(aPortName))
			theRedirectionMap.get(aPortName).add(aMapping);
		else {
			final LinkedList<Address[]> aList = new LinkedList<Address[]>();
			aList.add(aMapping);
			theRedirectionMap.put(aPortName, aList);
		}
	}

	/**
	 * Get the hooks scheduled for execution before the step is started-
	 * 
	 * @return The startup hooks
	 */
	public Iterable<StartupHook> getStartupHooks() {
		return theStartupHooks;
	}

	@Override
	public boolean isStep() {
		return true;
	}

	/**
	 * @return the expectedMessages
	 */
	public int getExpectedMessages() {
		return theExpectedMessages;
	}

	/**
	 * @param expectedMessages
	 *            the expectedMessages to set
	 */
	public void setExpectedMessages(final int expectedMessages) {
		theExpectedMessages = expectedMessages;
	}

	/**
	 * Register an incoming variable or option.
	 * 
	 * @param aName
	 *            The name
	 */
	public void registerVariableOrOptionConnection(final String aName) {
		// Each distinct name adds exactly one expected message, however often it is registered.
		if (theConnectedVariablesOrOption.contains(aName))
			return;
		theConnectedVariablesOrOption.add(aName);
		theExpectedMessages++;
	}

	/**
	 * Get the display name.
	 * 
	 * @return The display name, or the structural name if absent
	 */
	public String getDisplayName() {
		// Falls back to the structural name, which is always set.
		if (theDisplayName != null)
			return theDisplayName;
		return theStructuralName;
	}

	/**
	 * Get the structural name.
	 * 
	 * @return The structural name
	 */
	public String getStructuralName() {
		return theStructuralName;
	}

	/**
	 * Get the position in the XProc Document.
	 * 
	 * @return The position
	 */
	public XProcEventSourcePosition getPosition() {
		return thePosition;
	}

	/**
	 * Get the signature.
	 * 
	 * @return The signature
	 */
	public abstract StepSignature getSignature();

	@Override
	public PortDeclaration getImplicitPrimaryOutputPort() {
		// Without a signature the step reports no output ports, and the two methods below behave
		// the same way.
		if (getSignature() == null)
			return null;
		return getSignature().getImplicitPrimaryOutputPort();
	}

	@Override
	public Iterable<String> getOutputPortNames() {
		if (getSignature() == null)
			return null;
		return getSignature().getOutputPortNames();
	}

	@Override
	public PortDeclaration getOutputPort(final String aName) {
		if (getSignature() == null)
			return null;
		return getSignature().getOutputPort(aName);
	}

	/**
	 * Check if ALL input ports have been bound.
	 * 
	 * @param aContext
	 *            The compilation context
	 */
	public void checkInputPortsConnected(final CompilationContext aContext) {
		final StepSignature aSignature = getSignature();
		if (aSignature == null)
			return;
		for (final String aName : aSignature.getInputPortNames()) {
			// The depends pseudo-port is exempt from the binding check.
			if ("!depends".equals(aName))
				continue;
			final BindingSequence aConnection = thePortBindingMap.get(aName);
			final BindingSequence aDefaultBinding = aSignature.getInputPort(
					aName).getBinding();
			// A port counts as unbound only when it has neither an explicit nor a default binding.
			// The implicit primary input gets XS0032 and any other port XS0003.
			if ((aConnection == null || !aConnection.hasBinding())
					&& (aDefaultBinding == null || !aDefaultBinding.hasBinding())) {
				final PortDeclaration aImplicitPrimaryInput = aSignature
						.getImplicitPrimaryInputPort();
				if (aImplicitPrimaryInput != null
						&& aImplicitPrimaryInput.getName().equals(aName)) {
					// Error XS0032
					aContext.markError(
							StaticError.ErrorCode.XS0032,
							getPosition(),
							"Primary input port '" + aName + "' on step '"
									+ getDisplayName() + "' is not bound.");
				} else {
					// Error XS0003
					aContext.markError(
							StaticError.ErrorCode.XS0003,
							getPosition(),
							"Input port '" + aName + "' on step '"
									+ getDisplayName() + "' is not bound.");
				}
			}
		}
	}

	/**
	 * Add a target for the messages.
	 * 
	 * @param aLocalBoxName
	 *            The local box name
	 * @param aTargetName
	 *            The target name
	 * @param aBoxName
	 *            The target's box name
	 */
	public void addTarget(final String aLocalBoxName, final String aTargetName,
			final String aBoxName) {
		theTargetMap.add(aLocalBoxName, new Address(aTargetName, aBoxName));
	}

	/**
	 * Add a escaping point for outgoing XDM messages.
	 * 
	 * @param aLocalBoxName
	 *            The local box name
	 * @param aBoxName
	 *            The box name
	 */
	public void addOutgoing(final String aLocalBoxName, final String aBoxName) {
		// Outgoing data always leaves through the "!parent" address.
		theOutgoingMap.add(aLocalBoxName, new Address("!parent", aBoxName));
	}

	/**
	 * Get the target map.
	 * 
	 * @return The target map
	 */
	protected AddressMap getTargets() {
		return theTargetMap;
	}

	/**
	 * Get the outgoing messages export map.
	 * 
	 * @return The outgoing map
	 */
	protected AddressMap getOutgoings() {
		return theOutgoingMap;
	}

	@Override
	public void dump(final PrintWriter aWriter, final NodeModel aModel,
			final int aDepth) {
		final String aIndent = indent(aDepth);
		aWriter.println(aIndent + getDisplayName() + " ["
				+ getSignature().getType().toString() + "] "
				+ theExpectedMessages + " messages expected.");
		for (final String anInput : thePortBindingMap.keySet()) {
			aWriter.println(aIndent + "input " + anInput);
			thePortBindingMap.get(anInput).dump(aWriter, aDepth + 1, aModel);
		}
		theTargetMap.dumpMap(aWriter, aIndent);
		theOutgoingMap.dumpMap(aWriter, aIndent);
		getSignature().dumpOutputPorts(aWriter, aDepth + 1, aModel);
	}

	private final static String EmptyString = "                                                                                            ";

	/**
	 * Create an indent string for the supplied level.
	 * 
	 * @param aLevel
	 *            The level
	 * @return The indent
	 */
	public static String indent(final int aLevel) {
		// Two spaces per level. Levels past half the buffer length, or negative levels, make
		// substring throw.
		return EmptyString.substring(0, aLevel * 2);
	}

	/**
	 * Add an input port binding.
	 * 
	 * @param aPortName
	 *            The port name
	 * @param aBindingSeq
	 *            The binding sequence
	 * @return true if the binding was added, false if the port was already
	 *         bound.
	 */
	public final boolean addInputPortBinding(final String aPortName,
			final BindingSequence aBindingSeq) {
		// The first binding for a port wins; later attempts leave it unchanged and return false.
		if (thePortBindingMap.containsKey(aPortName))
			return false;
		thePortBindingMap.put(aPortName, aBindingSeq);
		return true;
	}

	/**
	 * Add a unchecked pipe connection.
	 * 
	 * @param aPortName
	 *            The port name
	 * @param aBinding
	 *            The new binding
	 */
	public final void addUncheckedPipeConnection(final String aPortName,
			final PipeBinding aBinding) {
		// Appends to any existing sequence with no duplicate check.
		if (thePortBindingMap.containsKey(aPortName)) {
			thePortBindingMap.get(aPortName).addBinding(aBinding);
		} else {
			thePortBindingMap.put(aPortName, new BindingSequence(aBinding));
		}
	}

	/**
	 * Is a port binding provided?
	 * 
	 * @param aPortName
	 *            The port name
	 * @return true if the port has a binding
	 */
	public final boolean portBindingProvided(final String aPortName) {
		return thePortBindingMap.containsKey(aPortName)
				&& thePortBindingMap.get(aPortName).hasBinding();
	}

	/**
	 * Get the (collective) port binding.
	 * 
	 * @param aPortName
	 *            The port name
	 * @return The binding sequence, null if absent
	 */
	public BindingSequence getPortBinding(final String aPortName) {
		return thePortBindingMap.get(aPortName);
	}

	/**
	 * Replace a depends binding.
	 * 
	 * @param aBindingSequence
	 *            The new depends binding
	 */
	public void replaceDependsBinding(final BindingSequence aBindingSequence) {
		thePortBindingMap.put("!depends", aBindingSequence);
	}

	/**
	 * Get the context.
	 * 
	 * @return The static context
	 */
	public StaticXProcContext getStaticContext() {
		return theStaticContext;
	}

	/**
	 * Get all the bound port names.
	 * 
	 * @return The bound port names
	 */
	public Iterable<String> getBoundPortNames() {
		return thePortBindingMap.keySet();
	}

	/**
	 * Fix the port name for a non-primary input connect with a step with only
	 * one input port.
	 * 
	 * @param aFixedPortName
	 *            The new port name
	 */
	public void fixInputPortName(final String aFixedPortName) {
		// Precondition: the binding was stored under the null key, which HashMap permits. Without
		// one, the fixed name would map to null.
		final BindingSequence aBindingSeq = thePortBindingMap.get(null);
		thePortBindingMap.remove(null);
		thePortBindingMap.put(aFixedPortName, aBindingSeq);
	}

	/**
	 * Turn (a) step into (a) list of boxes, and connect them.
	 * 
	 * @param aConfiguration
	 *            The configuration
	 * @param aXPathVersion
	 *            The XPath version
	 * @return A list of MoPL steps
	 */
	List<MoPLSimpleStep> deconstruct(final XProcConfiguration aConfiguration,
			final XS_Decimal aXPathVersion) {
		// Each call adds to theExpectedMessages and to the recipe map, so counts build up if this
		// runs more than once for the same step. An explicit port binding takes precedence over
		// the signature's default binding.
		final List<MoPLSimpleStep> allMoPLSteps = new ArrayList<MoPLSimpleStep>();
		for (final PortDeclaration aPort : getSignature().getInputPorts()) {
			AddressList aTargets = null;
			int pos = 0;
			final String theInputPortName = aPort.getName();
			final Address theSelfAddress = new Address(getDisplayName(),
					aPort.getName());
			Iterable<Binding> iter = null;
			XPathSelectorCapsule aSelector = null;
			if (thePortBindingMap.containsKey(aPort.getName())) {
				aSelector = thePortBindingMap.get(theInputPortName)
						.getSelector();
				iter = thePortBindingMap.get(theInputPortName).getBindings();
			} else if (aPort.getBinding().hasBinding()) {
				aSelector = aPort.getBinding().getSelector();
				iter = aPort.getBinding().getBindings();
			}
			// A port with neither an explicit nor a default binding contributes no connection.
			if (iter == null)
				continue;
			final HashSet<String> aDupes = new HashSet<String>();
			for (final Binding aBinding : iter) {
				// A plain pipe with no selector connects straight to the source port. A pipe with
				// a selector, and every other binding kind, becomes helper MoPL steps.
				if (aBinding instanceof PipeBinding && aSelector == null) {
					final PipeBinding aPipe = (PipeBinding) aBinding;
					Address aConnection = new Address(aPipe.getStepName(),
							aPipe.getPortName());
					// redirect?
					final List<Address[]> aRedir = theRedirectionMap.get(aPort
							.getName());
					if (aRedir != null) {
						for (final Address[] aPair : aRedir) {
							// Only the first redirect pair whose requested port matches applies.
							// The reference address then replaces the pipe's own source.
							if (aPair[0].equals(aConnection)) {
								aConnection = aPair[1];
								break;
							}
						}
					}
					if (aTargets == null)
						aTargets = new AddressList(aConnection);
					else
						aTargets.add(aConnection, false);
					// Duplicate sources are still added as targets but counted as one expected
					// message. The comparison uses the address after redirection.
					if (!aDupes.contains(aConnection.toString())) {
						theExpectedMessages++;
						aDupes.add(aConnection.toString());
					}
				} else {
					// Helper steps are named "<display name>-<port>-<pos>". pos counts every
					// binding on the port, pipes included, so names stay unique per port.
					final List<MoPLSimpleStep> someSteps = deconstructBinding(
							aBinding, getSignature().getType(),
							theStaticContext, aSelector, getDisplayName() + "-"
									+ theInputPortName + "-" + pos,
							theSelfAddress, true, getNumberOfDepends(),
							aXPathVersion);
					// The last helper step is the one whose "result" feeds this step's port.
					if (someSteps.size() != 0) {
						final MoPLSimpleStep aLast = someSteps
								.get(someSteps.size() - 1);
						final Address aConnection = new Address(aLast
								.getStepName(), "result");
						if (aTargets == null)
							aTargets = new AddressList(aConnection);
						else
							aTargets.add(aConnection, true);
						theExpectedMessages++;
					}
					allMoPLSteps.addAll(someSteps);
				}
				pos++;
			}
			// Records every source of this input port. addRecipe later uses only ports that have
			// more than one.
			theRecipeMap.add(theInputPortName, aTargets);
		}
		return allMoPLSteps;
	}

	/**
	 * Convert a binding to some MoPL steps.
	 * 
	 * @param aBinding
	 *            The binding
	 * @param aType
	 *            The type of thing
	 * @param aContext
	 *            The context
	 * @param aSelector
	 *            The selector, if any
	 * @param aName
	 *            The name
	 * @param aParentBox
	 *            Who gets the message
	 * @param asTarget
	 *            Whether to connect as target rather than as outgoing
	 * @param aNumberOfDepends
	 *            The number of depends bindings
	 * @param aXPathVersion
	 *            The XPath version
	 */
	public static List<MoPLSimpleStep> deconstructBinding(
			final Binding aBinding, final QName aType,
			final StaticXProcContext aContext,
			final XPathSelectorCapsule aSelector,
			final String aName,
			final Address aParentBox, final boolean asTarget,
			final int aNumberOfDepends,
			final XS_Decimal aXPathVersion) {
		final List<Address> aParentBoxInList = new ArrayList<Address>(1);
		aParentBoxInList.add(aParentBox);
		return deconstructBinding(aBinding, aType, aContext, aSelector, aName,
				aParentBoxInList, asTarget, aNumberOfDepends, aXPathVersion);
	}

	/**
	 * Convert a binding to some MoPL steps.
	 * 
	 * @param aBinding
	 *            The binding
	 * @param aType
	 *            The type of thing
	 * @param aContext
	 *            The context
	 * @param aSelector
	 *            The selector, if any
	 * @param aName
	 *            The name
	 * @param aParents
	 *            Who gets the message
	 * @param asTarget
	 *            Whether to connect as target rather than as outgoing
	 * @param aNumberOfDepends
	 *            The number of depends bindings
	 * @param aXPathVersion
	 *            The XPath version
	 */
	public static List<MoPLSimpleStep> deconstructBinding(
			final Binding aBinding, final QName aType,
			final StaticXProcContext aContext,
			final XPathSelectorCapsule aSelector,
			final String aName,
			final List<Address> aParents, final boolean asTarget,
			final int aNumberOfDepends, final XS_Decimal aXPathVersion) {
		// The count given to each MoPLLibraryStep is how many incoming messages it waits for. It
		// starts with the selector's suppliers, and each branch below adds its own extra inputs.
		final List<MoPLSimpleStep> aStepList = new LinkedList<MoPLSimpleStep>();
		int aReferences = 0;
		if (aSelector != null) {
			aReferences = aSelector.getNumberOfSuppliers();
		}
		if (aBinding instanceof InlineBinding) {
			final InlineBinding aStaticBinding = (InlineBinding) aBinding;
			final XPathSelectorCapsule aDocProps = aStaticBinding
					.getDocumentProperties();
			int anExtra = 0;
			if (aDocProps != null) {
				anExtra = aDocProps.getNumberOfSuppliers();
				// For inline content the context item adds an input only when a properties
				// supplier exists. The DocumentBinding branch below adds it whenever the
				// expression depends on the context item.
				if (aDocProps.dependsOnContextItem()
						&& aStaticBinding.getDocumentPropertiesSupplier() != null) {
					anExtra++;
				}
				final ValueProducer aValues = new ValueProducer(
						aType,
						aDocProps,
						XProcCompiler.QNameMap,
						null,
						null,
						false,
						aContext.asNamespaceResolver(),
						true,
						aXPathVersion);
				final MoPLSimpleStep aCompanion = new MoPLLibraryStep(aName
						+ "-document-properties", anExtra,
						aValues,
						null, aContext, null, false);
				// The companion sends its result into the producer's document-properties box, so
				// the producer gains one more reference below.
				aCompanion.addTarget("result", new Address(aName,
						DocumentProducer.TheDocumentProperties));
				aStepList.add(aCompanion);
				aReferences++;
			}
			if (aStaticBinding.getContextItemSupplier() != null) {
				aReferences++;
			}
			final DocumentProducer aProducer = new DocumentProducer(
					aStaticBinding, aSelector,
					new QName(aName));
			// The producer waits for the document's used variables, the references and the
			// depends. Example: 2 selector suppliers, a document-properties companion and a
			// context item supplier make 4 references; add 1 used variable and 1 depends for a
			// count of 6.
			final MoPLLibraryStep aStep = new MoPLLibraryStep(aName,
					((InlineBinding) aBinding).getDocument()
							.getNumberOfUsedVariables()
							+ aReferences + aNumberOfDepends, aProducer, null,
					aContext, null, false);
			if (asTarget) {
				addTargets(aStep, "result", aParents);
			} else {
				addOutgoings(aStep, "result", aParents);
			}
			aStepList.add(aStep);
		} else if (aBinding instanceof StaticInlineBinding) {
			final DocumentProducer aLoader = new DocumentProducer(
					(StaticInlineBinding) aBinding, aSelector, new QName(aName));
			final MoPLLibraryStep aStep = new MoPLLibraryStep(aName,
					aReferences, aLoader, null, aContext, null, false);
			if (asTarget) {
				addTargets(aStep, "result", aParents);
			} else {
				addOutgoings(aStep, "result", aParents);
			}
			aStepList.add(aStep);
		} else if (aBinding instanceof DocumentBinding) {
			final DocumentBinding aStaticBinding = (DocumentBinding) aBinding;
			// document properties
			final XPathSelectorCapsule aDocProps = aStaticBinding
					.getDocumentProperties();
			int anExtra = 0;
			if (aDocProps != null) {
				anExtra = aDocProps.getNumberOfSuppliers();
				if (aDocProps.dependsOnContextItem()) {
					anExtra++;
				}
				final ValueProducer aValues = new ValueProducer(
						aType,
						aDocProps,
						XProcCompiler.QNameMap,
						null,
						null,
						false,
						aContext.asNamespaceResolver(),
						true,
						aXPathVersion);
				final MoPLSimpleStep aCompanion = new MoPLLibraryStep(aName
						+ "-document-properties", anExtra,
						aValues,
						null, aContext, null, false);
				aCompanion.addTarget("result", new Address(aName,
						DocumentProducer.TheDocumentProperties));
				aStepList.add(aCompanion);
				aReferences++;
			}
			final XPathSelectorCapsule aParams = aStaticBinding.getParameters();
			if (aParams != null) {
				anExtra = aParams.getNumberOfSuppliers();
				if (aParams.dependsOnContextItem()) {
					anExtra++;
				}
				final ValueProducer aValues = new ValueProducer(
						aType,
						aParams,
						XProcCompiler.QNameMap,
						null,
						null,
						false,
						aContext.asNamespaceResolver(),
						true,
						aXPathVersion);
				final MoPLSimpleStep aCompanion = new MoPLLibraryStep(aName
						+ "-parameters", anExtra,
						aValues,
						null, aContext, null, false);
				aCompanion.addTarget("result", new Address(aName,
						DocumentLoader.TheParameters));
				aStepList.add(aCompanion);
				aReferences++;
			}
			final DocumentLoader aLoader = new DocumentLoader(aStaticBinding,
					aSelector,
					aType);
			// Reset here so the href suppliers are not added on top of the parameter count left
			// over from the companion above.
			anExtra = 0;
			if (aStaticBinding.getHRef() != null) {
				anExtra = aStaticBinding.getHRef().getNumberOfSuppliers();
				if (aStaticBinding.getHRef().dependsOnContextItem()) {
					anExtra++;
				}
			}
			final MoPLLibraryStep aStep = new MoPLLibraryStep(aName, aReferences
					+ anExtra + aNumberOfDepends, aLoader, null,
					aContext, null, false);
			if (asTarget) {
				addTargets(aStep, "result", aParents);
			} else {
				addOutgoings(aStep, "result", aParents);
			}
			aStepList.add(aStep);
		} else if (aBinding instanceof StaticDocumentBinding) {
			// No document properties!
			final DocumentLoader aLoader = new DocumentLoader(
					(StaticDocumentBinding) aBinding, aSelector, aType);
			final MoPLLibraryStep aStep = new MoPLLibraryStep(aName,
					aReferences, aLoader, null, aContext, null, false);
			if (asTarget) {
				addTargets(aStep, "result", aParents);
			} else {
				addOutgoings(aStep, "result", aParents);
			}
			aStepList.add(aStep);
		} else if (aBinding instanceof PipeBinding && aSelector != null) {
			final PipeSelector aPS = new PipeSelector(aSelector);
			// The extra input is the piped document itself, which arrives on top of the selector's
			// suppliers.
			final MoPLLibraryStep aStep = new MoPLLibraryStep(aName,
					aReferences + 1, aPS, null,
					aContext, null, false);
			if (asTarget) {
				addTargets(aStep, "result", aParents);
			} else {
				addOutgoings(aStep, "result", aParents);
			}
			aStepList.add(aStep);
		} else if (aBinding instanceof EmptyBinding && asTarget) {
			if (aSelector == null) {
				// With no selector the emitter waits for no input at all.
				final MoPLLibraryStep aStep = new MoPLLibraryStep(aName, 0,
						EmptyEmitter.EmptyEmitter,
						null, aContext, null, false);
				if (asTarget) {
					addTargets(aStep, "result", aParents);
				} else {
					addOutgoings(aStep, "result", aParents);
				}
				aStepList.add(aStep);
			} else {
				final EmptySelector anEmptySelector = new EmptySelector(
						aSelector);
				final MoPLLibraryStep aStep = new MoPLLibraryStep(aName,
						aReferences, anEmptySelector, null,
						aContext, null, false);
				addTargets(aStep, "result", aParents);
				aStepList.add(aStep);
			}
		}
		return aStepList;
	}

	/**
	 * Only each parent's box name is used; addOutgoing directs the box to the parent.
	 */
	static void addOutgoings(final MoPLSimpleStep aBox,
			final String aLocalBoxName,
			final List<Address> aParents) {
		for (final Address aParent : aParents) {
			aBox.addOutgoing(aLocalBoxName, aParent.getBoxName());
		}
	}

	static void addTargets(final MoPLSimpleStep aBox,
			final String aLocalBoxName,
			final List<Address> aParents) {
		for (final Address aParent : aParents) {
			aBox.addTarget(aLocalBoxName, aParent);
		}
	}

	/**
	 * Add a recipe.
	 * 
	 * @param aBox
	 *            The MoPL step
	 */
	public void addRecipe(final MoPLSimpleStep aBox) {
		for (final String aName : theRecipeMap.getBoxNames()) {
			final AddressList aRecipe = theRecipeMap.get(aName);
			// A recipe is set only when a port is fed by more than one source; single-source ports
			// need none.
			if (aRecipe.size() > 1) {
				aBox.addRecipe(aName, aRecipe);
			}
		}
	}

	public abstract List<MoPLSimpleStep> convertToMoPL(
			CompilationContext aContext, MoPLPipeline aPipeline);

	/**
	 * Fix compound pipe bindings on an output port.
	 */
	public static void fixCompoundOutputPipes(final StepSignature aSignature,
			final Subpipeline theSub,
			final XProcEventSourcePosition aPosition,
			final CompilationContext aContext) {
		for (final String aName : aSignature.getOutputPortNames()) {
			fixOutputPortBinding(aSignature.getOutputPort(aName).getBinding(),
					theSub, aPosition, aContext);
		}
	}

	/**
	 * Fix the output port and (if there is only one) the step name of a pipe
	 * from a compound step.
	 * 
	 * @param aSeq
	 *            The binding
	 * @param aContext
	 *            The compilation context
	 */
	public static void fixOutputPortBinding(final BindingSequence aSeq,
			final Subpipeline theSub,
			final XProcEventSourcePosition aPosition,
			final CompilationContext aContext) {
		if (aSeq == null) {
			// A port without a binding has nothing to fix.
			return;
		}
		for (final Binding aBind : aSeq.getBindings()) {
			if (aBind instanceof PipeBinding) {
				final PipeBinding aPort = (PipeBinding) aBind;
				// A pipe without a step name is reported as not implemented rather than resolved.
				if (aPort.getStepName() == null) {
					aContext.markError(StaticError.ErrorCode.NotImplemented, aPosition,
							"Missing @step on p:output/" + "p:pipe not implemented yet");
				} else if (aPort.getPortName() == null) {
					final Step aSource = theSub.getStep(aPort.getStepName());
					// A step name not found in the subpipeline is skipped here without an error.
					if (aSource == null)
						continue;
					// The shortcut is filled in only when the source has an implicit primary
					// output. Otherwise the pipe stays without a port name.
					if (aSource.getSignature().getImplicitPrimaryOutputPort() != null) {
						aPort.fixShortCut(aPort.getStepName(), aSource
								.getStructuralName(), aSource.getSignature()
								.getImplicitPrimaryOutputPort().getName());
					}
				}
			}
		}
	}

	private static final SimpleDateFormat formatter = new SimpleDateFormat(
			"HH:mm:ss.SSS");
}
