/*
 * Holds the two operand values of a side-effect-free, pure operation with one result, exposes them
 * by index 0 and 1 for reading and replacement, and prints them infix around the operation name.
 */
package cysaren.ssakit;

import java.io.PrintWriter;

import cysaren.compiler.CompilerObject;

/**
 * An abstract class used to collect together binary operations that are
 * side effect free.
 *
 */
public abstract class BinaryOp extends SingleResultOp {
  protected Value source1;
  protected Value source2;

  protected BinaryOp(Variable dest, Value s1, Value s2) {
    super(dest);
    source1 = s1;
    source2 = s2;
  }

  public boolean isSideEffectFree() {
    return true;
  }

  public boolean isPure() {
    return true;
  }

  public int getSourceCount() {
    return 2;
  }

  /**
   * Index 0 maps to source1 and the only other accepted index, 1, to source2.
   */
  public Value getSource(int i) {
    CompilerObject.assert_(i >= 0 && i <= 1);
    return i == 0 ? source1 : source2;
  }

  protected void setSource(int i, Value value) {
    CompilerObject.assert_(i >= 0 && i <= 1);
    if (i == 0) {
      source1 = value;
    } else {
      source2 = value;
    }
  }

  /**
   * Prints in the form "source1 name source2", separated by single spaces.
   */
  public void printExpression(PrintWriter stream) {
    source1.printTo(stream);
    stream.print(" ");
    stream.print(getName());
    stream.print(" ");
    source2.printTo(stream);
  }
}
