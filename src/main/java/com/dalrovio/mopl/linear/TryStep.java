/*
 * Runs a try step synchronously: the group step runs on its slice of the inbox, and on failure the
 * catch group chosen by the error code runs with an extra "error" box. A finally step, if set,
 * runs last. Each output box is re-signed with the try step's name and box name before it is
 * copied into the returned ResultBox. An error that is not caught, or that comes from a catch or
 * finally step, is stored there instead.
 */
package com.dalrovio.mopl.linear;

import com.dalrovio.mopl.addresses.Address;
import com.dalrovio.mopl.data.MessageBox;
import com.dalrovio.mopl.data.MoPLMessage;
import com.dalrovio.mopl.data.SignedMoPLMessage;
import com.dalrovio.mopl.quasar.DynamicMoPLContext;
import com.dalrovio.mopl.quasar.MoPLRuntimeException;
import com.dalrovio.mopl.steps.MoPLCompoundStep;
import com.dalrovio.mopl.steps.MoPLGroupStep;
import com.dalrovio.mopl.steps.MoPLTryStep;

public class TryStep implements StepRunner {
	
	private final MoPLTryStep theStep;
	private final LinearRunner theRunner;
	
	TryStep(MoPLTryStep theStep, LinearRunner theRunner) {
		this.theStep = theStep;
		this.theRunner = theRunner;
	}
	
	/**
	 * For each box of the complete inbox, every incoming link of the try step whose destination
	 * step is the given group gets that box's messages under the destination box name. They are
	 * signed with the try step's name and the original box name; boxes with no link to the group
	 * are left out.
	 */
	private MessageBox getInBox(MessageBox completeInBox, MoPLGroupStep group) {
		MessageBox result = new MessageBox();
		for (String inBoxName : completeInBox.getBoxNames()) {
			for (Address dest : theStep.getIncomings(inBoxName)) {
				if (dest.getStepName().equals(group.getStepName())) {
					result.add(dest.getBoxName(), 
							new SignedMoPLMessage(
								new Address(theStep.getStepName(), inBoxName),
								completeInBox.getMessages(inBoxName)));
				}
			}
		}
		return result;
	}
	
	@Override
	public ResultBox run(MessageBox ibx, DynamicMoPLContext context) {
		ResultBox result = new ResultBox();
		MessageBox inbox = getInBox(ibx, theStep.getGroupStep());
		ResultBox groupOutbox = theRunner.run(theStep.getGroupStep(), context, inbox);
		// Captured before any catch runs, so the finally step still sees the group's error even
		// when a catch step handled it.
		MoPLRuntimeException error = groupOutbox.getError();
		MoPLCompoundStep finallyStep = null;
		if (! groupOutbox.hasError()) {
			// No Error: Forward the results
			for (String boxName : groupOutbox.getBoxNames()) {
				result.add(boxName, new SignedMoPLMessage(
										new Address(theStep.getStepName(), boxName),
										groupOutbox.getMessages(boxName)));
			}
		} else {
			// Error, search corresponding catch step and execute
			MoPLCompoundStep catchStep = theStep.getCatchGroup(error.getErrorCodeAsString());
			if (catchStep != null) {
				inbox = getInBox(ibx, (MoPLGroupStep) catchStep);
				inbox.add("error", 
						new SignedMoPLMessage(
								new Address(theStep.getStepName(), "error"), 
								new MoPLMessage(error.toData())));
				ResultBox catchOutbox = theRunner.run(catchStep, context, inbox);
				if (! catchOutbox.hasError()) {
					// forward result from catch step
					for (String boxName : catchOutbox.getBoxNames()) {
						result.add(boxName, 
								new SignedMoPLMessage(new Address(theStep.getStepName(), boxName), catchOutbox.getMessages(boxName)));
					}
				} else {
					// upgrade error from catch step to my level:
					result.setError(catchOutbox.getError());
				}
			} else {
				// No catch step found for our error: Raise error to outside
				result.setError(groupOutbox.getError());
			}
		}
		// Runs whether or not the group succeeded; its "error" box holds the group's error or an
		// empty sequence. A finally error replaces the result's error, otherwise its outputs are
		// added next to whatever the result already holds, an error included.
		if (theStep.getFinally() != null) {
			inbox = getInBox(ibx, theStep.getFinally());
			MoPLMessage msg = MoPLMessage.EmptyMessageSequence;
			if (error != null) {
				msg = new MoPLMessage(error.toData());				
			}
			inbox.add("error", new SignedMoPLMessage(new Address(theStep.getStepName(), "error"), msg));			
			ResultBox finallyOutbox = theRunner.run(theStep.getFinally(), context, inbox);
			if (finallyOutbox.hasError()) {
				result.setError(finallyOutbox.getError());
			} else {
				for (String boxName : finallyOutbox.getBoxNames()) {
					result.add(boxName, 
							new SignedMoPLMessage(
									new Address(theStep.getStepName(), boxName),
									finallyOutbox.getMessages(boxName)));
				}				
			}
		}
		return result;
	}

}
