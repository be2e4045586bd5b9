/*
 * Runs a group step like a compound step, but forwards each signed message of an inbox box
 * separately, so a box holding n signed messages counts as n deliveries to each target. With
 * detoured messages the content is signed as coming from this group's box; otherwise the original
 * signature is kept.
 */
package com.dalrovio.mopl.linear;

import com.dalrovio.mopl.addresses.Address;
import com.dalrovio.mopl.data.MessageBox;
import com.dalrovio.mopl.data.SignedMoPLMessage;
import com.dalrovio.mopl.steps.MoPLGroupStep;

import java.util.List;

public class GroupStep extends CompoundStep {

	private final MoPLGroupStep theStep;

	GroupStep(MoPLGroupStep step, LinearRunner runner) {
		super(step, runner);
		theStep = step;
	}

	protected void distributeInbox(MessageBox inbox, PostOffice office) {
		if (inbox != null) {
			for (String boxName : inbox.getBoxNames()) {
				List<SignedMoPLMessage> theMessages = inbox
						.getSignedMessages(boxName);
				for (Address addr : theStep.getIncomings(boxName)) {
					for (SignedMoPLMessage theMessage : theMessages) {
						if (theStep.hasDetouredMessages()) {
							office.add(
									addr.getStepName(),
									addr.getBoxName(),
									new SignedMoPLMessage(new Address(
											theStep.getStepName(), boxName),
											theMessage.getMessage()));
						} else {
							office.add(addr.getStepName(), addr.getBoxName(),
									theMessage);
						}
					}
				}
			}
		}
	}
}
