package cysaren.ssakit;

import cysaren.compiler.CompilationException;

/**
 * An exception that is encountered when SSAKit encounters
 * a problem when verifying an intermediate representation.
 *
 */

public class VerificationException extends CompilationException {

    public VerificationException(Op op) {
        // The message names the offending Op, placed after any supplied text.
        super("in " + op);
    }

    public VerificationException(Op op, String message) {
        super(message + " in " + op);
    }

    public VerificationException(String message) {
        super(message);
    }

}
