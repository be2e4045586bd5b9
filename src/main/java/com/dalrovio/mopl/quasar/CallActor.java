/*
 * Runs a call step by packing the buffered inbox into a fresh message box and running a nested
 * pipeline on it, then taking that pipeline's outbox as its own. startIt first checks that the
 * pipeline exists and that the startup assertions pass. It then adds static boxes that no
 * predecessor supplied and runs the inbox assertions. Only when none of these failed does it spawn
 * a PipelineActor, send it a start message and block on join. A failure at any check is reported
 * through raiseError.
 */
package com.dalrovio.mopl.quasar;

import co.paralleluniverse.actors.ActorRef;
import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.addresses.Address;
import com.dalrovio.mopl.assertion.MessageBoxAssertion;
import com.dalrovio.mopl.assertion.StartupAssertion;
import com.dalrovio.mopl.data.MessageBox;
import com.dalrovio.mopl.data.SignedMoPLMessage;
import com.dalrovio.mopl.messages.ExceptionMessage;
import com.dalrovio.mopl.messages.MessageFactory;
import com.dalrovio.mopl.messages.SignedMessage;
import com.dalrovio.mopl.steps.MoPLCallStep;
import com.dalrovio.mopl.steps.MoPLPipeline;

import java.util.List;
import java.util.concurrent.ExecutionException;

public class CallActor extends BufferingActor {
	private static final long serialVersionUID = 1L;
	private final MoPLCallStep theStep;

	public CallActor(MoPLCallStep theStep, DynamicMoPLContext dynamicContext,
			boolean deliverMessagesTransparent) {
		super(theStep, dynamicContext, deliverMessagesTransparent);
		this.theStep = theStep;
	}

	private void checkStartupAssertions() throws MoPLRuntimeException {
		for (StartupAssertion sa : theStep.getStartupAssertions()) {
			sa.doAssert();
		}
	}

	@Override
	public void startIt() throws SuspendExecution {
		MessageBox inbox = new MessageBox();
		// Each buffered box is re-signed with this step's name and the box name. Its messages are
		// read through the step's recipe for that box.
		for (String inbox_name : theInbox.getBoxNames()) {
			SignedMoPLMessage msg = new SignedMoPLMessage(new Address(
					theStep.getStepName(), inbox_name),
					theInbox.getMessages(inbox_name, theStep.getRecipe(inbox_name)));
			inbox.add(inbox_name, msg);
		}

		String pipelineName = theStep.getPipelineName();
		MoPLPipeline thePipeline = theStep.findPipeline(pipelineName);
		// A missing pipeline raises an error; nothing below runs.
		if (thePipeline == null) {
			raiseError(new ExceptionMessage("Step '" + pipelineName
					+ "' not found."));
			return;
		}

		try {
			// Check those nasty assertions
			try {
				checkStartupAssertions();
			} catch (MoPLRuntimeException ex) {
				raiseError(ex);
				return;
			}

			// Add static calls in case they were defined in the call step
			// and not in the pipeline
			for (String inbox_name : theStep.getStaticMessageBox().getBoxNames()) {
				// A static box is added only when no predecessor filled a box of that name, so
				// delivered messages take precedence over static ones.
				if (!inbox.hasMessageBox(inbox_name)) {
					// Attention: That's a hack! The MessageBox class is not intended
					// for putting MESSAGES in there that don't come from
					// predecessors.
					// This usage is a side-effect of the use of call/facade mechanism.
					SignedMoPLMessage msg = new SignedMoPLMessage(
							new Address(
									"dummy",
									"dummy"),
							theStep.getStaticMessageBox().getMessages(inbox_name));
					inbox.add(inbox_name, msg);
				}
			}

			// Check %%%inbox checks
			List<MessageBoxAssertion> assertions = theStep
					.getInputBoxAssertions();
			// Unlike the startup checks, every inbox assertion runs even after one fails, so
			// several errors can be raised. Any single failure is enough to keep the pipeline from
			// running.
			boolean caughtAsserts = false;
			if (assertions != null) {
				for (MessageBoxAssertion assertion : assertions) {
					try {
						if (inbox != null) {
							assertion.doAssert(
									inbox.getMessages(assertion.getBoxName()),
									getStepName(),
									theStep.getStaticContext().getLocator());
						}
					} catch (MoPLRuntimeException ex) {
						raiseError(ex);
						caughtAsserts = true;
					}
				}
			}

			if (!caughtAsserts) {
				// Run the compound step
				processStartupHooks(inbox, this);
				PipelineActor calledPipeline = new PipelineActor(thePipeline,
						inbox, getDynamicContext());
				ActorRef<SignedMessage> ref = calledPipeline.spawn();
				ref.send(new SignedMessage(this.self(),
						MessageFactory.StartMessage));

				// Get the results
				try {
					// join blocks until the nested pipeline ends. A stored exception is raised
					// here and theOutbox is left unchanged; otherwise the pipeline's outbox
					// becomes this actor's outbox.
					calledPipeline.join();
					MoPLRuntimeException lastError = calledPipeline.getException();
					if (lastError != null) {
						raiseError(lastError);
						caughtAsserts = true;
					} else {
						theOutbox = calledPipeline.getOutbox();
					}
				} catch (InterruptedException | ExecutionException e) {
					// An interrupted or failed join ends the whole JVM with status -1.
					e.printStackTrace();
					System.exit(-1);
				}
				// close runs whether or not the pipeline failed. An UnsupportedOperationException
				// thrown anywhere in the outer try, including here, ends startIt with no further
				// action.
				calledPipeline.close();
			}
		} catch (UnsupportedOperationException ex) {
		}
	}
}
