/*
 * Tests LinearRunner by building small MoPLPipelines in code and running each with a fresh
 * DynamicMoPLContext and an empty input MessageBox. Library steps are lambdas that read an inbox
 * with getMessages and write an outbox with putMessage. addTarget wires a step's outbox to another
 * step's inbox through an Address, and addOutgoing maps it to a pipeline outbox registered with
 * addKnownOutbox. Each test then checks either the MessageBox that runPipeline returns or the
 * exception it throws.
 */
package com.dalrovio.mopl.linear;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dalrovio.mopl.addresses.Address;
import com.dalrovio.mopl.data.MessageBox;
import com.dalrovio.mopl.data.MessageChunk;
import com.dalrovio.mopl.data.MoPLMessage;
import com.dalrovio.mopl.info.MoPLLocator;
import com.dalrovio.mopl.quasar.DynamicMoPLContext;
import com.dalrovio.mopl.quasar.MoPLRuntimeException;
import com.dalrovio.mopl.steps.MoPLCallStep;
import com.dalrovio.mopl.steps.MoPLLibraryInterface;
import com.dalrovio.mopl.steps.MoPLLibraryStep;
import com.dalrovio.mopl.steps.MoPLLoopStep;
import com.dalrovio.mopl.steps.MoPLPipeline;
import com.dalrovio.mopl.steps.StaticMoPLContext;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A pipeline of two library steps, run by the linear runner as the processor runs its pipelines.
 */
class LinearRunnerTest {

	/**
	 * One static context at an unknown position is shared by every step and pipeline built in
	 * these tests.
	 */
	static final StaticMoPLContext context = new StaticMoPLContext(MoPLLocator.UnknownPosition);

	/**
	 * Smallest useful chunk: toString gives the text that steps upper-case and assertions compare,
	 * and isTrue is false only for the empty string.
	 */
	record Text(String value) implements MessageChunk {
		public String toString() { return value; }
		public boolean isTrue() { return !value.isEmpty(); }
	}

	/**
	 * Fixed error code ERR1 lets the test recognise this exact exception after it has passed
	 * through the runner.
	 */
	static class Failure extends MoPLRuntimeException {
		public String getErrorString() { return "failed"; }
		public String getErrorCodeAsString() { return "ERR1"; }
		public MessageChunk toData() { return new Text("failed"); }
	}

	/** "first" sends "hello" to "second", which sends it in upper case to the pipeline's "result" (or fails). */
	static MoPLPipeline pipeline(boolean fail) {
		MoPLLibraryInterface produce = ctx -> ctx.putMessage("result", new Text("hello"));
		MoPLLibraryInterface upper = ctx -> {
			// The check runs before any input is read, so a failing step puts nothing into
			// "result".
			if (fail)
				throw new Failure();
			// Every chunk in "source" is converted, so the single "hello" from "first" becomes one
			// "HELLO".
			for (MessageChunk chunk : ctx.getMessages("source"))
				ctx.putMessage("result", new Text(chunk.toString().toUpperCase()));
		};
		MoPLPipeline pipeline = new MoPLPipeline("main", "main", null, context, null);
		pipeline.addKnownOutbox("result");
		pipeline.addStep(new MoPLLibraryStep("first", 0, produce, null, context, "", false)
				.addTarget("result", new Address("second", "source")));
		pipeline.addStep(new MoPLLibraryStep("second", 1, upper, null, context, "", false)
				.addOutgoing("result", "result"));
		return pipeline;
	}

	@Test
	void messagesReachThePipelineOutput() throws MoPLRuntimeException {
		// The input box is empty because "first" produces its message without reading anything.
		MessageBox out = new LinearRunner(null).runPipeline(pipeline(false), new DynamicMoPLContext(), new MessageBox());
		MoPLMessage result = out.getMessages("result");
		// Exactly one chunk shows that the message reached the output once and was not duplicated.
		assertEquals(1, result.size());
		assertEquals("HELLO", result.first().toString());
	}

	@Test
	void loopWithThreadsRunsAsPlainLoop() throws MoPLRuntimeException {
		// ThreadStep is not part of this edition, so the loop's thread count is ignored.
		MoPLLoopStep loop = new MoPLLoopStep("each", 1, false, 2, context, null);
		// Each item the loop takes from its anonymous input box is passed as "current" into the
		// "source" inbox of "upper", so every iteration sees one chunk.
		loop.addIncoming("current", new Address("upper", "source"));
		loop.addOutgoing("result", "result");
		loop.addStep(new MoPLLibraryStep("upper", 1, ctx -> ctx.putMessage("result",
				new Text(ctx.getMessages("source").first().toString().toUpperCase())), null, context, "", false)
				.addOutgoing("result", "result"));
		MoPLPipeline pipeline = new MoPLPipeline("main", "main", null, context, null);
		pipeline.addKnownOutbox("result");
		pipeline.addStep(new MoPLLibraryStep("first", 0, ctx -> {
			ctx.putMessage("result", new Text("a"));
			ctx.putMessage("result", new Text("b"));
		}, null, context, "", false).addTarget("result", new Address("each", MoPLLoopStep.AnonymousInputBox)));
		pipeline.addStep(loop);
		MoPLMessage result = new LinearRunner(null).runPipeline(pipeline, new DynamicMoPLContext(), new MessageBox()).getMessages("result");
		StringBuilder sb = new StringBuilder();
		for (MessageChunk chunk : result)
			sb.append(chunk);
		// "a" and "b" come out as "AB", which shows that both items were handled and that their
		// order was kept.
		assertEquals("AB", sb.toString());
	}

	@Test
	void stepErrorBecomesPipelineError() {
		MoPLRuntimeException error = assertThrows(MoPLRuntimeException.class,
				() -> new LinearRunner(null).runPipeline(pipeline(true), new DynamicMoPLContext(), new MessageBox()));
		// assertSame on the class, rather than an instance check, fails if the runner wraps the
		// step's exception in another one.
		assertSame(Failure.class, error.getClass());
		assertEquals("ERR1", error.getErrorCodeAsString());
		// A call of a pipeline that is not declared is an error of the run, not the end of the process.
		MoPLPipeline caller = new MoPLPipeline("main", "main", null, context, null);
		// The call targets "nowhere", a name that no pipeline or step declares.
		caller.addStep(new MoPLCallStep("call", caller, 0, "nowhere", new MessageBox(), context, false, null, List.of(), null));
		error = assertThrows(MoPLRuntimeException.class,
				() -> new LinearRunner(null).runPipeline(caller, new DynamicMoPLContext(), new MessageBox()));
		// The exact message text is pinned, so any change to the runner's wording breaks this
		// test.
		assertEquals("Step 'nowhere' not found.", error.getMessage());
	}
}
