/*
 * Checked base for runtime errors; subclasses supply an error text, a code string and a chunk
 * form.
 */
package com.dalrovio.mopl.quasar;

import com.dalrovio.mopl.data.MessageChunk;

public abstract class MoPLRuntimeException extends Exception {

	private static final long serialVersionUID = 1L;

	public abstract String getErrorString();

	public abstract String getErrorCodeAsString();

	public abstract MessageChunk toData();
}
