package com.dalrovio.mopl.linear;

import com.dalrovio.mopl.data.MessageBox;
import com.dalrovio.mopl.quasar.DynamicMoPLContext;

/**
 * Implement this interface to implement a class that can execute 
 * a @MoPLSimpleStep synchronously (linear).
 */
public interface StepRunner {
	
	/**
	 * In this method, the step will be executed with the
	 * given inbox @param, returning the outbox contents in
	 * the @ResultBox.
	 */
	public ResultBox run(MessageBox inbox, DynamicMoPLContext context);

}
