/*
 * Runs a call step by checking its startup assertions, filling inbox boxes the caller did not give
 * with the step's static messages, checking each input box assertion, and then running the called
 * pipeline through the LinearRunner. Any failure before the call is returned as the error of a
 * fresh ResultBox instead of being thrown, so callers must check hasError().
 */
package com.dalrovio.mopl.linear;

import com.dalrovio.mopl.addresses.Address;
import com.dalrovio.mopl.assertion.MessageBoxAssertion;
import com.dalrovio.mopl.assertion.StartupAssertion;
import com.dalrovio.mopl.data.MessageBox;
import com.dalrovio.mopl.data.SignedMoPLMessage;
import com.dalrovio.mopl.messages.ExceptionMessage;
import com.dalrovio.mopl.quasar.DynamicMoPLContext;
import com.dalrovio.mopl.quasar.MoPLRuntimeException;
import com.dalrovio.mopl.steps.MoPLCallStep;
import com.dalrovio.mopl.steps.MoPLPipeline;

import java.util.List;

public class CallStep implements StepRunner {

	private final MoPLCallStep theStep;
	private final LinearRunner theRunner;

	CallStep(MoPLCallStep step, LinearRunner runner) {
		theStep = step;
		theRunner = runner;
	}

	/**
	 * Stops at the first failing assertion; its exception goes up to run, which stores it as the
	 * outbox error.
	 */
	private void checkStartupAssertions() throws MoPLRuntimeException {
		for (StartupAssertion assertion : theStep.getStartupAssertions()) {
			assertion.doAssert();
		}
	}

	public ResultBox run(MessageBox inbox, DynamicMoPLContext dynContext) {
		ResultBox outbox = new ResultBox();
		String pipelineName = theStep.getPipelineName();
		// A null result means no pipeline has the name this step refers to.
		MoPLPipeline pipeline = theStep.findPipeline(pipelineName);
		// A missing pipeline returns a box holding only that error.
		if (pipeline == null) {
			outbox.setError(new ExceptionMessage("Step '" + pipelineName
					+ "' not found.").getException());
			return outbox;
		}

		// Do Startup Assertions
		try {
			checkStartupAssertions();
		} catch (MoPLRuntimeException e) {
			outbox.setError(e);
			return outbox;
		}

		// Fill the inbox with static data for boxes not given explicitly
		for (String boxName : theStep.getStaticMessageBox().getBoxNames()) {
			// Only boxes the inbox lacks are added, so explicitly given input overrides static
			// data; the caller's inbox object itself is changed.
			if (!inbox.hasMessageBox(boxName)) {
				inbox.add(
						boxName,
						new SignedMoPLMessage(new Address("dummy", "dummy"),
								theStep.getStaticMessageBox().getMessages(
										boxName)));
			}
		}

		// Check preconditions
		List<MessageBoxAssertion> assertions = theStep.getInputBoxAssertions();
		// A null assertion list means no preconditions. The first failing assertion ends the call
		// with its exception as the error, and the pipeline does not run.
		if (assertions != null) {
			for (MessageBoxAssertion assertion : assertions) {
				try {
					if (inbox != null) {
						// Each assertion gets the messages of its own box, plus the step name and
						// locator for its error report.
						assertion.doAssert(
								inbox.getMessages(assertion.getBoxName()),
								theStep.getStepName(), theStep.getStaticContext().getLocator());
					}
				} catch (MoPLRuntimeException e) {
					outbox.setError(e);
					return outbox;
				}

			}
		}

		// Run the call --- simply like a pipeline
		return theRunner.run(pipeline, dynContext, inbox);
	}
}
