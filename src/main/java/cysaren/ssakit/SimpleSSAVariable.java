/*
 * An SSA variable that keeps a name, with an optional defining writer and type; the constructors
 * chain so each stores the name and sets the type when one is given.
 */
package cysaren.ssakit;

import cysaren.compiler.InternalCompilerError;
import cysaren.compiler.Type;

public class SimpleSSAVariable extends SSAVariable {
    public SimpleSSAVariable(Writer writer, String name) {
        super(writer);
        this.name = name;
    }
    
    public SimpleSSAVariable(String name) {
        this(null, name);
    }
    
    public SimpleSSAVariable(Writer writer, String name, Type type) {
        this(writer, name);
        setType(type);
    }
    
    public SimpleSSAVariable(String name, Type type) {
        this(null, name, type);
    }
    
    public String getName() {
        return name;
    }
    
    void popSSADef() {
        removeExternalReference();
    }
    
    SSAVariable currentReplacement() {
        // Has no replacement to report: every call throws InternalCompilerError.
        throw new InternalCompilerError();
    }
    
    private String name;
}
