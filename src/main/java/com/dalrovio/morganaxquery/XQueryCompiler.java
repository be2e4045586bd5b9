package com.dalrovio.morganaxquery;

import com.dalrovio.morganaxpath.instructions.InstructionList;
import com.dalrovio.morganaxquery.configuration.XQueryConfiguration;

/**
 * Compiler for XQuery main and library modules. Compiling XQuery is not implemented yet.
 */
public class XQueryCompiler extends CompilerCommons {

	/**
	 * Create an XQueryCompiler object.
	 * @param config        The used configuration.
	 */
	protected XQueryCompiler(XQueryConfiguration config) {
		super(config);
	}

	@Override
	protected void compileValueExpression(final CompilerMode mode, InstructionList instructions) throws XPathException {
		throw new XPathException(XPathException.ExceptionCode.XQUERY_NOT_IMPLEMENTED, "Compiling XQuery is not implemented yet.");
	}
}
