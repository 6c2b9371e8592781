/*
 * The int, float and double getters and the double setter that Y implements.
 */
package cysaren.tests;

public interface Yint {
    public int returnInterfaceIntVal(); 
    public float returnInterfaceFloatVal(); 
    public double returnInterfaceDoubleVal(); 
    public void setDoubleValue(Double d); 
}
