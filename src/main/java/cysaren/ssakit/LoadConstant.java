package cysaren.ssakit;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.CompilerObject;
import cysaren.compiler.Emitter;
import cysaren.compiler.Location;
import cysaren.compiler.TargetMachine;

/**
 * Base class for ops that logically load an immediate constant into a variable during
 * execution.  If the target offers an immediate location for the constant, the
 * destination is given that location and no load is emitted.
 */
public abstract class LoadConstant extends NullaryOp {
    protected LoadConstant(Variable dest) {
        super(dest);
    }
    
    public void maybeUseImmediate(TargetMachine target) {
        // Null means the target has no immediate form for this constant. The destination keeps its
        // location, and emit then issues a real load.
        Location immediate = getImmediateLocation(target);
        if (immediate != null) {
            CompilerObject.assert_(immediate.isImmediate());
            
            dest.setLocation(immediate);
        }
    }
    
    protected abstract Location getImmediateLocation(TargetMachine target);
    
    public final void emit(Emitter emitter) throws CodeGenerationException {
        // A destination with an immediate location needs no instruction; otherwise the subclass
        // loads the constant into that location.
        Location location = dest.getLocation();
        if (!location.isImmediate()) emitLoad(emitter, location);
    }
    
    public abstract void emitLoad(Emitter emitter, Location location) throws CodeGenerationException;
    
    public void verify() { }
}
