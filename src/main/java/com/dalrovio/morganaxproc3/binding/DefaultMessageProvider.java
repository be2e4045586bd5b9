/*
 * A provider that names a message box, and builds a default message for that box from a default
 * value, a MoPL context, a locator and a node model. Building the message may fail with a
 * DynamicXProcError.
 */
package com.dalrovio.morganaxproc3.binding;

import com.dalrovio.mopl.data.MessageBox;
import com.dalrovio.mopl.data.MoPLMessage;
import com.dalrovio.mopl.info.MoPLLocator;
import com.dalrovio.mopl.quasar.DynamicMoPLContext;
import com.dalrovio.morganaxpath.nodes.NodeModel;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcError;

public interface DefaultMessageProvider {

	public String getBoxName();

	public MoPLMessage createDefaultmessage(final MessageBox theMessageBox, final DynamicMoPLContext theMoPLContext, final String theDefaultValue, final MoPLLocator theMoPLLocator, NodeModel theModel) throws DynamicXProcError;

}
