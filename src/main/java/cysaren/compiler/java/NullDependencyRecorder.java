package cysaren.compiler.java;

import cysaren.metajava.Metaclass;

/**
 * A dependency recorder that ignores all requests.
 */
public final class NullDependencyRecorder extends DependencyRecorder {
    /**
     * The recorder holds no state, so this one shared instance serves every caller that wants
     * dependencies ignored.
     */
    public static final NullDependencyRecorder RECORDER = new NullDependencyRecorder();
    
    /**
     * Record that a metaclass signature has been used; ignored.
     * @param metaclass resolved metaclass
     */
    public void useSignature(Metaclass metaclass)    {}

    /**
     * Record that implementation details of a metaclass have been used; ignored.
     * @param metaclass resolved metaclass
     */
    public void useImplementation(Metaclass metaclass) {}

    /**
     * Record that package access to a metaclass has been used; ignored.
     * @param metaclass class making the access
     * @param target of direct access
     */
    public void usePackageAccess(Metaclass metaclass, Metaclass target) {}
}
