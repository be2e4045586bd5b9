/*
 * Stateless binding that stands for no input; it prints <EMPTY> and ignores any context item. It
 * is used only through the shared singleton.
 */
package com.dalrovio.morganaxproc3.binding;

import com.dalrovio.morganaxpath.nodes.NodeModel;

import java.io.PrintWriter;

public class EmptyBinding implements Binding {
	
	public static final EmptyBinding TheEmptyBinding = new EmptyBinding(); 

	private EmptyBinding() {
		
	}
	
	@Override
	public void dump(final PrintWriter pw, NodeModel theNodeModel) {
		
		pw.println("<EMPTY>");
		
	}

	@Override
	public void setContextItem(final PipeBinding contextbinding) {
	}

}
