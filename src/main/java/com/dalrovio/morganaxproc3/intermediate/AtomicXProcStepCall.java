/*
 * Represents one call of an atomic or extension step while a pipeline is compiled, and turns it
 * into MoPL runtime steps. checkStepSignature must run first. It finds the signature and
 * implementation in the visible step libraries or, outside the XProc namespace, among the
 * pipeline's extension steps. It then marks static errors for unknown steps, bad port bindings and
 * bad options, and compiles shortcut option values into a static value or an XPath select.
 * convertToMoPL builds a library step when an implementation was found and a call step otherwise,
 * attaching each static option value as a message.
 */
package com.dalrovio.morganaxproc3.intermediate;

import com.dalrovio.mopl.addresses.Address;
import com.dalrovio.mopl.assertion.StartupAssertion;
import com.dalrovio.mopl.data.MessageBox;
import com.dalrovio.mopl.data.MoPLMessage;
import com.dalrovio.mopl.data.SignedMoPLMessage;
import com.dalrovio.mopl.messages.ExceptionMessage;
import com.dalrovio.mopl.quasar.MoPLRuntimeException;
import com.dalrovio.mopl.steps.MoPLCallStep;
import com.dalrovio.mopl.steps.MoPLLibraryStep;
import com.dalrovio.mopl.steps.MoPLPipeline;
import com.dalrovio.mopl.steps.MoPLSimpleStep;
import com.dalrovio.morganaxdm.XS_UntypedAtomic;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.type.ArrayType;
import com.dalrovio.morganaxpath.type.MapType;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxproc3.XProcConfiguration;
import com.dalrovio.morganaxproc3.binding.OptionBinding;
import com.dalrovio.morganaxproc3.compiler.CompilationContext;
import com.dalrovio.morganaxproc3.compiler.DynamicVariableAndOptionProvider;
import com.dalrovio.morganaxproc3.compiler.OptionDeclaration;
import com.dalrovio.morganaxproc3.compiler.PortDeclaration;
import com.dalrovio.morganaxproc3.compiler.StaticError;
import com.dalrovio.morganaxproc3.compiler.StaticOptionDeclarationMap;
import com.dalrovio.morganaxproc3.compiler.StepDeclaration;
import com.dalrovio.morganaxproc3.compiler.StepSignature;
import com.dalrovio.morganaxproc3.compiler.ValueTemplateElement;
import com.dalrovio.morganaxproc3.compiler.XMLLexer.XProcNamedEvent;
import com.dalrovio.morganaxproc3.compiler.XProcEventSourcePosition;
import com.dalrovio.morganaxproc3.mopl_systemsteps.ValueProducer;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcError;
import com.dalrovio.morganaxproc3.runtime.EnhancedStaticXProcContext;
import com.dalrovio.morganaxproc3.runtime.XProcRuntimeException;
import com.dalrovio.morganaxproc3.runtime.datamodel.XDM_Message;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStep;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStepImplementation;
import com.dalrovio.morganaxquery.configuration.NamespaceResolver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.namespace.QName;

public class AtomicXProcStepCall extends StepWithOptions {
	
	/**
	 * Stays null until checkStepSignature finds a declaration. The option checks and both
	 * conversions read it.
	 */
	private StepSignature theSignature = null;

	/**
	 * Set only when the call resolves to an extension step declaration. The call step then uses it
	 * to name the declared pipeline; otherwise it stays empty.
	 */
	private String theQualifiedStepType = "";

	/**
	 * A non-null value makes convertToMoPL take convertAtomicStep; null makes it take
	 * convertStepCall.
	 */
	private AtomicXProcStepImplementation theImplementation = null;

	/**
	 * Static options visible at the call. They are passed as context each time an option
	 * expression is compiled, and the field is never null after construction.
	 */
	private final StaticOptionDeclarationMap theStaticOptions;

	private final DynamicVariableAndOptionProvider theDynamicOptionsAndVariables;
	
	public AtomicXProcStepCall(String DisplayName, String StructuralName, QName StepType
			, XProcEventSourcePosition Position, EnhancedStaticXProcContext StaticContext
			, StaticOptionDeclarationMap staticOptions
			, DynamicVariableAndOptionProvider dynamicOptionsAndVariables
			, XProcConfiguration Configuration, long Timeout) {
		super(DisplayName,StructuralName,StepType,Position,StaticContext,Configuration,Timeout);
		// A missing map is replaced by an empty one, so the compile calls in checkStepSignature
		// always receive a map.
		if (staticOptions != null) {
			theStaticOptions = staticOptions.snapShot();
		} else {
			theStaticOptions = new StaticOptionDeclarationMap();
		}
		theDynamicOptionsAndVariables = dynamicOptionsAndVariables;
	}

	public StepSignature getSignature() {
		return theSignature;
	}

	public void checkStepSignature(StepDeclaration pipelineContext, CompilationContext cx) {
		// For XProc-namespace types only the step libraries are searched. Extension step
		// declarations are consulted only for other namespaces.
		if ("http://www.w3.org/ns/xproc".equals(theStepType.getNamespaceURI())) {
			// Should match an atomic XProc step from the XProc namespace. 
			AtomicXProcStep step = cx.getConfiguration().getVisibleStepsLibraries().getStep(theStepType);
			if (step != null) {
				theSignature = step.getSignature();
				theImplementation = step.getImplementation();
			} 
		} else {
			// Search visible steps: These are steps which have a step implementation. These are steps from a step library
			AtomicXProcStep step = cx.getConfiguration().getVisibleStepsLibraries().getStep(theStepType);
			if (step != null) {
				theSignature = step.getSignature();
				theImplementation = step.getImplementation();
			} else {
				// Search visible extension steps: These are steps which are compiled as a pipeline
				StepDeclaration extensionStep = pipelineContext.getExtensionStep(theStepType);
				// Fallback when no library step matches. The declaration comes from the enclosing
				// pipeline, and the implementation comes from the configuration's
				// optimizeSubpipeline.
				if (extensionStep != null) {
					theSignature = extensionStep.getSignature();
					theQualifiedStepType = extensionStep.getQualifiedStepType();
					theImplementation = cx.getConfiguration().optimizeSubpipeline(extensionStep);
				} 
			}
		}
		// Nothing matched, so an error is marked and all port and option checks are skipped. An
		// XProc-namespace name that is a prolog element gets XS0100, since it is misplaced rather
		// than unknown; every other name gets XS0044.
		if (theSignature == null) {
			// We did not find any step declaration.
			// Check if this step has an XProc namespace
			if ("http://www.w3.org/ns/xproc".equals(theStepType.getNamespaceURI())) {
				if (XProcNamedEvent.isPrologElement(theStepType.getLocalPart())) {
					cx.markError(StaticError.ErrorCode.XS0100, getPosition(), "Element '" + theStepType.toString() + "' not allowed here. Check order of prolog.");
				} else {
					cx.markError(StaticError.ErrorCode.XS0044, getPosition(), "Unknown step '" + theStepType.toString() + "': Possibly misspelled step name.");
				}
			} else {
				cx.markError(StaticError.ErrorCode.XS0044, getPosition(), "No visible declaration for '" + theStepType.toString() + "' found: Check spelling, imports or @use-when values.");
			}
		} else { 
			// A binding stored under a null port name is a p:with-input without a port attribute,
			// and it is renamed to the primary input port. If that port is also bound by name,
			// XS0086 is marked, but the rename still happens.
			if (getPortBinding(null) != null) {
				PortDeclaration primaryPort = theSignature.getImplicitPrimaryInputPort();
				if (primaryPort == null) {
					cx.markError(StaticError.ErrorCode.XS0065, getPosition(), "Attribute 'port' is missing on 'p:with-input', but steps does not have a primary input port.");
				} else {
					if (getPortBinding(primaryPort.getName()) != null) {
						cx.markError(StaticError.ErrorCode.XS0086, getPosition(), "Primary input port '" + primaryPort.getName() + "' bound implicit and explicit.");
					} 
					fixInputPortName(primaryPort.getName());
				}
			} 
			// Runs after the rename above, so the implicit binding is checked against the primary
			// port's declaration like any other binding.
			for (String portName:getBoundPortNames()) {
				PortDeclaration portDecl = theSignature.getInputPort(portName); 
				if (portDecl == null) {
					cx.markError(StaticError.ErrorCode.XS0114, getPosition(), "Step '" + getSignature().getType().toString() + "' does not declare a port '" + portName + "'.");
				} else {
					portDecl.checkBinding(getPortBinding(portName), cx);
				}
			}
			// Shortcut options are checked against their declarations and compiled here. The other
			// bindings only receive the static-option and declared-option checks.
			for (OptionBinding boundOption:getOptionBindings()) {
				// Get declaration for check and conversion
				if (boundOption.isShortCut()) {
					MoPLMessage staticMessage = null;
					if (getSignature().isStaticOption(boundOption.getName())) {
						cx.markError(StaticError.ErrorCode.XS0092, getPosition(), "Option '" + boundOption.getName().toString() + "' is declared static for '" + getSignature().getType().toString() + "'.");
					} else {
						OptionDeclaration optionDecl = getSignature().getDynamicOptionDeclaration(boundOption.getName());
						if (optionDecl == null) {
							// An undeclared option is an error only in the XProc namespace or no
							// namespace. An option in any other namespace passes without error and
							// gets neither a value nor a select.
							if ("http://www.w3.org/ns/xproc".equals(boundOption.getName().getNamespaceURI()) || "".equals(boundOption.getName().getNamespaceURI())) {
								cx.markError(StaticError.ErrorCode.XS0031, getPosition(), "Option '" + boundOption.getName().toString() + "' is not declared for '" + getSignature().getType().toString() + "'.");
							} else {
								// An undeclared option outside the XProc and empty namespaces is skipped.
							}
						} else {
							SequenceType optionType = optionDecl.getType();
							// Options of map or array type are compiled as an expression.
							// Otherwise the attribute value is a template with any number of '{..}' expressions in it. 
							if (optionType != null && ((optionType.getItemType() instanceof MapType) || (optionType.getItemType() instanceof ArrayType))) {
								// Null is passed where the parsed template parts would go, so the
								// whole attribute text is compiled as one XPath expression.
								boundOption.setSelect(cx.getXPathEngine().compile(cx, getPosition(), boundOption.getExpression(), null
										, boundOption.getBaseURI(), theStaticOptions
										, boundOption.getInscopes(), cx
										, boundOption.getNamespaceResolver(), boundOption.getStepResolver()));
							} else {
								// A value made only of whitespace, such as "  ", is kept unchanged
								// as an untyped atomic and is never parsed as a template.
								if (boundOption.getExpression().trim().length() == 0) {
									boundOption.setStaticValue(new XS_UntypedAtomic(boundOption.getExpression()));									
								} else {
									// Parse for 'static' content and other stuff.
									List<ValueTemplateElement> expressionSequence = ValueTemplateElement.parse(cx, boundOption.getExpression(), getPosition());
									// When parsing yields exactly one segment without a variable
									// part, that segment becomes the static value. Anything else,
									// such as text with a '{..}' part, is compiled together with
									// its parsed segments.
									if (expressionSequence.size() == 1 && !expressionSequence.get(0).isVariablePart()) {
										// Static only.
										XdmSequence seq = new XS_UntypedAtomic(expressionSequence.get(0).getSegment());
										boundOption.setStaticValue(seq);
									} else {
										boundOption.setSelect(cx.getXPathEngine().compile(cx, getPosition(), boundOption.getExpression(), expressionSequence
												, boundOption.getBaseURI(), theStaticOptions
												, boundOption.getInscopes(), cx
												, boundOption.getNamespaceResolver(), boundOption.getStepResolver()));
									}
								}
							}
						}
					}	
				} else { // Attributed option.
					// The two checks run independently, so an option that is static and also not
					// dynamic marks both XS0092 and XS0031.
					if (getSignature().isStaticOption(boundOption.getName())) {
						cx.markError(StaticError.ErrorCode.XS0092, getPosition(), "Option '" + boundOption.getName().toString() + "' is declared static for '" + getSignature().getType().toString() + "'.");
					}
					if (!getSignature().hasDynamicOption(boundOption.getName(), false)) {
						cx.markError(StaticError.ErrorCode.XS0031, getPosition(), "Option '" + boundOption.getName().toString() + "' is not declared for '" + getSignature().getType().toString() + "'.");
					}
				}
			}
			// Runs once, after every binding has been checked.
			checkRequiredOptionsDeclaration(cx, getPosition());
			
		}
	}
	
	/**
	 * Reads the signature and implementation set by checkStepSignature, so it must run after that
	 * method. In both branches the steps from deconstruct come first and the step for this call
	 * comes last in the list.
	 */
	public List<MoPLSimpleStep> convertToMoPL(CompilationContext pipelineContext, MoPLPipeline containingPipeline) {	
		if (theImplementation != null) {
			List<MoPLSimpleStep> result = convertAtomicStep(pipelineContext);
			return result;
		} else {
			List<MoPLSimpleStep> result = convertStepCall(pipelineContext, containingPipeline);
			return result;
		}
	}
	
	private List<MoPLSimpleStep> convertStepCall(CompilationContext pipelineContext, MoPLPipeline containingPipeline) {
		List<MoPLSimpleStep> result = new ArrayList<MoPLSimpleStep>();
		result.addAll(deconstruct(pipelineContext.getConfiguration(), pipelineContext.getXPathVersion()));
		Collection<OptionBinding> boundOptions = theOptionBindingMap.values();
		// Every static option message is signed with this single default address.
		Address theDefaultAddress = new Address("default", "default");
		MessageBox staticMessageBox = new MessageBox();
		boolean hasStaticMessages = false;
		if (boundOptions != null) {
			for (final OptionBinding boundOption:boundOptions) {
				@SuppressWarnings("unused")
				Exception delayedWarning = null;
				MoPLMessage staticMessage = null;
				final QName optionName = boundOption.getName();
				// Only options holding a static value become messages here; options compiled to a
				// select are not added.
				if (boundOption.hasStaticValue()) {
					try {
						// The literal is cast to the declared type of the dynamic option, with
						// prefixes resolved through the namespace context recorded for that option
						// name. The result is then checked against the declared allowed values.
						XdmSequence staticMessageSequence = ValueProducer.castXdmSequence(boundOption.getValue()
								, getSignature().getDynamicOptionDeclaration(boundOption.getName()).getType()
								, new NamespaceResolver() {
									public String getNamespaceForPrefix(String aPrefix) {
										return getStaticContext().getNamespaceContext(optionName).getNamespaceURI(aPrefix);
									}
								} 										
								, pipelineContext.getXPathEngine().getStaticXQueryContext()
								, getSignature().getType()
								, getDisplayName()
								, getPosition().asMoPLLocator()
								, pipelineContext.getConfiguration().getNodeModel()
								, boundOption.getExpression());
						ValueProducer.checkSequence(staticMessageSequence
								, getSignature().getDynamicOptionDeclaration(boundOption.getName()).getValues()
								, getSignature().getType()
								, getDisplayName()
								, getPosition().asMoPLLocator()
								, pipelineContext.getXPathEngine().getStaticXQueryContext()
								, pipelineContext.getConfiguration().getNodeModel());
						staticMessage = new MoPLMessage(new XDM_Message(staticMessageSequence));
					} catch (DynamicXProcError requestedError) {
						staticMessage = new MoPLMessage(new ExceptionMessage(requestedError));
					}
					staticMessageBox.add(boundOption.getName(), new SignedMoPLMessage(theDefaultAddress, staticMessage));
					hasStaticMessages = true;
				}
			}
		}
		// When no option had a static value, the shared empty box replaces the freshly made one.
		if (!hasStaticMessages) {
			staticMessageBox = MessageBox.EmptyMessageBox;
		}
		List<StartupAssertion> asserts = new ArrayList<StartupAssertion>(1);
		// If the declaration requires PSVI, a startup assertion is added whose doAssert throws
		// XD0022 each time it runs.
		if (((StepDeclaration) theSignature).getPSVIRequired()) {
			asserts.add(new StartupAssertion() {
				
				public void doAssert() throws MoPLRuntimeException {
					throw DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0022, theStepType, getDisplayName(), getStaticContext().getLocator()
							, "Step required non supported feature PSVI supported.", pipelineContext.getConfiguration().getNodeModel());
				}
				
			});
		}
		// Add library flavor step.
		MoPLCallStep myself = new MoPLCallStep(getDisplayName()
				, containingPipeline, getExpectedMessages(), theQualifiedStepType
				, staticMessageBox, getStaticContext()
				, pipelineContext.doLazyEvaluation()
				, pipelineContext.getInputAssertions(theSignature), asserts
				, getStartupHooks());
		// The call step names the extension step through theQualifiedStepType and holds all static
		// options in one message box. It is completed with its recipe, outgoing links and targets,
		// and then added last to the result.
		addRecipe(myself);
		// Bind targets
		myself.addOutgoing(getOutgoings());
		myself.addTarget(getTargets());
		
		result.add(myself);
		return result;
	}
	

	/**
	 * Unlike convertStepCall, static option messages are attached one by one to the step. No PSVI
	 * assertion is added, and no containing pipeline is used.
	 */
	private List<MoPLSimpleStep> convertAtomicStep(CompilationContext pipelineContext) {
		List<MoPLSimpleStep> result = new ArrayList<MoPLSimpleStep>();
		result.addAll(deconstruct(pipelineContext.getConfiguration(), pipelineContext.getXPathVersion()));
		// The library step runs theImplementation directly and receives the URI of the call's
		// source position.
		MoPLLibraryStep myself = new MoPLLibraryStep(getDisplayName(), getExpectedMessages(), theImplementation
				, pipelineContext.getInputAssertions(theSignature)
				, getStaticContext(), getPosition().getURI(), false, getStartupHooks());
		// Add events 
		Collection<OptionBinding> boundOptions = theOptionBindingMap.values();
		if (boundOptions != null) {
			for (final OptionBinding boundOption:boundOptions) {
				// Same cast and value check as in convertStepCall, but each resulting message goes
				// straight onto the library step.
				if (boundOption.hasStaticValue()) {
					final QName optionName = boundOption.getName();
					try {
						XdmSequence staticMessageSequence = ValueProducer.castXdmSequence(boundOption.getValue()
								, getSignature().getDynamicOptionDeclaration(boundOption.getName()).getType()
								, new NamespaceResolver() {
									public String getNamespaceForPrefix(String aPrefix) {
										return getStaticContext().getNamespaceContext(optionName).getNamespaceURI(aPrefix);
									}
								} 
								, pipelineContext.getXPathEngine().getStaticXQueryContext()
								, getSignature().getType()
								, getDisplayName()
								, getPosition().asMoPLLocator()
								, pipelineContext.getConfiguration().getNodeModel()
								, boundOption.getExpression());
						ValueProducer.checkSequence(staticMessageSequence
								, getSignature().getDynamicOptionDeclaration(boundOption.getName()).getValues()
								, getSignature().getType()
								, getDisplayName()
								, getPosition().asMoPLLocator()
								, pipelineContext.getXPathEngine().getStaticXQueryContext()
								, pipelineContext.getConfiguration().getNodeModel());
						myself.addStaticMessage(boundOption.getName(), new MoPLMessage(new XDM_Message(staticMessageSequence)));
					} catch (DynamicXProcError requestedError) {
						// On a cast or check failure the option still receives a message, which
						// holds the error.
						myself.addStaticMessage(boundOption.getName(), new MoPLMessage(new ExceptionMessage(requestedError)));
					}
				}
			}
		}
		addRecipe(myself);
		// Bind targets
		myself.addOutgoing(getOutgoings());
		myself.addTarget(getTargets());
		
		result.add(myself);
		return result;
	}

}
