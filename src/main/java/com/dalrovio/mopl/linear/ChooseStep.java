/*
 * Runs a choose step. It copies each incoming box to the branches wired to it, grouped by target
 * step name, then tests the when branches in order by the first message of each branch's
 * "!!booleanSelector" box. The first true branch, or the otherwise branch if none is true, runs
 * through the LinearRunner with its grouped box. An ExceptionMessage in a selector stops the
 * choice and becomes the error result.
 */
package com.dalrovio.mopl.linear;

import com.dalrovio.mopl.addresses.Address;
import com.dalrovio.mopl.data.MessageBox;
import com.dalrovio.mopl.data.MoPLMessage;
import com.dalrovio.mopl.data.SignedMoPLMessage;
import com.dalrovio.mopl.messages.ExceptionMessage;
import com.dalrovio.mopl.quasar.DynamicMoPLContext;
import com.dalrovio.mopl.steps.MoPLChooseStep;
import com.dalrovio.mopl.steps.MoPLCompoundStep;

import java.util.HashMap;
import java.util.Map;

public class ChooseStep implements StepRunner {

	private final MoPLChooseStep theStep;
	private final LinearRunner theRunner;

	ChooseStep(MoPLChooseStep step, LinearRunner runner) {
		theStep = step;
		theRunner = runner;
	}

	public ResultBox run(MessageBox inbox, DynamicMoPLContext dynContext) {
		MoPLCompoundStep topLevel = null;
		// Maps a branch step name to the MessageBox built for it; one incoming box can feed
		// several branches.
		Map<String, MessageBox> seqBoxes = new HashMap<String, MessageBox>();
		for (String localInBox : theStep.getIncomingBoxNames()) {
			MoPLMessage theMessage = inbox.getMessages(localInBox,
					theStep.getRecipe(localInBox));
			for (Address addr : theStep.getIncomings(localInBox)) {
				MessageBox seqBox = seqBoxes.get(addr.getStepName());
				if (seqBox == null) {
					seqBox = new MessageBox();
					seqBoxes.put(addr.getStepName(), seqBox);
				}
				// Each copy is signed as coming from this choose step under the target box name.
				seqBox.add(
						addr.getBoxName(),
						new SignedMoPLMessage(new Address(
								theStep.getStepName(), addr.getBoxName()),
								theMessage));
			}
		}
		ExceptionMessage error = null;
		// The loop ends once topLevel is set, so with whens A (false), B (true) and C (true), B is
		// chosen and C is never tested.
		for (int i = 0; i < theStep.getNumberOfWhens() && (topLevel == null); ++i) {
			MoPLCompoundStep when = theStep.getWhen(i);
			MessageBox seqBox = seqBoxes.get(when.getStepName());
			MoPLMessage boolMessage = seqBox
					.getMessages("!!booleanSelector");
			if (boolMessage.first() instanceof ExceptionMessage) {
				topLevel = when;
				error = (ExceptionMessage) boolMessage.first();
				break;
			}
			if (boolMessage.first().isTrue()) {
				topLevel = when;
			}
		}
		// A selector error returns at once, so the otherwise branch does not run either.
		if (error != null) {
			inbox = null;
			ResultBox outbox = new ResultBox();
			outbox.setError(error.getException());
			return outbox;
		}

		if (topLevel == null) {
			topLevel = theStep.getOtherwise();
		}
		ResultBox outbox = new ResultBox();
		// When no when matched and there is no otherwise branch, the result is an empty ResultBox.
		if (topLevel != null) {
			MessageBox seqBox = seqBoxes.get(topLevel.getStepName());

			inbox = null;

			outbox = theRunner.run(topLevel, dynContext, seqBox);
		}
		return outbox;
	}
}
