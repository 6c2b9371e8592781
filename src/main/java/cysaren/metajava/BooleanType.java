package cysaren.metajava;

import cysaren.compiler.AllocationProxy;
import cysaren.compiler.TargetMachine;
import cysaren.compiler.java.JavaMachine;

/**
 * Singleton boolean type; values widen to int, take one VM word and share the int allocation
 * proxy.
 */
public final
class BooleanType extends PrimitiveType {
    /*
     * Retrieving basic type information
     */

    public int getSize() { return 1; }

    public int vmWords() { return 1; }

    /*
     * Retrieving type promotion information
     */

    public JavaType promoteType() { return JavaType.INT; }

    /*
     * Retrieving allocation proxy
     */

    public AllocationProxy getAllocationProxy(TargetMachine target) {
	// Requires a JavaMachine target; any other TargetMachine fails the cast.
	return ((JavaMachine)target).getIntAllocationProxy();
    }

    /*
     * Retrieving Java typing information
     */

    public int getSignatureTypeTag() { return 'Z'; }

    public int getArrayTypeTag()     { return ArrayTag.BOOLEAN; }

    /*
     * Initialization
     */

    private BooleanType(String name) { super(name); }
    
    // Predefined singleton object
    public static BooleanType BOOLEAN = new BooleanType("boolean");
}
