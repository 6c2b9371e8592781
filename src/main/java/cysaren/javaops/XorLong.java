/*
 * Bitwise exclusive-or of two long values, built on the long binary operation base. It names
 * itself "^" and emits by passing the destination location and both source locations to the Java
 * emitter's xorLong.
 */
package cysaren.javaops;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Emitter;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.ssakit.Value;
import cysaren.ssakit.Variable;

public class XorLong extends BinaryLongOp {
    public XorLong(Variable dest, Value source1, Value source2)
    {
        super(dest, source1, source2);
    }

    public String getName()
    {
        return "^";
    }

    public void emit(Emitter e) throws CodeGenerationException
    {
        ((JavaOpEmitter) e).xorLong(dest.getLocation(), 
                                    source1.getLocation(),
                                    source2.getLocation());
    }
}
