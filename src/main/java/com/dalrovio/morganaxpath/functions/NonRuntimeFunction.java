/*
 * Declares an empty marker interface with no methods of its own.
 */
package com.dalrovio.morganaxpath.functions;

public interface NonRuntimeFunction {

}
