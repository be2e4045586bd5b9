package com.dalrovio.morganaxproc3.steplibraries;

import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxproc3.runtime.XProcRuntimeException;

import javax.xml.namespace.QName;

/**
 * It is impossible to create a perfect API for exception handling. When a developer
 * throws this exception, what should happen? My solution is to look inside. A developer
 * can start with JUST a message, and the implementation will go and catch the locator,
 * step, etc. If a developer wants top have a more elevated error code, it can provide it but there is a default.
 * Also, an error document is allowed.
 */
public class InstallableStepException extends Exception {
	
	private static final long serialVersionUID = 1L;
	
	private final QName theErrorCode;
	private final String theMessage;
	private final ModelNode theDocument;
	
	public InstallableStepException(final XProcRuntimeException.DynamicErrors theErrorCode, final String theMessage) {
		// The enum code is turned into a QName at construction.
		this (XProcRuntimeException.makeQName(theErrorCode), theMessage);
	}
	
	public InstallableStepException(final QName theErrorCode, final String theMessage) {
		this.theErrorCode = theErrorCode;
		this.theMessage = theMessage;
		theDocument = null;
	}

	/**
	 * The error code stays null, and WrappedStepImplementation then uses XD0030.
	 */
	public InstallableStepException(final String theMessage) {
		this((QName)null, theMessage);
	}
	
	public InstallableStepException(final XProcRuntimeException.DynamicErrors theErrorCode, final ModelNode theDocument) {
		this (XProcRuntimeException.makeQName(theErrorCode), theDocument);
	}
	
	/**
	 * The message stays null here. hasDocument tells the two forms apart.
	 */
	public InstallableStepException(final QName theErrorCode, final ModelNode theDocument) {
		this.theErrorCode = theErrorCode;
		theMessage = null;
		this.theDocument = theDocument;
	}
	
	/**
	 * Returns this field, not the superclass message, which is never set.
	 */
	public String getMessage() {
		return theMessage;
	}

	
	public QName getErrorCode() {
		return theErrorCode;
	}
	
	public boolean hasDocument() {
		return theDocument != null;
	}
	
	public ModelNode getDocument() {
		return theDocument;
	}

}
