/*
 * Represents a Java throw as an exit operation with a single source, the exception value. printTo
 * shows it as "throw" followed by the value, and emit passes the value's location to the Java
 * emitter's throwAndExit. setProperties marks the enclosing method as throwing exceptions, and
 * verify performs no check.
 */
package cysaren.javaops;

import java.io.PrintWriter;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.CompilerObject;
import cysaren.compiler.Emitter;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.compiler.java.MethodProperties;
import cysaren.ssakit.ExitOp;
import cysaren.ssakit.Value;
import cysaren.ssakit.VerificationException;

public class Throw extends ExitOp implements PropertySetter {
    protected Value exception;

    public Throw(Value exception){
        this.exception = exception;
    }

    /**
     * The weight is zero whatever predecessor weight is passed in.
     */
    protected int getBaseWeight(int predWeight)
    {
        return 0;
    }

    public int getSourceCount()
    {
        return 1;
    }

    public Value getSource(int i)
    {
        // Index 0 is the only valid source index; any other index fails the assertion.
        CompilerObject.assert_(i == 0);
        return exception;
    }

    protected void setSource(int i, Value source)
    {
        CompilerObject.assert_(i == 0);
        this.exception = source;
    }

    public void verify() throws VerificationException
    {
    }

    public void emit(Emitter e) throws CodeGenerationException
    {
        ((JavaOpEmitter) e).throwAndExit(exception.getLocation());
    }

    public void printTo(PrintWriter out)
    {
        out.print("throw " + exception);
    }

    public void setProperties(MethodProperties properties)
    {
        properties.throwsExceptions = true;
    }
}
