/*
 * Pairs a source position with a hint text; toString gives "position: message", the line format
 * getHintText joins.
 */
package com.dalrovio.morganaxproc3.compiler;

public class CompilerHint {
	
	private final XProcEventSourcePosition thePosition;
	private final String theMessage;

	public CompilerHint(XProcEventSourcePosition pos, String hint) {
		this.thePosition = pos;
		this.theMessage = hint;
	}
	
	@Override
	public String toString() {
		return thePosition.toString() + ": " + theMessage;
	}
}
