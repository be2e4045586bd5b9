/*
 * The contract for code that a library step runs: perform gets the message supplier and may
 * suspend or throw.
 */
package com.dalrovio.mopl.steps;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.quasar.MessageSupplier;
import com.dalrovio.mopl.quasar.MoPLRuntimeException;

public interface MoPLLibraryInterface {
  public void perform(MessageSupplier context) throws SuspendExecution, MoPLRuntimeException;
}
