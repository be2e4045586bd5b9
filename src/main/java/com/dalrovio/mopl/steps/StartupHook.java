package com.dalrovio.mopl.steps;

import com.dalrovio.mopl.data.MessageBox;
import com.dalrovio.mopl.quasar.ErrorRaiser;
import com.dalrovio.mopl.quasar.MoPLRuntimeException;

/**
 * This interface defines an object that allows a step to determine how long
 * MoPL should wait for activity to begin on an incoming step.
 * 
 * It's also possible to produce an error using a startup hook.
 */
public interface StartupHook {
    /**
     * Gets the step's static message box and an ErrorRaiser, so a hook can signal an error while
     * starting up.
     */
    void startUp(MessageBox staticMessageBox, MoPLSimpleStep thisStep, ErrorRaiser raiser);
    Long getTO();
    MoPLRuntimeException getError();
}
