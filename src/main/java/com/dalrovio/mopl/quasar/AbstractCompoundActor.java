/*
 * Base for actors whose step holds a sub-pipeline of child steps. It spawns one child actor per
 * step, keyed by step name, sends each a Start message and counts it. Inbox data reaches children
 * through incoming links, and each child that ends is removed from the map and the count until
 * none remain. finish and terminateChildren set the child map to null, so they belong at the end
 * of the actor's life.
 */
package com.dalrovio.mopl.quasar;

import co.paralleluniverse.actors.ActorRef;
import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.addresses.Address;
import com.dalrovio.mopl.data.MessageBox;
import com.dalrovio.mopl.data.SignedMoPLMessage;
import com.dalrovio.mopl.messages.MessageFactory;
import com.dalrovio.mopl.messages.PayloadMessage;
import com.dalrovio.mopl.messages.SignedMessage;
import com.dalrovio.mopl.steps.MoPLCompoundStep;
import com.dalrovio.mopl.steps.MoPLSimpleStep;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AbstractCompoundActor extends AbstractActor {
	
	private static final long serialVersionUID = 1L;
	/**
	 * Maps step name to child reference; set to null by finish.
	 */
	private ConcurrentHashMap<String, ActorRef<SignedMessage>> theChildMap;
	final MoPLCompoundStep theStep;
	/**
	 * Incremented per spawned child and decremented per ended child; zero or less means all
	 * children are done.
	 */
	int runningChildren;
	
	{
		theChildMap = new ConcurrentHashMap<String, ActorRef<SignedMessage>>();
		runningChildren = 0;
	}
	
	AbstractCompoundActor(MoPLCompoundStep theStep, DynamicMoPLContext theContext) {
		super(theStep, theContext);
		this.theStep = theStep;
	}
	
	void startSubpipeline() throws SuspendExecution {
		startSubpipeline(this.getDynamicContext());
	}
	
	void finish() {
		if (theChildMap != null) {
			theChildMap.clear();
			theChildMap = null;
		}
	}
	
	void terminateChildren() throws SuspendExecution {
		for (ActorRef<SignedMessage> a : theChildMap.values()) {
			a.send(new SignedMessage(self(),MessageFactory.TerminateMessage));
		}
		this.finish();
	}
	
	void startSubpipeline(DynamicMoPLContext context) throws SuspendExecution {
		for (MoPLSimpleStep step : theStep.getStepSequence()) {
			AbstractActor actor = createActor(step, context);
			ActorRef<SignedMessage> child = actor.spawn();
			theChildMap.put(step.getStepName(), child);
			child.send(new SignedMessage(self(), MessageFactory.StartMessage));
			runningChildren++;
		}
	}
	
	/**
	 * The count drops even when the sender is unknown; with a known sender, every map entry
	 * holding that exact reference is removed.
	 */
	void markEndedChild(SignedMessage data) {
		runningChildren--;
		ActorRef<SignedMessage> child = data.getSender();
		if (child != null) {
			Iterator<String> it = theChildMap.keySet().iterator();
			while (it.hasNext()) {
				String k = it.next();
				if (theChildMap.get(k) == child) {
					theChildMap.remove(k);
				}
			}
		}
	}
	
	boolean nomoreChildrenRunning() {
		return runningChildren <= 0; 
	}
	
	/**
	 * The child is found by the target's step name, and the payload is re-sent as toInbox so the
	 * child stores it. An unknown name is only logged and the message is dropped.
	 */
	void deliverToChild(PayloadMessage payload) throws SuspendExecution {
		ActorRef<SignedMessage> child = theChildMap.get(payload.getTarget().getStepName());
		if (child != null) {
			child.send(new SignedMessage(self(), payload.redirect(PayloadMessage.Direction.toInbox)));
		} else {
			MoPLSystem.log(MoPLSystem.LogTopic.Message, theStep.getStepName()+"["+toString()+"] is unable to deliver message to "+payload.getTarget().getStepName()+": Child not found");
		}
	}
	
	void distributeInbox(MessageBox inbox) throws SuspendExecution {
		// Send step-targeted messages in inbox, keeping the sender-address (aka back-link):
		for (String inputName : inbox.getBoxNames()) {
			for (Address target : theStep.getIncomings(inputName)) {
				PayloadMessage msg = new PayloadMessage(PayloadMessage.Direction.toInbox, target, 
						new SignedMoPLMessage(new Address(getStepName(), inputName), inbox.getMessages(inputName)));
				deliverToChild(msg);
			}
		}
	}
}
