package com.dalrovio.morganaxproc3.functions;

import com.dalrovio.morganaxpath.functions.FunctionResolver;

/**
 * A function resolver with scope handling.
 *
 */
public abstract class XProcFunctionLibraryManager implements FunctionResolver {
	
	/**
	 * Marks where a scope starts and ends. Resolvers that keep no per-scope state may do nothing
	 * here.
	 */
	public abstract void newScope();
	public abstract void endScope();
	
}
