/*
 * Contract shared by every binding kind: print itself, and accept a pipe binding that supplies its
 * context item.
 */
package com.dalrovio.morganaxproc3.binding;

import com.dalrovio.morganaxpath.nodes.NodeModel;

import java.io.PrintWriter;

public interface Binding {

	public void dump(PrintWriter pw, NodeModel theNodeModel);

	public void setContextItem(PipeBinding contextbinding);

}
