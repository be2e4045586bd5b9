/*
 * Declares a check on one message that may throw MoPLRuntimeException, together with the box name
 * and step type it applies to.
 */
package com.dalrovio.mopl.assertion;

import com.dalrovio.mopl.data.MoPLMessage;
import com.dalrovio.mopl.info.MoPLLocator;
import com.dalrovio.mopl.quasar.MoPLRuntimeException;

import javax.xml.namespace.QName;

public interface MessageBoxAssertion 
{
    void doAssert(MoPLMessage msg, String printName, MoPLLocator locator) throws MoPLRuntimeException;
    String getBoxName();
    QName getStepType();
    
}
