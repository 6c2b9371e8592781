package cysaren.compiler.java;

import cysaren.metajava.Metaclass;

/**
 * A Metaclass operand to a DependencyRecorder method represents a class upon
 * which some other class depends.
 */
public abstract class DependencyRecorder
{
    /**
     * Record a dependency on the signature of class 'c'.
     */
    public abstract void useSignature(Metaclass c);

    /**
     * Record a dependency on the implementation of class 'c'.
     */
    public abstract void useImplementation(Metaclass c);

    /**
     * Record that code in the package containing implementation1 is
     * accessed from code in the package containing implementation2.
     */
    public abstract void usePackageAccess(Metaclass implementation1,
                                          Metaclass implementation2);
}
