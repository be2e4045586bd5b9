/*
 * Declares the compile-time view of a scope that holds nested steps, giving its subpipeline,
 * signature, names, source position and enclosing scope. It also covers step lookup and
 * registration, generated step and incoming names, and the count of expected messages. Retargets
 * are kept in the nested RetargetMap, which keys each entry on a port name and a pipe binding and
 * resolves it to the "result" port of a named step.
 */
package com.dalrovio.morganaxproc3.compiler;

import com.dalrovio.mopl.addresses.Address;
import com.dalrovio.morganaxproc3.binding.PipeBinding;
import com.dalrovio.morganaxproc3.intermediate.OutputPortOwner;
import com.dalrovio.morganaxproc3.intermediate.Step;
import com.dalrovio.morganaxproc3.runtime.StaticXProcContext;

import java.util.HashMap;

/**
 * An owner of a subpipeline, carrying the compile time
 * information of a scope with nested steps.
 */
public interface SubpipelineOwner extends OutputPortOwner {

    public Subpipeline getSubpipeline();

    public void addIncoming(String stepName, String port, String portName);

    public StepSignature getSignature();

    public String getDisplayName();

    public String getStructuralName();

    public XProcEventSourcePosition getPosition();

    public SubpipelineOwner getOuterScope();

    public Step getStep(String stepName);

    public String nextIncomingName();

    public RetargetMap getRetargetMap();

    public boolean addStep(Step step);

    public void checkStepNames(CompilationContext theContext);

    public String nextStepName();

    public StaticXProcContext getStaticContext();

    public void setExpectedMessages(int expectedMessages);

    public void registerVariableOrOptionConnection(String variableOrOptionName);

    public int getExpectedMessages();

    public void addRetarget(String fromPortName, PipeBinding binding, String portAddress);


    /**
     * Maps a port and binding to the name of a step whose "result"
     * port the binding is retargeted to.
     */
    public static class RetargetMap {

        private final HashMap<String, String> theMap = new HashMap<String, String>();

        /**
         * A second call with the same port and binding replaces the earlier target name.
         */
        public void addRetarget(String fromPort, PipeBinding binding, String toName) {
            theMap.put(makeKey(fromPort, binding), toName);
        }

        /**
         * Returns null when nothing was registered for this port and binding; otherwise, for
         * toName "x", it builds the address ("x", "result").
         */
        public Address getRetarget(String fromPort, PipeBinding binding) {
            String toName = theMap.get(makeKey(fromPort, binding));
            if (toName == null) {
                return null;
            }
            return new Address(toName, "result");
        }

        /**
         * The binding enters the key only through its hashCode, so port "source" gives a key like
         * "source | 12345", and bindings with equal hash codes on one port map to the same entry.
         */
        private String makeKey(String portName, PipeBinding binding) {
            return portName + " | " + binding.hashCode();
        }
    }}
