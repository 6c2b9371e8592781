/*
 * Field reads whose purity can be queried and later forced on.
 */
package cysaren.javaops;

public interface FieldGetter extends FieldOp {
    boolean isPure();
    void setPure();
}
