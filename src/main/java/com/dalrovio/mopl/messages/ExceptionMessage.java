/*
 * Wraps a runtime exception so it can travel between actors or sit as a data chunk inside a
 * message sequence; the string constructor builds an exception from plain text.
 */
package com.dalrovio.mopl.messages;

import com.dalrovio.mopl.data.MessageChunk;
import com.dalrovio.mopl.quasar.MoPLRuntimeException;

/**
 * {@code ExceptionMessage} can convey a {@code MoPLRuntimeException} 
 * between two actors within the program.
 */
@SuppressWarnings("serial")
public class ExceptionMessage implements ActorMessage, MessageChunk {
	
	private final MoPLRuntimeException theException;
	
	public ExceptionMessage(MoPLRuntimeException e) {
		this.theException = e;
	}
	
	/**
	 * The built exception reports "Unknown error code" as both code and error string and has no
	 * data form, so toData returns null for it.
	 */
	public ExceptionMessage(final String message) {
		this.theException = new MoPLRuntimeException() {
		
			private static final long serialVersionUID = 1L;

			@Override
			public String getErrorString() {
				return "Unknown error code";
			}

			@Override
			public String getErrorCodeAsString() {
				return "Unknown error code";
			}

			@Override public String getMessage() {
				return message;
			}

			@Override
			public MessageChunk toData() {
				return null;
			}
			
		};
	}
	
	public MoPLRuntimeException getException() {
		return theException;
	}
	
	public String toString() {
		return "ExceptionMessage ("+theException.getErrorString()+"): "+theException.getMessage();
	}

	public MessageChunk toData() {
		return theException.toData();
	}

	/**
	 * Such a chunk is always false when tested as a truth value.
	 */
	@Override
	public boolean isTrue() {
		return false;
	}

}
