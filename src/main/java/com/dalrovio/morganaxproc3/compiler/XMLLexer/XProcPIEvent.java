/*
 * Holds a processing instruction's target and data together with its source position and enclosing
 * element, and prints it back as markup.
 */
package com.dalrovio.morganaxproc3.compiler.XMLLexer;

import com.dalrovio.morganaxproc3.compiler.XProcEventSourcePosition;

public class XProcPIEvent extends XProcEvent {

	private String theTarget;
	private String theData;
	
	XProcPIEvent(XProcEventSourcePosition theEventSourcePosition,
			XProcStartEvent theParent,
			String theTarget,
			String theData
	) {
		super(theEventSourcePosition,theParent);
		this.theTarget=theTarget;
		this.theData=theData;
	}

	public String getTarget() {
		return this.theTarget;
	}
	
	public String getData() {
		return this.theData;
	}
	
	/************************
	 * print
	 ************************/
	
	@Override
	public String toString() {
		StringBuilder sb=new StringBuilder();
		// One space always separates target and data, so empty data prints as "<?t ?>".
		sb.append("<?").append(this.theTarget).append(" ").append(this.theData).append("?>");
		return sb.toString();
	}
}
