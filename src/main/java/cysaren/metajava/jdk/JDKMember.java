/*
 * Base for members of JDK-loaded classes. It ties each member to its defining metaclass and
 * derives every modifier test from the abstract access bits using java.lang.reflect.Modifier.
 * Subclasses supply only the name and the access bits; the qualified name, the world and the
 * access strings are all built from these and from the definer.
 */
package cysaren.metajava.jdk;

import java.lang.reflect.Modifier;

import cysaren.compiler.AssertionFailure;
import cysaren.metajava.Member;
import cysaren.metajava.Metaclass;
import cysaren.metajava.World;

abstract class JDKMember implements Member {
    // Metaclass for reference
    protected final JDKMetaclass definer;

    protected JDKMember(JDKMetaclass definer) {
        this.definer = definer;
    }

    public final Metaclass getDefiningClass() {
        return definer;
    }

    // Defining class world
    public final World getWorld() {
        return definer.getWorld();
    }

    // Name & qualified name
    public abstract String getName();

    // Access bits
    abstract int getAccessBits();

    /**
     * Example: a field named count in class p.Q gives p.Q.count.
     */
    public String getQualifiedName() {
        return definer.getName() + "." + getName();
    }

    /**
     * Each test calls getAccessBits again, so in a subclass that reads the bits natively, every
     * test makes a fresh native call.
     */
    public boolean isStatic() {
        return Modifier.isStatic(getAccessBits());
    }

    public boolean isFinal() {
        return Modifier.isFinal(getAccessBits());
    }

    public boolean isVolatile() {
        return Modifier.isVolatile(getAccessBits());
    }

    public boolean isTransient() {
        return Modifier.isTransient(getAccessBits());
    }

    public boolean isSynchronized() {
        return Modifier.isSynchronized(getAccessBits());
    }

    public boolean isNative() {
        return Modifier.isNative(getAccessBits());
    }

    public boolean isAbstract() {
        return Modifier.isAbstract(getAccessBits());
    }

    public boolean isPrivate() {
        return Modifier.isPrivate(getAccessBits());
    }

    public boolean isProtected() {
        return Modifier.isProtected(getAccessBits());
    }

    public boolean isPublic() {
        return Modifier.isPublic(getAccessBits());
    }

    /**
     * Package access is the absence of all three access flags.
     */
    public boolean isDefaultAccess() {
        return (!(isPublic() || isPrivate() || isProtected()));
    }

    /**
     * Returns a keyword with a trailing space, or an empty string for package access, to print
     * before a declaration; accessLevel differs only in returning "package" with no trailing
     * space.
     */
    public String accessibility() {
        return isPrivate() ? "private "
                : isProtected() ? "protected " : isPublic() ? "public " : "";
    }

    public String accessLevel() {
        return isPrivate() ? "private " : isProtected() ? "protected "
                : isPublic() ? "public " : "package";
    }

    public String toString() {
        return getName();
    }

    /**
     * Throws AssertionFailure when cond is false; the trailing underscore is needed because assert
     * is a reserved word in Java.
     */
    public static void assert_(boolean cond) {
        if (!cond) {
            throw new AssertionFailure();
        }
    }
}
