/*
 * Message box returned by linear step runs that can instead carry one runtime error; checkOutbox
 * checks a step's outputs against its output assertions and records the first failure.
 */
package com.dalrovio.mopl.linear;

import com.dalrovio.mopl.assertion.MessageBoxAssertion;
import com.dalrovio.mopl.data.MessageBox;
import com.dalrovio.mopl.quasar.MoPLRuntimeException;
import com.dalrovio.mopl.steps.MoPLSimpleStep;

public class ResultBox extends MessageBox {
	
	private MoPLRuntimeException theError = null;

	/**
	 * Clearing the inherited messages means a box holding an error never also carries partial
	 * output.
	 */
	public void setError(MoPLRuntimeException theError) {
		this.theError = theError;
		super.clear();
	}
	
	public boolean hasError() {
		return theError != null;
	}
	
	public MoPLRuntimeException getError() {
		return theError;
	}
	
	boolean checkOutbox(MoPLSimpleStep step) {
		if (theError != null) {
			return false;
		}
		// Returns false at the first failing assertion without checking the rest.
		for (MessageBoxAssertion an : step.getOutputAssertions()) {
			try {
				an.doAssert(
						this.getMessages(an.getBoxName()), 
						step.getStepName(), step.getStaticContext().getLocator());
			} catch (MoPLRuntimeException e) {
				setError(e);
				return false;
			}
		}
		return true;
	}

}
