package com.dalrovio.morganaxproc3.compiler;

import com.dalrovio.morganaxpath.type.SequenceType;

/**
 * Dynamic option declarations or variable declarations
 * have in common, that they have a declared type,
 * that they can be linked to consumer steps and port
 * names, and that they belong to a subpipeline owner.
 */
public interface VarOrOptionDeclaration {

    /**
     * Get the declared type for that variable or option.
     * @return Its declared type.
     */
    public SequenceType getType();

    /**
     * Check, if the option is declared as static.
     * @return The flag.
     */
    public boolean isDeclaredAsStatic();

    /**
     * Register a consumer of that option's value.
     * @param consumer The consuming step.
     * @param port The port name to read from.
     */
    public void registerConsumer(SubpipelineOwner consumer, String port);

    /**
     * Get the parent of the declaration.
     * @return The scope, where it is declared.
     */
    public SubpipelineOwner getParent();
}
