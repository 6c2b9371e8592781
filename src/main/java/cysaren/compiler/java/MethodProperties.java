package cysaren.compiler.java;

/**
 * Contains information about a java method's properties such as
 * maximum stack depth and local usage, and other stuff useful
 * for analysis of a method.
 */
public class MethodProperties
{
    public int maxStack; // The maximum stack size needed by this method
    public int maxLocals; // The maximum locals size needed by this method

    public boolean isSynchronized; // Is the method synchronized
    public boolean isStatic; // Is the method static
    public String className; // Class name that this method belongs to

    public boolean isLeafNode;
    public boolean allocatesObjects;
    public boolean throwsExceptions;
    public boolean catchesExceptions;

    public int maxMultiNewArrayDimensions;

    public String toString()
    {
        // Only flags that are set are printed, and className and maxMultiNewArrayDimensions are
        // left out. For example: (maxStack=2,maxLocal=3,isStatic).
        StringBuffer buff = new StringBuffer();
        buff.append("(maxStack=").append(maxStack).append(",maxLocal=").append(maxLocals);
        if (isSynchronized) buff.append(",isSynchronized");
        if (isStatic) buff.append(",isStatic");
        if (isLeafNode) buff.append(",isLeafNode");
        if (allocatesObjects) buff.append(",allocatesObjects");
        if (throwsExceptions) buff.append(",throwsExceptions");
        if (catchesExceptions) buff.append(",catchesExceptions");
        buff.append(")");
        return buff.toString();
    }
}
