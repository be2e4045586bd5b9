/*
 * Base for actors that run one pipeline step, holding the step and its dynamic context. It
 * provides the pieces subclasses combine: logging received messages, running startup hooks,
 * creating the right actor for a step, and sending and validating outbox contents. Outbox data is
 * not sent straight to other steps. Each message goes to the given parent reference, marked as
 * sibling-bound or outbox-bound, so the parent can route it.
 */
package com.dalrovio.mopl.quasar;

import co.paralleluniverse.actors.ActorRef;
import co.paralleluniverse.actors.BasicActor;
import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.addresses.Address;
import com.dalrovio.mopl.assertion.MessageBoxAssertion;
import com.dalrovio.mopl.data.MessageBox;
import com.dalrovio.mopl.data.MoPLMessage;
import com.dalrovio.mopl.data.SignedMoPLMessage;
import com.dalrovio.mopl.messages.ExceptionMessage;
import com.dalrovio.mopl.messages.PayloadMessage;
import com.dalrovio.mopl.messages.SignedMessage;
import com.dalrovio.mopl.steps.MoPLSimpleStep;
import com.dalrovio.mopl.steps.StartupHook;
import com.dalrovio.mopl.steps.StaticMoPLContext;

public abstract class AbstractActor extends BasicActor<SignedMessage, Void> {

	private static final long serialVersionUID = 1L;
	private final MoPLSimpleStep theStep;
	private final DynamicMoPLContext theContext;
	
	AbstractActor(MoPLSimpleStep theStep, DynamicMoPLContext theContext) {
		this.theStep = theStep;
		this.theContext = theContext;
	}
	
	String getStepName() {
		return theStep.getStepName();
	}
	
	MoPLSimpleStep getStep() {
		return theStep;
	}

	DynamicMoPLContext getDynamicContext() {
		return theContext;
	}
	
	public StaticMoPLContext getStaticContext() {
		return theStep.getStaticContext();
	}
	
	void unhandled(SignedMessage data) {
		System.err.println("##### Unhandled message in "+theStep.getStepName()+": "+data.getMessage().toString()+
				" from "+(data.getSender() == null ? "unknown sender" : data.getSender().getName()));
	}
	
	void monitor(SignedMessage data) {
		MoPLSystem.log(MoPLSystem.LogTopic.Message, theStep.getStepName()+"["+toString()+"] received ",data);
	}
	
	/**
	 * Hooks run in the order the step yields them; a null hook list means none.
	 */
	void processStartupHooks(MessageBox data, ErrorRaiser target) {
		Iterable<StartupHook> hooks = theStep.getStartupHooks();
		if (hooks != null)
			for (StartupHook h : hooks) {
				h.startUp(data, this.getStep(), target);
			}
	}
	
	/**
	 * The step decides which actor class to create; a null answer prints a fatal message and ends
	 * the JVM with status -1.
	 */
	static AbstractActor createActor(MoPLSimpleStep step, DynamicMoPLContext context) {
		AbstractActor result = step.createActor(context);
		if (result == null) {
			System.err.println("--------------------------------");
			System.err.println("FATAL SYSTEM ERROR:");
			System.err.println("Do not know how to create an actor for "+step.getClass().getName());
			System.exit(-1);
			return null;
		}
		return result;
	}
	
	/**
	 * For each known outbox, messages are gathered with that box's recipe. The same sequence is
	 * sent once per target (toSibling) and once per outgoing link (toOutbox), each signed with
	 * this step's name and the box name.
	 */
	void distributeOutbox(MessageBox messages, ActorRef<SignedMessage> to) throws SuspendExecution {
		for (String box : theStep.getKnownOutboxes()) {
			MoPLMessage mm = messages.getMessages(box, theStep.getRecipe(box));
			for (Address dest : this.getStep().getTargets(box)) {
				to.send(new SignedMessage(self(), new PayloadMessage(PayloadMessage.Direction.toSibling, dest, new SignedMoPLMessage(
						new Address(getStepName(), box), mm))));
			}
			for (Address parent: this.getStep().getOutgoings(box)) {
				to.send(new SignedMessage(self(), new PayloadMessage(PayloadMessage.Direction.toOutbox, parent, new SignedMoPLMessage(
						new Address(getStepName(), box), mm))));
			}
		}
	}
	
	/**
	 * A null outbox counts as empty. The first failing assertion is queued as an ExceptionMessage
	 * in this actor's own mailbox, and the method returns false without checking the rest.
	 */
	boolean checkOutbox(MessageBox outbox) throws SuspendExecution {
		MessageBox mb = outbox;
		if (mb == null) {
			mb = new MessageBox();
		}
		for (MessageBoxAssertion ab : theStep.getOutputAssertions()) {
			try {
				ab.doAssert(mb.getMessages(ab.getBoxName()), theStep.getStepName(), theStep.getStaticContext().getLocator());
			} catch (MoPLRuntimeException e) {
				this.self().send(new SignedMessage(self(), new ExceptionMessage(e)));
				return false;
			}
		}
		return true;
	}
	
}
