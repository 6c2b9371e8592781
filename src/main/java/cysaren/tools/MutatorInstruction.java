/*
 * Stores a target and one or two source locations. For each location that is a RegisterOffset, it
 * records that location's base register as a dependency. The target is handled first, then
 * source1, then source2, and each register goes into the first free slot of three.
 */
package cysaren.tools;

import cysaren.compiler.Location;
import cysaren.machinecode.Register;
import cysaren.machinecode.RegisterOffset;

/**
 *  An instruction that records the base registers of its register-offset
 *  operands (at most three) as dependencies.
 *
 */

public class MutatorInstruction extends Instruction {
    MutatorInstruction(String description, Location target,
                       Location source1) {
        super (description);
        this.target = target;
        this.source1 = source1;
        setAffects(target);
        setAffects(source1);
    }

    MutatorInstruction(String description, Location target,
                       Location source1, Location source2) {
        super (description);
        this.target = target;
        this.source1 = source1;
        this.source2 = source2;
        setAffects(target);
        setAffects(source1);
        setAffects(source2);
    }

    /**
     * Locations that are not RegisterOffsets, including null, leave the slots unchanged. A
     * register used as the base of two operands fills two slots. A fourth register would throw
     * Error.
     */
    private void
    setAffects(Location m) {
        if (!((m instanceof RegisterOffset))) {
            return;
        }
        RegisterOffset mut = (RegisterOffset) m;
        Register reg = mut.baseRegister;
        if (depend1 == null) {
            depend1 = reg;
        }
        else if (depend2 == null) {
            depend2 = reg;
        }
        else if (depend3 == null) {
            depend3 = reg;
        }
        else {
            throw new Error("Can't track " + m);
        }
    }

    private Location target, source1, source2;
    /**
     * The slots fill front to back, and a null slot counts as free.
     */
    private Register depend1, depend2, depend3;
}
