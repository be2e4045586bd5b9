package com.dalrovio.mopl.steps;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.addresses.Address;
import com.dalrovio.mopl.addresses.AddressList;
import com.dalrovio.mopl.addresses.AddressMap;
import com.dalrovio.mopl.assertion.MessageBoxAssertion;
import com.dalrovio.mopl.data.MessageBox;
import com.dalrovio.mopl.data.MessageChunk;
import com.dalrovio.mopl.data.MoPLMessage;
import com.dalrovio.mopl.data.SignedMoPLMessage;
import com.dalrovio.mopl.messages.ExceptionMessage;
import com.dalrovio.mopl.quasar.AbstractActor;
import com.dalrovio.mopl.quasar.DynamicMoPLContext;
import com.dalrovio.mopl.quasar.MessageSupplier;

import java.io.PrintWriter;
import java.util.LinkedList;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * A simple step in a pipeline.  Sub-pipelines are essentially represented as a
 * single simple step, but there may be subclasses for such steps.
 */
public abstract class MoPLSimpleStep {

    /**
     * The name of the step.
     */
    private final String theStepName;
    /**
     * The number of messages expected by the step.
     */
    private final int theNumberOfExpectedMessages;
    /**
     * The map of outgoing messages and targets
     */
    private final AddressMap theTargetMap = new AddressMap();
    /**
     * The map of outgoing messages and steps
     */
    private final AddressMap theOutgoingMap = new AddressMap();
    /**
     * The map of incoming messages and other sources
     */
    private final AddressMap theRecipeMap = new AddressMap();
    /**
     * Static context for this step.
     */
    private final StaticMoPLContext theStepContext;
    /**
     * The list of outbox names used by the step.
     */
    private final List<String> theKnownOutboxes = new LinkedList<>();
    /**
     * The assertions to be made about output messages
     */
    private final List<MessageBoxAssertion> theOutputAssertions = new LinkedList<>();
    
    /**
     * Static messages by box name. addStaticMessage wraps each one as a SignedMoPLMessage from
     * Address.Anonymous.
     */
    private final MessageBox theStaticMessages = new MessageBox();
    /**
     * Holds the first ExceptionMessage chunk seen across all addStaticMessage calls. Once set, it
     * is never overwritten here.
     */
    ExceptionMessage staticErrorRaised = null;
    
    /**
     * Kept as given, not copied; getStartupHooks returns this same instance.
     */
    private final Iterable<StartupHook> theStartupHooks;

    /**
     * Make a step by name and number of messages.
     *
     * @param aName The name of the step.
     * @param aNumberOfExpectedMessages The number of messages expected by the
     * step.
     */
    public MoPLSimpleStep(String aName, int aNumberOfExpectedMessages, StaticMoPLContext stepContext, Iterable<StartupHook> startupHooks) {
        theStepName = aName;
        theNumberOfExpectedMessages = aNumberOfExpectedMessages;
        theStepContext = stepContext;
        theStartupHooks = startupHooks;
    }

    public Iterable<StartupHook> getStartupHooks() {
        return theStartupHooks;
    }

    public String getStepName() {
        return theStepName;
    }

    public StaticMoPLContext getStaticContext() {
        return theStepContext;
    }

    public int getExpectedMessages() {
        return theNumberOfExpectedMessages;
    }

    public boolean hasStaticMessages(String aBoxName) {
        return theStaticMessages.hasMessages(aBoxName);
    }

    public MoPLMessage getStaticMessage(String aBoxName) {
        return theStaticMessages.getMessages(aBoxName);
    }

    /**
     * The message is stored even when it carries an exception chunk. Only the first such chunk,
     * across every call, is remembered in staticErrorRaised.
     */
    public MoPLSimpleStep addStaticMessage(QName aName, MoPLMessage aMessage) {
        // Remember the first exception chunk found in a static message
        if (staticErrorRaised == null) {
            for (MessageChunk chunk : aMessage) {
                if (chunk instanceof ExceptionMessage) {
                    staticErrorRaised = (ExceptionMessage)chunk;
                    break;
                }
            }
        }
        // The QName is turned into a box name through Address.makeToEQName, so static messages are
        // looked up by that string form.
        theStaticMessages.add(Address.makeToEQName(aName), new SignedMoPLMessage(Address.Anonymous, aMessage));
        return this;
    }

    /**
     * Add a target
     *
     * @param aBoxName The outbox name.
     * @param aTarget The destination
     * @return itself.
     */
    public MoPLSimpleStep addTarget(String aBoxName, Address aTarget) {
        // The outbox is registered before the target is added, so the known list keeps first-use
        // order.
        registerOutbox(aBoxName);
        theTargetMap.add(aBoxName, aTarget);
        return this;
    }

    /**
     * Every box name in the map is registered, then the whole map is merged.
     */
    public MoPLSimpleStep addTarget(AddressMap aMap) {
        Iterable<String> someBoxNames = aMap.getBoxNames();
        for (String aName : someBoxNames) {
            registerOutbox(aName);
        }
        theTargetMap.addAll(aMap);
        return this;
    }

    /**
     * Add an outgoing to the map.
     *
     * @param aBoxName The name of the outbox.
     * @param aDestinationStepName The destination step
     * @return itself.
     */
    public MoPLSimpleStep addOutgoing(String aBoxName, String aDestinationStepName) {
        registerOutbox(aBoxName);
        // Unlike addTarget, the destination is built here as an Address under "!parent" with the
        // given step name.
        theOutgoingMap.add(aBoxName, new Address("!parent", aDestinationStepName));
        return this;
    }

    public MoPLSimpleStep addOutgoing(AddressMap aMap) {
        Iterable<String> someBoxNames = aMap.getBoxNames();
        for (String aName : someBoxNames) {
            registerOutbox(aName);
        }
        theOutgoingMap.addAll(aMap);
        return this;
    }

    /**
     * Add an recipe to the map.
     *
     * @param aBoxName The name of the inbox.
     * @param aRecipe The recipe or list of origin steps
     * @return itself.
     */
    public MoPLSimpleStep addRecipe(String aBoxName, AddressList aRecipe) {
        // Recipe box names are not registered as known outboxes.
        theRecipeMap.add(aBoxName, aRecipe);
        return this;
    }

    public void dumpTargets(PrintWriter aWriter, String aPrefix) {
        theTargetMap.dumpMap(aWriter, aPrefix + "* target");
    }

    public void dumpOutgoings(PrintWriter aWriter, String aPrefix) {
        theOutgoingMap.dumpMap(aWriter, aPrefix + "* outgoing");
    }

    public void dumpRecipes(PrintWriter aWriter, String aPrefix) {
        theRecipeMap.dumpMap(aWriter, aPrefix + "* recipe");
    }

    /**
     * Retrieve the destinations for a given outbox
     *
     * @param aBoxName The name of the outbox
     * @return The address
     */
    public AddressList getTargets(String aBoxName) {
        return theTargetMap.get(aBoxName);
    }

    /**
     * Retrieve the outgoing destination
     *
     * @param aBoxName The name of the outgoing
     * @return The address
     */
    public AddressList getOutgoings(String aBoxName) {
        return theOutgoingMap.get(aBoxName);
    }

    /**
     * Retrieve origin steps for an incoming
     *
     * @param aBoxName The name of the incoming
     * @return The address list of steps
     */
    public AddressList getRecipe(String aBoxName) {
        return theRecipeMap.get(aBoxName);
    }

    /**
     * Method to add an outbox name to the list of known ones.
     *
     * @param aBoxName The name of the outbox or incoming.
     */
    public void addKnownOutbox(String aBoxName) {
        // Registers a name without adding any target. A name already known is ignored.
        registerOutbox(aBoxName);
    }

    /**
     * Get the names of the actual targets.
     *
     * @return An iterable.
     */
    public Iterable<String> getTargetOutboxNames() {
        return theTargetMap.getBoxNames();
    }

    /**
     * Get the names of the known registered outboxes and incomings.
     *
     * @return An iterable.
     */
    public Iterable<String> getKnownOutboxes() {
        // Returns the internal list, not a copy.
        return theKnownOutboxes;
    }

    public Iterable<MessageBoxAssertion> getOutputAssertions() {
        return theOutputAssertions;
    }

    public void addOutputAssertion(MessageBoxAssertion anAssertion) {
        theOutputAssertions.add(anAssertion);
    }

    public void addOutputAssertions(List<MessageBoxAssertion> aList) {
        theOutputAssertions.addAll(aList);
    }

    /**
     * Addresses are changed in place through fixStepName. Nothing is removed from or re-added to
     * the recipe map.
     */
    public void fixRecipes(String anOldStepName, String aNewStepName) {
        Iterable<String> aBoxNames = theRecipeMap.getBoxNames();
        for (String aBoxName: aBoxNames) {
            AddressList aList = theRecipeMap.get(aBoxName, anOldStepName);
            if (aList != null) {
                Iterable<Address> anAddressList = aList.filter(anOldStepName);
                for (Address anAddress: anAddressList) {
                    anAddress.fixStepName(aNewStepName);
                }
            }
        }
    }
    
    /**
     * Each call builds a new actor for the given dynamic context.
     */
    public abstract AbstractActor createActor(DynamicMoPLContext ctx);
    
    /**
     * Declares SuspendExecution, so this is a Quasar suspendable method and must run on an
     * instrumented fiber.
     */
    public abstract void run(MessageSupplier plumber) throws SuspendExecution;
    
    /**
     * Method to register an outbox and insert it into the known outbox list.
     *
     * @param aBoxName The name of the outbox.
     */
    private void registerOutbox(String aBoxName) {
        // A linear scan keeps the list free of duplicates and in first-registration order, at O(n)
        // per call.
        for (String aKnownBox : theKnownOutboxes) {
            if (aKnownBox.equals(aBoxName)) {
                return;
            }
        }
        theKnownOutboxes.add(aBoxName);
    }
}
