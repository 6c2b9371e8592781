package cysaren.javaops;

import cysaren.compiler.java.MethodProperties;

/** An interface to a Flowgraph node that sets its method properties.  */
interface PropertySetter
{
    /** Sets the node's method properties.  */
    void setProperties(MethodProperties properties);
}
