package com.dalrovio.mopl.steps;

import com.dalrovio.mopl.info.ExecutionPath;
import com.dalrovio.mopl.info.MoPLLocator;

/**
 * The static MoPL Context block as accessible by a step.
 */
public class StaticMoPLContext {

    /**
     * The configurable MoPL locator
     */
    private final MoPLLocator theLocator;
    /**
     * The Execution Path for this step.
     */
    private final ExecutionPath theExecutionPath;

    /**
     * The path is stored as given, with no substitution.
     */
    public StaticMoPLContext(MoPLLocator aLocator, ExecutionPath aPath) {
        theLocator = aLocator;
        theExecutionPath = aPath;
    }

    /**
     * Uses ExecutionPath.NoPath instead of null, so a context built this way always has a path.
     */
    public StaticMoPLContext(MoPLLocator aLocator) {
        theLocator = aLocator;
        theExecutionPath = ExecutionPath.NoPath;
    }
    
    public MoPLLocator getLocator() {
        return theLocator;
    }

    public ExecutionPath getExecutionPath() {
        return theExecutionPath;
    }
}
