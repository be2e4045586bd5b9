/*
 * Describes an execution path by its path text and an equality test; NoPath is a shared instance
 * equal only to itself.
 */
package com.dalrovio.mopl.info;

public interface ExecutionPath {

	final ExecutionPath NoPath = new ExecutionPath() {

		public String getPath() {
			return "no-path";
		}

		public boolean equals(ExecutionPath p) {
			return p == NoPath;
		}
	};

	public abstract String getPath();

	public abstract boolean equals(ExecutionPath executionPath);
}
