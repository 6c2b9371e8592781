/*
 * A call statement naming a procedure and its argument values, printed and emitted as name(args).
 * The array passed to the constructor is kept, not copied, and setSource writes into it, so
 * changes show to anyone else holding that array.
 */
package cysaren.compiler.fake;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Emitter;
import cysaren.compiler.Location;
import cysaren.ssakit.StatementOp;
import cysaren.ssakit.Value;

class ProcedureCall
   extends StatementOp
{
    String name;
    Value[] sources;

    public ProcedureCall(String name, Value[] sources)
    {
	this.name = name;
	this.sources = sources;
    }

    public String getName() {
		return name;
    }
    
    /**
     * Both flags are fixed at false and final, so no subclass can change them.
     */
    public final boolean isSideEffectFree() {
    	return false;
    }
    
    public final boolean isPure() {
    	return false;
    }

    public int getSourceCount() {
		return sources.length;
    }
    
    public Value getSource(int n) {
		return sources[n];
    }

    protected void setSource (int n, Value value) {
    	sources[n] = value;
    }
    
    /**
     * Each argument prints itself, e.g. print(I, J, K, L).
     */
    public void printTo(java.io.PrintWriter stream) {
		stream.print(name);
		stream.print("(");
		for (int i = 0; i < sources.length; i++)
		{
		    if (i > 0) stream.print(", ");
		    sources[i].printTo(stream);
		}
		stream.print(")");
    }
    
    public void emit(Emitter emitter)
    	throws CodeGenerationException 
    {
		// Collects each argument's assigned location in order and passes them to the emitter,
		// which prints name(loc, ...).
		Location[] args = new Location[sources.length];
		for (int i = 0; i < sources.length; i++)
		    args[i] = sources[i].getLocation();
		((FakeEmitter) emitter).call(name, args);
    }
    
    public void verify() {}
}
