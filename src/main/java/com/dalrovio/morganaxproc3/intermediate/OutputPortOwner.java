/*
 * Read access to a set of output port declarations: the implicit primary one, all names, and
 * lookup by name.
 */
package com.dalrovio.morganaxproc3.intermediate;

import com.dalrovio.morganaxproc3.compiler.PortDeclaration;

public interface OutputPortOwner
	{

	public PortDeclaration getImplicitPrimaryOutputPort();

	public Iterable<String> getOutputPortNames();

	public PortDeclaration getOutputPort(String name);

	}
