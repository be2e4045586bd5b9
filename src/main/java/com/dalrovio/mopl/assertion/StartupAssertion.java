/*
 * Declares a single no-argument check that may throw MoPLRuntimeException.
 */
package com.dalrovio.mopl.assertion;

import com.dalrovio.mopl.quasar.MoPLRuntimeException;

public interface StartupAssertion 
{
    void doAssert() throws MoPLRuntimeException;
}
