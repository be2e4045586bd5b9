package com.dalrovio.morganaxproc3.intermediate;

import com.dalrovio.morganaxpath.nodes.NodeModel;

import java.io.PrintWriter;

/**
 * Interface for objects generated during compilation.
 *
 */
public interface Intermediate
	{

	/**
	 * Whether this intermediate represents an XProc step.
	 * @return `true` if this intermediate represents an XProc step, `false` otherwise.
	 */
	boolean isStep();

	/**
	 * Writes a debugging dump of this intermediate.
	 * 
	 * @param report destination of this debugging output.
	 * @param nodeModel the XML node model.
	 * @param level the indentation depth.
	 */
	public void dump(PrintWriter report, NodeModel nodeModel, int level);

	}
