/*
 * Models a try construct: a main group step, optional catch groups chosen by error code, and an
 * optional finally group, all wrapped as one step. Builder methods fill these slots and return the
 * step for chaining. `getCatchGroup` picks a handler by code. `checkWrapper` counts the messages
 * that reach each inner group from the incoming sources and reports shortfalls. `createActor`
 * hands the whole step to a `TryActor` for execution.
 */
package com.dalrovio.mopl.steps;

import com.dalrovio.mopl.addresses.Address;
import com.dalrovio.mopl.addresses.AddressList;
import com.dalrovio.mopl.addresses.AddressMap;
import com.dalrovio.mopl.quasar.AbstractActor;
import com.dalrovio.mopl.quasar.DynamicMoPLContext;
import com.dalrovio.mopl.quasar.TryActor;

import java.io.IOException;
import java.io.Writer;
import java.net.URI;
import java.util.LinkedList;
import java.util.List;

public class MoPLTryStep extends MoPLStepWrapper {

    public static final String ErrorPortName = "error";
        
    /**
     * All three slots start as null; the catch list and finally group stay null unless the
     * matching add method is called, and the has methods test exactly this.
     */
    private MoPLGroupStep              theGroupStep = null;
    private List<Catcher>              theCatchSteps = null;
    private MoPLGroupStep              theFinallyStep = null;

    public MoPLTryStep(String aStepName, int aNumberOfExpectedMessages, StaticMoPLContext stepCtx, Iterable<StartupHook> startupHooks) {
        super(aStepName, aNumberOfExpectedMessages, stepCtx, startupHooks);
    }

    @Override
    public MoPLTryStep addIncomings(AddressMap aMap) {
        super.addIncomings(aMap);
        return this;
    }

    @Override
    public MoPLTryStep addIncoming(String aBoxName, Address aSource) {
        super.addIncoming(aBoxName, aSource);
        return this;
    }

    @Override
    public MoPLTryStep addOutgoing(String aBoxName, String aDestinationStepName) {
        super.addOutgoing(aBoxName, aDestinationStepName);
        return this;
    }

    @Override
    public MoPLTryStep addTarget(String aBoxName, Address aTarget) {
        super.addTarget(aBoxName, aTarget);
        return this;
    }

    /**
     * The argument must really be a `MoPLGroupStep`, or the cast throws `ClassCastException`;
     * calling again replaces the earlier group.
     */
    public MoPLTryStep addGroup(MoPLCompoundStep aGroupStep) {
        theGroupStep = (MoPLGroupStep)aGroupStep;
        return this;
    }
    
    /**
     * Catchers are kept in insertion order, and that order decides which one wins in
     * `getCatchGroup`; a null code list makes the catcher match any code.
     */
    public MoPLTryStep addCatchGroup(List<String> aCodeList, MoPLCompoundStep aGroupStep) {
        if (theCatchSteps == null)
            theCatchSteps = new LinkedList<>();
        theCatchSteps.add(new Catcher(aCodeList, aGroupStep));
        return this;
    }
    
    public MoPLTryStep addFinally(MoPLGroupStep aGroupStep) {
        theFinallyStep = aGroupStep;
        return this;
    }
    
    /**
     * Returns null, not an empty iterable, when no catch group was added, so callers should test
     * `hasCatchGroup` first.
     */
    public Iterable<Catcher> getCatchGroups() {
        return theCatchSteps;
    }
    
    public boolean hasCatchGroup() {
        return theCatchSteps != null;
    }
    
    public boolean hasFinallyGroup() {
        return theFinallyStep != null;
    }

    
    
    /**
     * Returns the group of the first catcher whose codes contain the code. With catchers
     * `[["a","b"], null]`, the code "b" selects the first and "c" selects the second. With no
     * catch groups, or no match, the result is null.
     */
    public MoPLCompoundStep getCatchGroup(String aCode) {
        if (theCatchSteps == null)
            return null;
        
        for (Catcher aCatcher: theCatchSteps) {
            if (aCatcher.matches(aCode))
                return aCatcher.getGroup();
        }
        
        return null;
    }
    
    public MoPLGroupStep getFinally() {
        return theFinallyStep;
    }
    
    /**
     * Returns true if any inner group is short of messages or its own sub-pipeline check fails;
     * every problem is written to the writer, not just the first.
     */
    @Override
    public boolean checkWrapper(URI aBaseURI, Writer aWriter) throws IOException {
        CheckMap aCheckMap = new CheckMap();
        boolean hasFailed = false;
        
        // Retrieve all the border incoming steps to establish the proper stats
        for (String aBoxName : getIncomingBoxNames()) {
            AddressList anAddressList = getIncomings(aBoxName);
            for (Address anAddress : anAddressList) {
                // Each source address of every incoming box is entered against this step's name,
                // and the delivered counts below are read from this map.
                aCheckMap.enter(anAddress.getStepName(), getStepName());
            }
        }
        
        // Report on the state of the groupStep itself
        int aNumber = aCheckMap.getDeliveredMessages(theGroupStep.getStepName());
        // A group expecting 2 messages with only 1 delivered produces the message "2 expected, but
        // '1' delivered" and marks the check failed; delivering more than expected is not
        // reported.
        if (theGroupStep.getExpectedMessages() > aNumber) {
            hasFailed = true;
            aWriter.write("Problem found checking '" + aBaseURI.toString()
                    + "' subpipeline '" + getStepName()
                    + "' with step '" + theGroupStep.getStepName()
                    + "'.  " + theGroupStep.getExpectedMessages()
                    + " expected, but '" + aNumber + "' delivered.\n");
        }
        
        // The non-short-circuit `|` makes the sub-pipeline check run even after a failure is
        // already known, so its problems are still written.
        hasFailed = hasFailed | theGroupStep.checkSubPipeline(aBaseURI, aWriter);
        
        // There may also be catchgroups we need to deal with
        if (theCatchSteps != null) {
            // Each catch group gets the same count check and nested sub-pipeline check as the main
            // group.
            for (Catcher aCatcher: theCatchSteps) {
                MoPLCompoundStep aCatchStep = aCatcher.getGroup();
                aNumber = aCheckMap.getDeliveredMessages(aCatchStep.getStepName());
                if (aCatchStep.getExpectedMessages() > aNumber) {
                    hasFailed = true;
                    aWriter.write("Problem found checking '" + aBaseURI.toString()
                            + "' subpipeline '" + getStepName()
                            + "' with step '" + aCatchStep.getStepName()
                            + "'.  " + aCatchStep.getExpectedMessages()
                            + " expected, but '" + aNumber + "' delivered.\n");
                }
                
                hasFailed = hasFailed | aCatchStep.checkSubPipeline(aBaseURI, aWriter);
            }
        }
        
        // Likewise for finally clauses
        if (theFinallyStep != null) {
            // The finally group, when present, is checked the same way.
            aNumber = aCheckMap.getDeliveredMessages(theFinallyStep.getStepName());
            if (theFinallyStep.getExpectedMessages() > aNumber) {
                hasFailed = true;
                aWriter.write("Problem found checking '" + aBaseURI.toString()
                        + "' subpipeline '" + getStepName()
                        + "' with step '" + theFinallyStep.getStepName()
                        + "'.  " + theFinallyStep.getExpectedMessages()
                        + " expected, but '" + aNumber + "' delivered.\n");
            }

            hasFailed = hasFailed | theFinallyStep.checkSubPipeline(aBaseURI, aWriter);
        }
        
        return hasFailed;
    }
    
    public MoPLGroupStep getGroupStep() { return theGroupStep; }

    /**
     * An inner class with a private constructor, so catchers are only created through
     * `addCatchGroup`.
     */
    public class Catcher {
        private final List<String> codes;
        private MoPLCompoundStep theGroup;
        
        private Catcher(List<String> aCodeList, MoPLCompoundStep aCompoundStep) {
            codes = aCodeList;
            theGroup = aCompoundStep;
        }
        
        // A catcher without codes matches every code
        boolean matches(String aCode) {
            if (codes == null) {
                return true;
            }
            // An empty, non-null code list matches no code at all, unlike a null list.
            for (String s : codes) {
                if (s.equals(aCode)) {
                    return true;
                }
            }

            return false;
        }
        
        public MoPLCompoundStep getGroup() {
            return theGroup;
        }
    }
    
    /**
     * Execution is delegated to a `TryActor` built from this step and the runtime context.
     */
    @Override
    public AbstractActor createActor(DynamicMoPLContext ctx) {
        return new TryActor(this, ctx);
    }

}
