package com.dalrovio.morganaxproc3.steplibraries;

import com.dalrovio.morganaxproc3.compiler.StepSignature;

import javax.xml.namespace.QName;

/**
 * Models the combination of interface and implementation of atomic step. 
 *
 */
public abstract class AtomicXProcStep {
	
	/**
	 * Option names without a namespace, for the match and parameters options.
	 */
	public final static QName
		Option_Match = new QName("match"),
		Option_Parameters = new QName("parameters");
	
	/**
	 * A step pairs its signature with the implementation that is run for it.
	 */
	public abstract	StepSignature getSignature();
	public abstract AtomicXProcStepImplementation getImplementation();
}
