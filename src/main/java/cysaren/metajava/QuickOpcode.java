/*
 * Defines the integer codes for the quick forms of bytecode instructions, numbered one after
 * another from 203 to 229 so that each name has its own value. They are plain int constants, and
 * any class implementing the interface inherits them.
 */
package cysaren.metajava;

public interface QuickOpcode
{

    // LDC opcodes
    static final int LDC_QUICK = 203;
    static final int LDC_W_QUICK = 204;
    static final int LDC2_W_QUICK = 205;

    // field access
    static final int GETFIELD_QUICK = 206;
    static final int PUTFIELD_QUICK = 207;
    static final int GETFIELD2_QUICK = 208;
    static final int PUTFIELD2_QUICK = 209;
    static final int GETSTATIC_QUICK = 210;
    static final int PUTSTATIC_QUICK = 211;
    static final int GETSTATIC2_QUICK = 212;
    static final int PUTSTATIC2_QUICK = 213;

    // class resolution
    static final int INVOKEVIRTUAL_QUICK = 214;
    static final int INVOKENONVIRTUAL_QUICK = 215;
    static final int INVOKESUPER_QUICK = 216;
    static final int INVOKESTATIC_QUICK = 217;
    static final int INVOKEINTERFACE_QUICK = 218;
    static final int INVOKEVIRTUALOBJECT_QUICK = 219;
    static final int INVOKEIGNORED_QUICK = 220;
    static final int NEW_QUICK = 221;
    static final int ANEWARRAY_QUICK = 222;
    static final int MULTIANEWARRAY_QUICK = 223;
    static final int CHECKCAST_QUICK = 224;
    static final int INSTANCEOF_QUICK = 225;
    /**
     * The _W forms of the virtual-invoke and field codes are numbered after the class-resolution
     * group, not next to their plain forms.
     */
    static final int INVOKEVIRTUAL_QUICK_W = 226;
    static final int GETFIELD_QUICK_W = 227;
    static final int PUTFIELD_QUICK_W = 228;

    // null checks
    static final int NONNULL_QUICK = 229;

}
