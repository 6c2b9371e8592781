/*
 * An op that turns a handle variable into a pointer variable. insert rewrites one operand of an op
 * so that it reads the pointer, and it shares the pointer through a table keyed by handle. These
 * ops are added after verification and never have their type computed.
 */
package cysaren.javaops;

import java.io.PrintWriter;
import java.util.Hashtable;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Emitter;
import cysaren.compiler.InternalCompilerError;
import cysaren.compiler.PotentialType;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.ssakit.Op;
import cysaren.ssakit.SSAVariable;
import cysaren.ssakit.SimpleSSAVariable;
import cysaren.ssakit.UnaryOp;
import cysaren.ssakit.Value;
import cysaren.ssakit.Variable;
import cysaren.ssakit.VerificationException;

public class DereferenceHandle extends UnaryOp {
    public DereferenceHandle (Variable dest, Value object) {
	super(dest, object);
    }

    /**
     * The operand at index must be an SSAVariable. When retain is true, the op must implement
     * UsesHandles; it records the handle and becomes one of its readers, so the handle stays live
     * next to the pointer.
     */
    public static void insert (Hashtable handleTable, Op op, int index, boolean retain) {
	SSAVariable handle = (SSAVariable) op.getSource(index);
	SSAVariable pointer = findPointer(handle, handleTable, op);
	op.replaceSource(index, pointer);
	if (retain) {
	    ((UsesHandles) op).setHandle(handle);
	    handle.addReader(op);
	}
	// This drops one external reference on the pointer after each rewrite, whether the pointer was
	// just created or reused.
	pointer.removeExternalReference();
    }

    /**
     * The first request for a handle creates a pointer named after it with the handle's type,
     * records it, and inserts the dereference just before op. Later requests reuse that pointer
     * and add an external reference.
     */
    public static SSAVariable findPointer (SSAVariable handle,
					   Hashtable handleTable, Op op) {
	Object entry = handleTable.get(handle);
	if (entry == null) {
	    SSAVariable pointer = new SimpleSSAVariable(handle.getName() + "_pointer",
							handle.getType());
	    handleTable.put(handle, pointer);
	    op.insertBefore(new DereferenceHandle(pointer, handle));
	    return pointer;
	} else {
	    SSAVariable pointer = (SSAVariable) entry;
	    pointer.addExternalReference();
	    return pointer;
	}
    }

    public boolean isSideEffectFree ()	{ return true; }
    public boolean isPure ()		{ return true; }
    
    public void emit (Emitter emitter)
	throws CodeGenerationException {
	((JavaOpEmitter) emitter).dereferenceHandle(dest.getLocation(),
						    source.getLocation());
    }

    /**
     * Handles are inserted only after verification, so reaching this method means the ops were
     * processed in the wrong order.
     */
    public void verify ()
	throws VerificationException {
	throw new InternalCompilerError("dereferenceHandle " +
					"operation found during " +
					"verification");
    }
    
    /**
     * The pointer already takes its type from the handle when findPointer creates it.
     */
    protected PotentialType computeType () {
	throw new InternalCompilerError("type computation not " +
					"supported for handles");
    }

    public void printExpression (PrintWriter stream) {
	stream.print("unhand(" + source + ")");
    }
}
