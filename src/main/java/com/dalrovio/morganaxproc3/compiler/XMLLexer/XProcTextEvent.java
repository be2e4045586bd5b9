/*
 * Holds a run of character data with its source position and enclosing element.
 */
package com.dalrovio.morganaxproc3.compiler.XMLLexer;

import com.dalrovio.morganaxproc3.compiler.XProcEventSourcePosition;

public class XProcTextEvent extends XProcEvent {

	final String theText;
	
	XProcTextEvent(String theText, XProcEventSourcePosition theEventPosition, XProcStartEvent theParent) {
		super(theEventPosition,theParent);
		this.theText=theText;
	}

	public String getText() {
		return this.theText;
	}

	public boolean isWhitespace() {
		// trim() strips only characters up to U+0020, so empty text counts as whitespace but a
		// no-break space does not.
		return (this.theText.trim().length()==0);
	}
	
	
}
