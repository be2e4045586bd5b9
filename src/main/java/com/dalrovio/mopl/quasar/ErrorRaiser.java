/*
 * Implemented by actors that report a MoPLRuntimeException to their parent.
 */
package com.dalrovio.mopl.quasar;

import co.paralleluniverse.fibers.SuspendExecution;

public interface ErrorRaiser {
	public void raiseError( MoPLRuntimeException ex ) throws SuspendExecution;
}
