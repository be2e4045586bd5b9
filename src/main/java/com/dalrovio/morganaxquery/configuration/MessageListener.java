/*
 * Callback that receives message text, one string per call.
 */
package com.dalrovio.morganaxquery.configuration;

public interface MessageListener {

	void writeMessage(String string);
}
