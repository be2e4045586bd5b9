/*
 * Runs a library step whose code reads inputs and writes outputs through this actor's
 * MessageSupplier methods. startIt runs the startup hooks over the buffered inbox and then calls
 * the step's run with this actor. Reads prefer the step's static messages over the buffered inbox.
 * Writes and errors go into theOutbox, signed with this step's name and the box. firePipeline lets
 * the step run a nested pipeline and wait for its result.
 */
package com.dalrovio.mopl.quasar;

import co.paralleluniverse.actors.ActorRef;
import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.addresses.Address;
import com.dalrovio.mopl.data.MessageBox;
import com.dalrovio.mopl.data.MessageChunk;
import com.dalrovio.mopl.data.MoPLMessage;
import com.dalrovio.mopl.data.SignedMoPLMessage;
import com.dalrovio.mopl.messages.ExceptionMessage;
import com.dalrovio.mopl.messages.MessageFactory;
import com.dalrovio.mopl.messages.SignedMessage;
import com.dalrovio.mopl.steps.MoPLLibraryStep;
import com.dalrovio.mopl.steps.MoPLPipeline;

import java.util.concurrent.ExecutionException;

public class LibraryStepActor extends BufferingActor implements MessageSupplier {
	private static final long serialVersionUID = 1L;
	private final MoPLLibraryStep theStep;

	public LibraryStepActor(MoPLLibraryStep theStep, DynamicMoPLContext dynamicContext, boolean deliverMessagesTransparent) {
		super(theStep, dynamicContext, deliverMessagesTransparent);
		this.theStep = theStep;
	}

	@Override
	public void startIt() throws SuspendExecution {
		processStartupHooks(theInbox, this);
		theStep.run(this);
	}

	@Override
	public boolean hasMessages(String boxname) {
		if (theStep.hasStaticMessages(boxname)) {
			return true;
		}
		return theInbox.hasMessages(boxname);
	}

	@Override
	public MoPLMessage getMessages(String boxname) {
		MoPLMessage msg = theStep.getStaticMessage(boxname);
		// Any static message other than EmptyMessageSequence wins, compared by reference.
		// Otherwise the buffered box is read through the step's recipe for it.
		if (msg != MoPLMessage.EmptyMessageSequence) {
			return msg;
		}
		return theInbox.getMessages(boxname, theStep.getRecipe(boxname));
	}

	public MessageChunk getFirstMessage(String boxname) {
		// Takes the first chunk of whatever getMessages returns, whether static or buffered.
		return getMessages(boxname).first();
	}

	@Override
	public void putMessages(String boxname, MoPLMessage msg) {
		theOutbox.add(
				boxname,
				new SignedMoPLMessage(new Address(getStepName(), boxname), msg));
	}

	@Override
	public void putMessage(String boxname, MessageChunk chunk) {
		putMessages(boxname, new MoPLMessage(chunk));
	}

	@Override
	public void sendError(String boxname, MoPLRuntimeException exception) {
		// The error is written as data into the named output box, so successors receive an
		// ExceptionMessage in place of normal output.
		theOutbox.add(
				boxname,
				new SignedMoPLMessage(new Address(getStepName(), boxname),
						new MoPLMessage(new ExceptionMessage(exception))));
	}

	@Override
	public void raiseError(MoPLRuntimeException ex) throws SuspendExecution {
		super.raiseError( ex );
		finish( false );
	}

	@Override
	public DynamicMoPLContext getDynamicContext() {
		return super.getDynamicContext();
	}

	@Override
	public String getStepName() {
		return theStep.getStepName();
	}

	/**
	 * Blocks until the spawned pipeline ends. It returns either that pipeline's
	 * MoPLRuntimeException or its outbox, so callers must test the type of the result. close runs
	 * in finally after the return value is chosen, and an UnsupportedOperationException from close
	 * is ignored.
	 */
	@Override
	public Object firePipeline(MoPLPipeline pipeline, MessageBox inbox) throws SuspendExecution,
			ExecutionException, InterruptedException {
		PipelineActor calledPipeline = new PipelineActor(pipeline, inbox,  getDynamicContext());
		ActorRef<SignedMessage> ref = calledPipeline.spawn();
		ref.send(new SignedMessage(this.self(), MessageFactory.StartMessage));
		calledPipeline.join();
		MoPLRuntimeException lastError = calledPipeline.getException();
		try {
			if (lastError != null) {
				return lastError;
			} else {
				return calledPipeline.getOutbox();
			}
		} finally {
			try {
				calledPipeline.close();
			} catch( UnsupportedOperationException ex ){
				;
			}
		}
	}
}
