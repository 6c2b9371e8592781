/*
 * Describes one field of a class loaded through the JDK, reading its name, descriptor, modifier
 * bits and instance offset through native methods. The name and the type are fetched once and
 * cached; the type comes from parsing the native descriptor with the world's parseType, in the
 * context of the defining class. The modifier tests inherited from JDKMember call the native
 * access bits again on each query.
 */
package cysaren.metajava.jdk;

import java.io.PrintStream;

import cysaren.compiler.InternalCompilerError;
import cysaren.metajava.Field;
import cysaren.metajava.JavaType;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.common.Printing;

// Field implementation suitable for JDK usage

final class JDKField extends JDKMember implements Field
{
    private final int slot;

    // Name and type are cached upon request.
    private String name;
    private JavaType type;

    public JDKField(JDKMetaclass definer, int slot)
    {
        super(definer);
        this.slot = slot;
    }

    // Name cached upon first request
    public String getName()
    {
        if (name == null)
        {
            name = getNativeName();
        }
        return name;
    }

    // Type cached upon first request
    public JavaType getType() throws MetaclassLoaderException
    {
        if (type == null)
        {
            // Class descriptors resolve through definer, so a field of type Ljava/lang/String;
            // loads that class on this first call; if parsing throws, type stays null and the next
            // call tries again.
            type = getWorld().parseType(getNativeSignature(), definer);
        }
        return type;
    }

    // Access bits read natively
    int getAccessBits()
    {
        return getNativeAccessBits();
    }

    // No constant values are provided.
    public boolean hasConstantValue()
    {
        return false;
    }

    public Object getConstantValue()
    {
        return null;
    }

    public int getInstanceOffset()
    {
        if (isStatic())
        {
            // A static field has no per-instance offset, so asking for one is treated as a
            // compiler bug and no value is returned.
            throw new InternalCompilerError(
                "getInstanceOffset invoked on static field " + this);
        }
        return getJDKInstanceOffset();
    }

    public void printTo(PrintStream out)
    {
        Printing.printField(out, this, 0);
    }

    // Native methods
    private native String getNativeName();

    private native String getNativeSignature();

    private native int getNativeAccessBits();

    private native int getJDKInstanceOffset();
}
