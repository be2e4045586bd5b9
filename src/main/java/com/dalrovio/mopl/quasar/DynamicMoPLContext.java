/*
 * Holds an iteration position and size, both 1 by default. newInstance builds a fresh context
 * through copy and sets position i out of iterations.
 */
package com.dalrovio.mopl.quasar;

public class DynamicMoPLContext{
	private int iterationPosition = 1;
	private int iterationSize = 1;

	protected DynamicMoPLContext copy(){
		return new DynamicMoPLContext();
	}

	public DynamicMoPLContext newInstance(int i, int iterations){
		DynamicMoPLContext copy = copy();
		copy.iterationPosition = i;
		copy.iterationSize = iterations;
		return copy;
	}

	public final int getIterationPosition() {
		return iterationPosition;
	}

	public final int getIterationSize() {
		return iterationSize;
	}
}
