/*
 * Runs a compound step's inner steps in dependency order. Inbox messages are routed into a
 * PostOffice keyed by inner step name, and a step becomes ready once its account has received at
 * least its expected number of deliveries; it then runs through the LinearRunner. Its outboxes are
 * posted to downstream steps and also gathered for this step's own outputs, which are then merged
 * per known outbox, signed with this step's name and checked by checkOutbox. The first inner error
 * stops the run and is returned.
 */
package com.dalrovio.mopl.linear;

import com.dalrovio.mopl.addresses.Address;
import com.dalrovio.mopl.data.MessageBox;
import com.dalrovio.mopl.data.MoPLMessage;
import com.dalrovio.mopl.data.SignedMoPLMessage;
import com.dalrovio.mopl.quasar.DynamicMoPLContext;
import com.dalrovio.mopl.steps.MoPLCompoundStep;
import com.dalrovio.mopl.steps.MoPLSimpleStep;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CompoundStep implements StepRunner {

	protected final MoPLCompoundStep theStep;

	private LinearRunner theRunner;

	public CompoundStep(MoPLCompoundStep step, LinearRunner runner) {
		theStep = step;
		theRunner = runner;
	}

	/**
	 * When no remaining step is ready, findNextRun returns null and the loop ends, even if some
	 * steps never ran.
	 */
	public ResultBox runIt(MessageBox inbox, DynamicMoPLContext dynContext) {
		ResultBox outbox = new ResultBox();
		PostOffice office = new PostOffice();

		distributeInbox(inbox, office);

		List<MoPLSimpleStep> todo = new ArrayList<MoPLSimpleStep>();
		for (MoPLSimpleStep seq : theStep.getStepSequenceSequential()) {
			todo.add(seq);
		}
		// Names of finished steps; the loop runs until it holds as many names as there are steps.
		Set<String> done = new HashSet<String>();

		while (done.size() < todo.size()) {
			MoPLSimpleStep seqStep = findNextRun(todo, office, done);
			if (seqStep == null)
				break;
			// A step with no account has received nothing and gets an empty box, which is what a
			// step expecting zero deliveries runs with.
			PostOffice.Account account = office.theAccounts.get(seqStep
					.getStepName());
			MessageBox seqBox = new MessageBox();
			if (account != null) {
				seqBox = account.box;
			}
			ResultBox thisBox = theRunner.run(seqStep, dynContext, seqBox);
			if (thisBox.hasError()) {
				seqBox = null;
				outbox.setError(thisBox.getError());
				break;
			}
			// Each known outbox feeds two places: getTargets names inner steps, reached through
			// the post office, and getOutgoings names this compound's own outboxes, gathered in
			// outbox.
			for (String box : seqStep.getKnownOutboxes()) {
				MoPLMessage theMessage = thisBox.getMessages(box);
				for (Address addr : seqStep.getTargets(box)) {
					office.add(
							addr.getStepName(),
							addr.getBoxName(),
							new SignedMoPLMessage(new Address(seqStep
									.getStepName(), box), theMessage));
				}
				for (Address addr : seqStep.getOutgoings(box)) {
					outbox.add(
							addr.getBoxName(),
							new SignedMoPLMessage(new Address(seqStep
									.getStepName(), box), theMessage));
				}
			}
			done.add(seqStep.getStepName());
			// The finished step's account is dropped; a later post to that name would open a new
			// account.
			office.clear(seqStep.getStepName());
		}
		if (outbox.hasError()) {
			return outbox;
		}
		ResultBox realOutbox = new ResultBox();
		// Merges what was gathered for each outbox using the step's recipe, then signs it as
		// coming from this compound step.
		for (String outBoxName : theStep.getKnownOutboxes()) {
			MoPLMessage theMessage = outbox.getMessages(outBoxName,
					theStep.getRecipe(outBoxName));
			realOutbox.add(
					outBoxName,
					new SignedMoPLMessage(new Address(theStep.getStepName(),
							outBoxName), theMessage));
		}
		realOutbox.checkOutbox(theStep);
		return realOutbox;
	}

	public ResultBox run(MessageBox inbox, DynamicMoPLContext dynContext) {
		return runIt(inbox, dynContext);
	}

	/**
	 * Routes each inbox box to the inner steps wired to it, with each target address counting as
	 * one delivery; GroupStep overrides this to forward messages one by one.
	 */
	protected void distributeInbox(MessageBox inbox, PostOffice office) {
		if (inbox != null) {
			for (String boxName : inbox.getBoxNames()) {
				MoPLMessage theMessage = inbox.getMessages(boxName,
						theStep.getRecipe(boxName));
				for (Address addr : theStep.getIncomings(boxName)) {
					office.add(
							addr.getStepName(),
							addr.getBoxName(),
							new SignedMoPLMessage(new Address(
									theStep.getStepName(), boxName), theMessage));
				}
			}
		}
	}

	/**
	 * Picks the first unfinished step in sequential order whose delivery count has reached its
	 * expected count; a step expecting 2 with 1 received keeps waiting.
	 */
	private MoPLSimpleStep findNextRun(List<MoPLSimpleStep> todo,
			PostOffice office, Set<String> done) {
		for (MoPLSimpleStep seq : todo) {
			if (!done.contains(seq.getStepName())
					&& office.received(seq.getStepName()) >= seq
							.getExpectedMessages()) {
				return seq;
			}
		}
		return null;
	}

	/**
	 * Keeps one account per inner step name; the count rises by one per add call, whatever the
	 * message holds.
	 */
	class PostOffice {

		final Map<String, PostOffice.Account> theAccounts = new HashMap<String, PostOffice.Account>();

		void clear(String stepName) {
			theAccounts.remove(stepName);
		}

		/**
		 * A step with no account counts as having received 0.
		 */
		int received(String stepName) {
			Account ac = theAccounts.get(stepName);
			if (ac == null) {
				return 0;
			}
			return ac.receivedMessages;
		}

		void add(String stepName, String boxName, SignedMoPLMessage theMessage) {
			Account account = theAccounts.get(stepName);
			if (account == null) {
				account = new Account();
				theAccounts.put(stepName, account);
			}
			account.box.add(boxName, theMessage);
			account.receivedMessages = account.receivedMessages + 1;
		}

		class Account {
			int receivedMessages = 0;
			MessageBox box = new MessageBox();
		}
	}
}
