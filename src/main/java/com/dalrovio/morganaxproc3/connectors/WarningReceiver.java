/*
 * Callback that receives one warning at a time as plain text.
 */
package com.dalrovio.morganaxproc3.connectors;

public interface WarningReceiver {

	public void receiveWarning(final String theWarning);
	
}
