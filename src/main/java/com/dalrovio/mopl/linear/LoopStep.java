/*
 * Runs a loop step's body once per chunk of the "!anonymous-in" box, each time replacing the
 * "current" box with that single chunk and running the inherited compound logic with a dynamic
 * context for iteration i of n. Each iteration's known outboxes are appended to the result, each
 * followed by a separator message when chunk marking is on. An empty sequence yields one empty
 * message per outbox, and the first iteration error ends the loop.
 */
package com.dalrovio.mopl.linear;

import com.dalrovio.mopl.addresses.Address;
import com.dalrovio.mopl.data.MessageBox;
import com.dalrovio.mopl.data.MessageChunk;
import com.dalrovio.mopl.data.MoPLMessage;
import com.dalrovio.mopl.data.SignedMoPLMessage;
import com.dalrovio.mopl.quasar.DynamicMoPLContext;
import com.dalrovio.mopl.steps.MoPLLoopStep;

import java.util.Iterator;

public class LoopStep extends CompoundStep {

	private final boolean doMarkChunks;

	LoopStep(MoPLLoopStep step, boolean markChunks, LinearRunner runner) {
		super(step, runner);
		doMarkChunks = markChunks;
	}

	public ResultBox run(MessageBox inbox, DynamicMoPLContext dynContext) {

		ResultBox outbox = new ResultBox();

		MoPLMessage aimMessages = inbox.getMessages("!anonymous-in",
				theStep.getRecipe("!anonymous-in"));
		Iterator<MessageChunk> iter = aimMessages.iterator();
		// The whole sequence is taken out of the inbox, so the body sees only the "current" chunk.
		inbox.removeMessageBox("!anonymous-in");

		Address aSource = new Address(theStep.getStepName(), "current");
		Address sDispatcher = new Address(theStep.getStepName(),
				"Inner-Outer-Dispatcher");

		if (iter.hasNext()) {
			int i = 0;
			while (iter.hasNext()) {
				++i;
				MessageChunk current = iter.next();
				inbox.removeMessageBox("current");
				inbox.add("current", new SignedMoPLMessage(aSource,
						new MoPLMessage(current)));
				ResultBox result = super.run(inbox,
						dynContext.newInstance(i, aimMessages.size()));
				if (result.hasError()) {
					outbox.setError(result.getError());
					return outbox;
				}
				for (String targetBox : theStep.getKnownOutboxes()) {
					MoPLMessage subResult = result.getMessages(targetBox);
					outbox.add(targetBox, new SignedMoPLMessage(sDispatcher,
							subResult));
					if (doMarkChunks) {
						outbox.add(targetBox, new SignedMoPLMessage(
								sDispatcher, MoPLMessage.SeparatorMessage));
					}
				}
			}
		} else {
			for (String targetBox : theStep.getKnownOutboxes()) {
				outbox.add(targetBox, new SignedMoPLMessage(sDispatcher,
						MoPLMessage.EmptyMessageSequence));
			}
		}

		return outbox;
	}
}
