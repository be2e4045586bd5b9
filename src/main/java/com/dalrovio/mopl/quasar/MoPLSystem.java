/*
 * Runs a pipeline synchronously and provides a process-wide log filter. runPipeline wraps the
 * pipeline in a PipelineActor, blocks for its result box and closes the actor afterwards. log
 * prints to standard error only when the static log level lets the topic through.
 */
package com.dalrovio.mopl.quasar;

import co.paralleluniverse.actors.ActorRef;
import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.data.MessageBox;
import com.dalrovio.mopl.main.MoPLRunner;
import com.dalrovio.mopl.messages.SignedMessage;
import com.dalrovio.mopl.steps.MoPLPipeline;

import java.util.concurrent.ExecutionException;

public class MoPLSystem implements MoPLRunner {

	/**
	 * Null sender constant for messages that come from outside any actor.
	 */
	public static final ActorRef<SignedMessage> NoSender = null;

	public static enum LogLevel {
		All, None, Message, Creation, Start_Finish, Error
	};

	public static enum LogTopic {
		Message, Creation, Start_Finish, Error
	}

	/**
	 * Static, so one setLogLevel call changes the filter for every caller in the JVM.
	 */
	private static LogLevel theLogLevel = LogLevel.None;

	private MoPLSystem() {
	}
	
	public static MoPLSystem newSystem() {
		return new MoPLSystem();
	}

	public MessageBox runPipeline(MoPLPipeline thePipeline, DynamicMoPLContext theContext) throws MoPLRuntimeException {
		// Runs with no initial messages.
		return this.runPipeline(thePipeline, theContext, MessageBox.EmptyMessageBox);
	}

	@Override
	public MessageBox runPipeline(MoPLPipeline thePipeline, DynamicMoPLContext theContext, MessageBox initialMessages)
			throws MoPLRuntimeException {
		PipelineActor pa = null;
		try {
			pa = new PipelineActor(thePipeline, initialMessages, theContext);
			return pa.getMessageBox();
		} catch (SuspendExecution e) {
			e.printStackTrace();
			return MessageBox.EmptyMessageBox;
		} catch (InterruptedException e) {
			// Restores the interrupt flag that catching InterruptedException cleared.
			Thread.currentThread().interrupt();
			e.printStackTrace();
			return MessageBox.EmptyMessageBox;
		} catch (ExecutionException e) {
			e.printStackTrace();
			return MessageBox.EmptyMessageBox;
		} finally {
			if (pa != null) {
				try {
					// An UnsupportedOperationException from close is ignored, so it cannot replace
					// the returned result or a pipeline exception.
					pa.close();
				} catch (UnsupportedOperationException e) {
				}
			}
		}
	}

	public static void setLogLevel(LogLevel level) {
		theLogLevel = level;
	}

	public static void log(LogTopic topic, String content) {
		log(topic, content, null);
	}

	public static void log(LogTopic topic, String content, SignedMessage m) {
		boolean log = false;
		// All passes every topic and None passes nothing; each other level passes only the topic
		// of the same name, so level Error logs only LogTopic.Error.
		switch (theLogLevel) {
		case All:
			log = true;
			break;
		case None:
			log = false;
			break;
		case Message:
			log = topic == LogTopic.Message;
			break;
		case Creation:
			log = topic == LogTopic.Creation;
			break;
		case Start_Finish:
			log = topic == LogTopic.Start_Finish;
			break;
		case Error:
			log = topic == LogTopic.Error;
			break;
		}
		if (log) {
			if (m == null) {
				System.err.println(content);
			} else {
				// The message's toString is appended directly after content, with no separator.
				System.err.println(content + m.getMessage().toString());
			}
		}
	}

	public static void error(String errormessage) {
		// Always throws; it never returns normally.
		throw new RuntimeException(errormessage);
	}
}
