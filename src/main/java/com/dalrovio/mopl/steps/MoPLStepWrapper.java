/*
 * Adds a map of incoming sources to a simple step, for steps that wrap inner steps as one unit.
 * The add methods return the receiver, so a step can be set up as a chain of calls. Subclasses
 * supply `checkWrapper` to check that their inner steps get enough messages, and `createActor` to
 * run.
 */
package com.dalrovio.mopl.steps;

import com.dalrovio.mopl.addresses.Address;
import com.dalrovio.mopl.addresses.AddressList;
import com.dalrovio.mopl.addresses.AddressMap;
import com.dalrovio.mopl.quasar.MessageSupplier;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.URI;

public abstract class MoPLStepWrapper extends MoPLSimpleStep {

    /**
     * The incoming message map
     */
    private AddressMap theIncomingMap = new AddressMap();

    /**
     * The constructor is package-private, so every subclass must live in this package.
     */
    MoPLStepWrapper(String aStepName, int aNumberOfExpectedMessages, StaticMoPLContext stepContext, Iterable<StartupHook> startupHooks) {
        super(aStepName, aNumberOfExpectedMessages, stepContext, startupHooks);
    }

    /**
     * Merges all entries of the given map into the incoming map, keyed by box name.
     */
    public MoPLStepWrapper addIncomings(AddressMap aMap) {
        theIncomingMap.addAll(aMap);
        return this;
    }

    public MoPLStepWrapper addIncoming(String aBoxName, Address aSource) {
        theIncomingMap.add(aBoxName, aSource);
        return this;
    }

    /**
     * These overrides only narrow the return type, so a chain of calls keeps the wrapper type; the
     * outbox registration is still done by the superclass.
     */
    @Override
    public MoPLStepWrapper addOutgoing(String aBoxName, String aDestinationStepName) {
        super.addOutgoing(aBoxName, aDestinationStepName);
        return this;
    }

    @Override
    public MoPLStepWrapper addTarget(String aBoxName, Address aTarget) {
        super.addTarget(aBoxName, aTarget);
        return this;
    }

    public AddressList getIncomings(String aBoxName) {
        return theIncomingMap.get(aBoxName);
    }

    public Iterable<String> getIncomingBoxNames() {
        return theIncomingMap.getBoxNames();
    }

    public void dumpIncomings(PrintWriter aWriter, String aPrefix) {
        theIncomingMap.dumpMap(aWriter, aPrefix + "* incoming");
    }

    @Override
    public void run(MessageSupplier mp) {
    }

    /**
     * Writes any problems found to the writer and returns the verdict; in `MoPLTryStep`, true
     * means at least one problem was reported.
     */
    public abstract boolean checkWrapper(URI aBaseURI, Writer aWriter) throws IOException;

}
