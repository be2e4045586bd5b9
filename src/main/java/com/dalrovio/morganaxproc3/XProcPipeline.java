package com.dalrovio.morganaxproc3;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.addresses.Address;
import com.dalrovio.mopl.assertion.MessageBoxAssertion;
import com.dalrovio.mopl.data.MessageBox;
import com.dalrovio.mopl.data.MessageChunk;
import com.dalrovio.mopl.data.MoPLMessage;
import com.dalrovio.mopl.data.SignedMoPLMessage;
import com.dalrovio.mopl.linear.LinearRunner;
import com.dalrovio.mopl.main.MoPLRunner;
import com.dalrovio.mopl.messages.ExceptionMessage;
import com.dalrovio.mopl.quasar.MessageSupplier;
import com.dalrovio.mopl.quasar.MoPLRuntimeException;
import com.dalrovio.mopl.quasar.MoPLSystem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxproc3.binding.DefaultMessageProvider;
import com.dalrovio.morganaxproc3.compiler.CompilationContext;
import com.dalrovio.morganaxproc3.compiler.OptionDeclaration;
import com.dalrovio.morganaxproc3.compiler.PipelineDescriptor;
import com.dalrovio.morganaxproc3.compiler.StepDeclaration;
import com.dalrovio.morganaxproc3.compiler.StepSignature;
import com.dalrovio.morganaxproc3.mopl_systemsteps.ValueProducer;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcContext;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcError;
import com.dalrovio.morganaxproc3.runtime.XProcRuntimeException;
import com.dalrovio.morganaxproc3.runtime.datamodel.XDM_Message;
import com.dalrovio.morganaxquery.XPathException;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * API-wrapper around a compiled XProc-pipeline.
 * 
 * 
 */
public class XProcPipeline {

	private final List<PipelineDescriptor> thePipelines;
	private final DynamicXProcContext theDynamicContext;
	private boolean hasExpired = false;

	XProcPipeline(List<PipelineDescriptor> pipelines,
			DynamicXProcContext dynamicContext) {
		thePipelines = pipelines;
		theDynamicContext = dynamicContext;
	}

	/**
	 * Returns the <em>interface signature</em> of the pipeline.
	 * 
	 * @return the interface signature of the pipeline.
	 */
	public StepSignature getSignature() {
		// A null name resolves to the first declared pipeline.
		return getSignature(null);
	}

	/**
	 * Returns the <em>interface signature</em> of the pipeline.
	 * 
	 * <p>
	 * <code>pipeline_name</code> can be <code>null</code>, except a library is
	 * loaded and multiple pipelines are not all uniquely identifiable with a
	 * <em>
	 * pipeline name</em>.
	 * 
	 * @param pipeline_name
	 *            a pipeline name.
	 * @return the interface signature of the pipeline and null if this pipeline
	 *         could not be resolved.
	 */
	public StepSignature getSignature(String pipeline_name) {
		PipelineDescriptor pd = getPipelineToRun(pipeline_name);
		if (pd != null) {
			return pd.getSignature();
		}
		return null;
	}

	public DynamicXProcContext getDynamicContext() {
		return theDynamicContext;
	}

	/**
	 * Run this pipeline, i.e. run its only declared pipeline and create a
	 * message box with all input per documentation in the input.
	 * 
	 * <p>
	 * The XProcPipeline instance <em>cannot</em> be reused after this method
	 * has been called.
	 * 
	 * @param input
	 *            the input for this pipe (documents with possibly options
	 *            and/or context information.
	 * 
	 * @return the output of this pipe, i.e. a list of documents plus metadata or
	 *         a suitable error that occurred.
	 * @throws RuntimeException
	 *             if no pipeline to run was found.
	 */
	public XProcOutput run(XProcInput input) {
		return run(input, null);
	}

	/**
	 * Run this pipeline and create a message box with all input per
	 * documentation in the input.
	 * 
	 * <p>
	 * This method can run one of <em>many declared pipeline</em> (for
	 * libraries), if their <em>pipeline name</em> has been set.
	 * 
	 * <p>
	 * The XProcPipeline instance <em>cannot</em> be reused after this method
	 * has been called.
	 * 
	 * @param input
	 *            the input for this pipe (documents with possibly options
	 *            and/or context information.
	 * @param pipeline_name
	 *            a pipeline name that was declared for this pipeline, when
	 *            using libraries, null if there is only one pipeline.
	 * @return the output of this pipe, i.e. a list of documents plus metadata or
	 *         a suitable error that occurred.
	 * @throws RuntimeException
	 *             if no pipeline to run was found.
	 */
	public XProcOutput run(XProcInput input, String pipeline_name) {
		return run(input, pipeline_name, false);
	}

	/**
	 * Run this pipeline and create a message box with all input per
	 * documentation in the input.
	 * 
	 * <p>
	 * This method can run one of <em>many declared pipeline</em> (for
	 * libraries), if their <em>pipeline name</em> has been set.
	 * 
	 * <p>
	 * This method can be given a preference for reusability of this
	 * <em>run pipeline instance</em>; the other run methods use
	 * <code>allow_reuse=false</code>.
	 * 
	 * @param input
	 *            the input for this pipe (documents with possibly options
	 *            and/or context information.
	 * @param pipeline_name
	 *            a pipeline name that was declared for this pipeline, when
	 *            using libraries, null if there is only one pipeline.
	 * @param allow_reuse
	 *            true if this pipeline should still be reusable.
	 * @return the output of this pipe, i.e. a list of documents plus metadata or
	 *         a suitable error that occurred.
	 * @throws RuntimeException
	 *             if no pipeline to run was found.
	 */
	public XProcOutput run(XProcInput input, String pipeline_name,
			boolean allow_reuse) {

		// Debug mode raises the log level through the static MoPLSystem setter, before the
		// pipeline is resolved, so it is not scoped to this run.
		if(theDynamicContext.isDebugMode()) {
			MoPLSystem.setLogLevel(MoPLSystem.LogLevel.All);
		}
		
		// find pipeline.
		PipelineDescriptor pd = getPipelineToRun(pipeline_name);

		// and run it.
		if (pd != null) {
			// The signature must be a StepDeclaration; the PSVI flag and display name come from
			// that type.
			StepDeclaration s = (StepDeclaration) pd.getSignature();
			// A pipeline that needs PSVI gets XD0022 back as an output, not an exception. This
			// return comes before the try, so hasExpired stays false and the instance can still be
			// run.
			if (s.getPSVIRequired()) {

				// error XD0022
				DynamicXProcError err = DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0022,
						"PSVI is required for pipeline '" + s.getDisplayName() + "', but not supported.",
						theDynamicContext.getNodeModel());
				return new XProcOutput(err);
			}
			// Only DynamicXProcError becomes an XProcOutput. A MoPLRuntimeException prints its stack
			// trace and ends the JVM through System.exit with EXIT_DYNAMIC_ERROR; other failures
			// are rethrown to the caller as a RuntimeException. The finally marks the instance
			// expired on every path.
			try {
				// The reuse check is inside the try, so refusing a second run is caught below and
				// reaches the caller as a RuntimeException.
				if (hasExpired && !allow_reuse) {
					throw new XProcInterfaceException(this,
							"Interface error: A compiled pipeline is not reusable.");
				}
				// Input binding and port assertions run before a runner is chosen, so binding
				// errors come back as an output in every mode.
				MessageBox mb = makeMessageBox(pd, input, theDynamicContext);
				// The mode string selects the runner: "linear", "test", or, for any other value
				// including null, a fresh MoPLSystem.
				if("linear".equals(theDynamicContext.getMoPLMode())) {
					//use linear runner.
					LinearRunner linearRunner = new LinearRunner(theDynamicContext.getMessageStream());
					MessageBox out = linearRunner.runPipeline(pd.getPipeline(), theDynamicContext, mb);
					return new XProcOutput(out, s.getSignature());
				} else if("test".equals(theDynamicContext.getMoPLMode())) {
					//load TestRunner reflectively:
					Class testRunnerClass = getClass().getClassLoader().loadClass("com.dalrovio.mopl.test.TestRunner");
					MoPLRunner testRunner = (MoPLRunner)testRunnerClass.getDeclaredConstructor().newInstance();

					MessageBox out = testRunner.runPipeline(pd.getPipeline(), theDynamicContext, mb);
					return new XProcOutput(out, s.getSignature());
					
				} else {
					//MoPL-pipeline
					MoPLSystem sys = MoPLSystem.newSystem();
					
					MessageBox out = sys.runPipeline(pd.getPipeline(), theDynamicContext, mb);
					return new XProcOutput(out, s.getSignature());
				}
			} catch (DynamicXProcError e) {
				// dynamic error in Morgana processor.
				return new XProcOutput(e);
			} catch(XProcInterfaceException e) {
				// setup issue in this Morgana composition.
				throw new RuntimeException(e);
			} catch (MoPLRuntimeException e) {
				// issue with MoPL run-time.
				e.printStackTrace();
				System.exit(XProcEngine.EXIT_DYNAMIC_ERROR);
			} catch (Error | Exception e) {
				// other issue with the program.
				throw new RuntimeException(e);
			} finally {
				hasExpired = true;
			}
		}
		// problem with this pipeline.
		throw new RuntimeException("No pipeline found to run: " + pipeline_name);
	}

	/**
	 * This always uses the first pipeline and neither checks nor sets hasExpired. A
	 * DynamicXProcError, whether returned or thrown, becomes an output; a MessageBox becomes a
	 * result; a returned MoPLRuntimeException or any other exception is rethrown as a
	 * RuntimeException; any other result yields null.
	 */
	public XProcOutput fire(MessageSupplier messageSupplier, XProcInput input)
			throws SuspendExecution {
		try {
			PipelineDescriptor pd = getPipelineToRun(null);
			MessageBox mb = makeMessageBox(pd, input, theDynamicContext);
			Object outputO = messageSupplier.firePipeline(pd.getPipeline(), mb);
			if (outputO instanceof DynamicXProcError) {
				return new XProcOutput((DynamicXProcError) outputO);
			} else if (outputO instanceof MoPLRuntimeException) {
				throw (MoPLRuntimeException) outputO;
			} else if (outputO instanceof MessageBox) {
				return new XProcOutput((MessageBox) outputO, (StepDeclaration) pd.getSignature());
			}
			return null;
		} catch (Exception ex) {
			if (ex instanceof DynamicXProcError) {
				return new XProcOutput((DynamicXProcError) ex);
			}
			throw new RuntimeException(ex);
		}
	}

	/**
	 * The order of steps matters: input ports, then options, then defaults for boxes still empty,
	 * then assertions. The assertions therefore see defaulted content as well as caller input.
	 */
	private MessageBox makeMessageBox(final PipelineDescriptor pd,
			XProcInput input, final DynamicXProcContext ctxt)
			throws MoPLRuntimeException, XProcInterfaceException {
		MessageBox mb = new MessageBox();
		List<MessageBoxAssertion> assertions = new ArrayList<>();
		// Caller-supplied messages are signed with the "outer" address; defaults further down use
		// "dummy".
		Address addr = new Address("outer", "outer");
		for (String param_port_name : pd.getSignature().getInputPortNames()) {
			// A port without input is left empty here, so a default provider can fill it later.
			if(input.hasMessageBox(param_port_name)) {
				mb.add(param_port_name, new SignedMoPLMessage(addr, input.getMessages(param_port_name)));
			}
			
			// An assertion is created for every declared input port, bound or not, and checked
			// only after defaults are added.
			assertions.add(CompilationContext.makeBoxAssertion(new QName("start-" + pd.getSignature().getType().toString()), 
					pd.getSignature().getInputPort(param_port_name), 
					XProcRuntimeException.DynamicErrors.XD0006, XProcRuntimeException.DynamicErrors.XD0038,
					ctxt.getNodeModel(), false));
		}
		for (OptionDeclaration od : pd.getSignature().getDeclaredDynamicOptions()) {
			XdmSequence value = input.getOption(od.getName());
			// Options are stored in the box under the EQName form of their QName, not under the
			// plain name.
			String opEq = Address.makeToEQName(od.getName());
				
				//type-check and return:
				if (value == null) {
					// A missing required option raises XS0018. A missing optional one is not bound
					// here, which leaves its box open for a default provider.
					if (od.isRequired()) {
						throw DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XS0018,
								new QName("pipeline-start"), opEq, null, 
								"Required option '" + od.getName().toString() + "' is not bound.",
								ctxt.getNodeModel());
					}
				} else {
					try {
						// The value is cast only when it does not already match the declared type.
						// If the cast throws XPathException, the uncast value is kept and bound.
						if (!od.getType().matches(value)) {
							value = ValueProducer.castXdmSequence(value, od.getType(), null,
									theDynamicContext.getStaticXQueryContext(),
									new QName("pipeline-start"), pd.getSignature().getType().toString(), null, ctxt.getNodeModel(),
											"[Pipeline option settings for '" + od.getName().toString() + "']");
						}
					} catch(XPathException er) {
							/** ignore type error .. **/
					}		
						
						
					//check sequence value constraint
					if(value != null && od.getValues() != null) {
						// Allowed values are checked after the cast, so the comparison uses the
						// converted sequence.
						ValueProducer.checkSequence(
								value, od.getValues(), new QName("pipeline-start"), opEq, null,
								ctxt.getStaticXQueryContext(), ctxt.getNodeModel());
					}
					//bind value:
					mb.add(opEq,
							new SignedMoPLMessage(addr, new MoPLMessage(new XDM_Message(value))));
				}

		}
		
		// Defaults are created only for boxes that ports and options left empty, so caller input
		// always wins. The provider receives mb and can see what is already bound.
		for (DefaultMessageProvider dp : pd.getSignature().getDefaultMessageProviders()) {
			if (!mb.hasMessageBox(dp.getBoxName())) {
				MoPLMessage def = dp.createDefaultmessage(mb, ctxt, dp.getBoxName(), null, 
						ctxt.getNodeModel());
				// Without lazy evaluation the default is scanned now, and its first
				// ExceptionMessage is thrown. With lazy evaluation, exception chunks stay inside
				// the message.
				if(!ctxt.doLazyEvaluation()) {
					for(MessageChunk ck : def) {
						if(ck instanceof ExceptionMessage) {
							throw ((ExceptionMessage)ck).getException();
						}
					}
				}
				//add default message:
				mb.add(dp.getBoxName(),
						new SignedMoPLMessage(new Address("dummy", "dummy"), def));
			}
		}
		
		
		for(MessageBoxAssertion mba : assertions) {
			mba.doAssert(mb.getMessages(mba.getBoxName()), pd.getPipeline().getStepName(), pd.getPipeline().getStaticContext().getLocator());
		}
		return mb;
	}

	private PipelineDescriptor getPipelineToRun(String pipeline_name) {
		// With a single pipeline, that pipeline is returned whatever name is given. With a null
		// name, the first is returned. Otherwise the name must equal the type's string form
		// exactly, and no match gives null.
		if (thePipelines.size() == 1 || pipeline_name == null) {
			return thePipelines.get(0);
		} else {
			for (PipelineDescriptor x : thePipelines) {
				System.out.println(x.getSignature().getType().toString());
				if (x.getSignature().getType().toString()
						.equals(pipeline_name)) {
					return x;
				}
			}
			return null;
		}
	}

}
