/*
 * Runs a step tree in a single thread by turning each MoPLSimpleStep into a StepRunner and running
 * it. run first starts the step's startup hooks, giving them the inbox plus static message data,
 * and returns at once if one raises an error; a hook with a timeout value is not started but kept
 * aside. It then picks a runner by step type, loading the threaded loop runner and the timeout
 * wrapper by reflection, and uses the plain runner when loading fails. runPipeline turns a
 * ResultBox error into a thrown exception.
 */
package com.dalrovio.mopl.linear;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.addresses.Address;
import com.dalrovio.mopl.data.MessageBox;
import com.dalrovio.mopl.data.SignedMoPLMessage;
import com.dalrovio.mopl.main.MoPLRunner;
import com.dalrovio.mopl.quasar.DynamicMoPLContext;
import com.dalrovio.mopl.quasar.ErrorRaiser;
import com.dalrovio.mopl.quasar.MoPLRuntimeException;
import com.dalrovio.mopl.steps.MoPLCallStep;
import com.dalrovio.mopl.steps.MoPLChooseStep;
import com.dalrovio.mopl.steps.MoPLGroupStep;
import com.dalrovio.mopl.steps.MoPLLibraryStep;
import com.dalrovio.mopl.steps.MoPLLoopStep;
import com.dalrovio.mopl.steps.MoPLPipeline;
import com.dalrovio.mopl.steps.MoPLSimpleStep;
import com.dalrovio.mopl.steps.MoPLTryStep;
import com.dalrovio.mopl.steps.StartupHook;

import java.io.PrintStream;
import java.lang.reflect.Constructor;

/**
 * <p>
 * This class is the adapter between the static information in the description a
 * pipeline (step implementation, mappings, data) and the executable form.
 * </p>
 * 
 */
public class LinearRunner implements MoPLRunner {

	/**
	 * Receives warnings about runners that could not be loaded and is passed on to library steps;
	 * when it is null the warnings are dropped.
	 */
	private final PrintStream messageStream;

	public LinearRunner(PrintStream printStr) {
		messageStream = printStr;
	}

	/**
	 * This method is inherited from {@linkplain MoPLRunner} and includes
	 * the error handling for the {@linkplain ResultBox outgoing messages}. It
	 * runs the main pipeline.
	 */
	public MessageBox runPipeline(MoPLPipeline pipeline,
			DynamicMoPLContext dynContext, MessageBox initialInbox)
			throws MoPLRuntimeException {
		// In case of error throw
		ResultBox ret = run(pipeline, dynContext, initialInbox);
		// Errors travel inside ResultBox between runners; only this top level throws them.
		if (ret.hasError()) {
			throw ret.getError();
		}
		return ret;
	}

	/**
	 * Step failures come back in the ResultBox, and a step type none of the branches below handles
	 * gives an empty ResultBox.
	 */
	ResultBox run(final MoPLSimpleStep theStep, DynamicMoPLContext dynContext,
			MessageBox inbox) {
		Iterable<StartupHook> hooks = theStep.getStartupHooks();
		// The hook with a non-null TO value, used later to wrap the runner; with several such
		// hooks, the last one is used.
		StartupHook timeoutCatcher = null;
		if (hooks != null) {
			// Shared by every hook's ErrorRaiser, so a hook reports failure by setting this box's
			// error instead of throwing.
			final ResultBox localOutbox = new ResultBox();
			MessageBox startUpInbox = inbox;
			// The new box is only for the hooks; the step runner still gets the original inbox.
			if (startUpInbox == null) {
				startUpInbox = new MessageBox();
			}
			for (StartupHook hook : hooks) {
				if (hook.getTO() != null) {
					timeoutCatcher = hook;
					continue;
				}
				// For each hook without a timeout, the static message data is added to the hook
				// inbox before it starts: from the step's static messages, or for a call step from
				// its static message box under the namespaced message name.
				if (theStep.hasStaticMessages("Q{}message")) {
					startUpInbox
							.add("Q{}message",
									new SignedMoPLMessage(new Address("", ""),
											theStep.getStaticMessage("Q{}message")));
				} else if (theStep instanceof MoPLCallStep) {
					MoPLCallStep callStep = (MoPLCallStep) theStep;
					if (callStep.getStaticMessageBox().hasMessageBox(
							"Q{http://www.w3.org/ns/xproc}message")) {
						startUpInbox.add(
								"Q{http://www.w3.org/ns/xproc}message",
								new SignedMoPLMessage(new Address("", ""),
										callStep.getStaticMessageBox()
												.getMessages(
														"Q{http://www.w3.org/ns/xproc}message")));
					}
				}
				hook.startUp(startUpInbox, theStep, new ErrorRaiser() {
					public void raiseError(MoPLRuntimeException exception)
							throws SuspendExecution {
						localOutbox.setError(exception);
					}
				});
				// Checked after each hook, so no later hook starts once one has failed.
				if (localOutbox.hasError()) {
					return localOutbox;
				}
			}
		}

		StepRunner runner = null;
		// The first matching type decides the runner.
		if (theStep instanceof MoPLPipeline) {
			runner = new CompoundStep((MoPLPipeline) theStep, this);
		} else if (theStep instanceof MoPLLibraryStep) {
			runner = new LibraryStep((MoPLLibraryStep) theStep, messageStream);
		} else if (theStep instanceof MoPLLoopStep) {
			MoPLLoopStep theLoopStep = (MoPLLoopStep) theStep;
			int nrOfThreads = theLoopStep.getNumberOfThreads();
			// ThreadStep is loaded by reflection. If it is missing or fails to build, the plain
			// LoopStep runs instead.
			if (nrOfThreads > 0) {
				try {
					Class<?> threadStepClass = this
							.getClass()
							.getClassLoader()
							.loadClass(
									"com.dalrovio.mopl.linear.extended.ThreadStep");
					Constructor<?> threadStepCTOR = threadStepClass
							.getConstructor(MoPLLoopStep.class, Boolean.class,
									LinearRunner.class, Integer.class);
					// The threaded runner is built with the loop step, its chunk marking flag,
					// this runner and the thread count, and is cast to CompoundStep.
					runner = (CompoundStep) threadStepCTOR.newInstance(theLoopStep,
							theLoopStep.markChunks(), this, nrOfThreads);
				} catch (ClassNotFoundException e) {
					if (messageStream != null) {
						messageStream
								.println("***\n"
										+ "*** Attribute mox:threads ignored in MorganaXProc-IIIse\n"
										+ "***");
					}
				} catch (Exception e) {
					if (messageStream != null) {
						messageStream
								.println("***\n*** Error creating ThreadStep: "
										+ e.getMessage() + " ["
										+ e.getClass().getName() + "]\n***");
					}
				}
			}
			// Reached when the thread count is 0 or less, or when the threaded runner could not be
			// built.
			if (runner == null) {
				runner = new LoopStep(theLoopStep, theLoopStep.markChunks(), this);
			}
		} else if (theStep instanceof MoPLChooseStep) {
			runner = new ChooseStep((MoPLChooseStep) theStep, this);
		} else if (theStep instanceof MoPLGroupStep) {
			runner = new GroupStep((MoPLGroupStep) theStep, this);
		} else if (theStep instanceof MoPLTryStep) {
			runner = new TryStep((MoPLTryStep) theStep, this);
		} else if (theStep instanceof MoPLCallStep) {
			runner = new CallStep((MoPLCallStep) theStep, this);
		}

		// An unhandled step type yields an empty result with no error.
		if (runner == null) {
			return new ResultBox();
		}

		if (timeoutCatcher == null) {
			return runner.run(inbox, dynContext);
		}

		// Wraps the runner in a timeout controller built by reflection from the runner and the
		// hook; if that fails, a message is printed and the unwrapped runner runs without a
		// timeout.
		try {
			Class<?> toControlClass = this
					.getClass()
					.getClassLoader()
					.loadClass("com.dalrovio.mopl.linear.extended.TOControl");
			Constructor<?> toControlCTOR = toControlClass.getConstructor(
					StepRunner.class, StartupHook.class);
			runner = (StepRunner) toControlCTOR.newInstance(runner,
					timeoutCatcher);
		} catch (ClassNotFoundException e) {
			if (messageStream != null) {
				messageStream.println("***\n"
						+ "*** Attribute mox:threads ignored in MorganaXProc-IIIse\n"
						+ "***");
			}
		} catch (Exception e) {
			if (messageStream != null) {
				messageStream.println("***\n*** Error creating ThreadStep: "
						+ e.getMessage() + " [" + e.getClass().getName()
						+ "]\n***");
			}
		}
		return runner.run(inbox, dynContext);
	}
}
