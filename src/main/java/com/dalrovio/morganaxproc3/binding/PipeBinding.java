/*
 * Names a connection to a step's output port, and can fill in a missing step or port from the
 * current context before use.
 */
package com.dalrovio.morganaxproc3.binding;

import com.dalrovio.morganaxpath.nodes.NodeModel;

import java.io.PrintWriter;

public class PipeBinding implements Binding{
	public static final String ALL_OUTPUT_PORTS			= "!depends-on-all"; //$NON-NLS-1$
	private String theStepName;
	private String theStructuralName;
	private String thePortName = null;
	
	public PipeBinding(String theStepName, String thePortName){
		this.theStepName		= theStepName;
		this.thePortName		= thePortName;
	}
	
	public String getStepName(){
		return theStepName;
	}
	
	public String getStructuralName(){
		return theStructuralName;
	}
	
	public String getPortName(){
		return thePortName;
	}
	
	public void setStructuralName(String name){
		theStructuralName = name;
	}
	
	/**
	 * Always overwrites the structural name, then completes only the missing parts. If both are
	 * null, it takes both current values. A null step with a port, e.g. (null, "result") inside
	 * step "s1", becomes result@s1. A reference to the current step without a port takes the
	 * current port. A reference without a port to some other step is left as is.
	 */
	public void fixShortCut(String currentStep, String theCurrentStepUniqueName, String theCurrentPort){
		theStructuralName = theCurrentStepUniqueName;
		if (this.theStepName == null && thePortName == null){
			this.theStepName = currentStep;
			this.thePortName = theCurrentPort;
		}
		else if (this.theStepName == null && thePortName != null){
			this.theStepName = currentStep;
		}
		else if (theStepName.equals(currentStep) && thePortName == null) {
			this.thePortName = theCurrentPort;
		}
	}
	
	public void dump(PrintWriter pw, NodeModel model) {
		pw.println(thePortName + "@" + theStepName);
	}
	
	public String asString(){
		return thePortName + "@" + theStepName;
	}

	public void setContextItem(PipeBinding item) {
		// Do nothing
	}
}
