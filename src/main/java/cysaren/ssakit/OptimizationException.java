/*
 * Signals a failed optimization as a CompilationException, optionally carrying a message.
 */
package cysaren.ssakit;

import cysaren.compiler.CompilationException;

public class OptimizationException extends CompilationException {
	public OptimizationException() {
		super();
	}
	public OptimizationException (String msg) {
		super(msg);
	}
}
