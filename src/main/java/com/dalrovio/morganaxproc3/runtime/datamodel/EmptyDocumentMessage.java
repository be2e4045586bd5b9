/*
 * Single shared chunk standing for an empty document sequence; the private constructor leaves the
 * static field as its only instance, and its truth value is false.
 */
package com.dalrovio.morganaxproc3.runtime.datamodel;

import com.dalrovio.mopl.data.MessageChunk;

/**
 * Implements a MessageChunk class for containing a non-existing document. 
 *
 */
public class EmptyDocumentMessage implements MessageChunk {

	@Override
	public boolean isTrue() {
		return false;
	}
	
	private EmptyDocumentMessage() {
		
	}
	
	public final static EmptyDocumentMessage EmptyDocumentMessage = new EmptyDocumentMessage();
	
	public String toString() {
		return "Empty document sequence";
	}

}
