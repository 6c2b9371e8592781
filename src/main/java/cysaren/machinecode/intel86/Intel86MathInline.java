/*
 * Keeps a table from fully qualified method names to FPOperations. inlineOp emits the inline code
 * and returns true when the name is registered; otherwise it emits nothing and returns false.
 */
package cysaren.machinecode.intel86;

import java.util.Hashtable;

import cysaren.compiler.Location;

public class Intel86MathInline {

  private static Hashtable operations = new Hashtable();
  static {
    int[] sin = new int[] {0xD9,0xFE};
    int[] cos = new int[] {0xD9,0xFF};
    int[] sqrt = new int[] {0xD9,0xFA};
    addOp("java.lang.Math.sin", new FPOperation(sin));
    addOp("java.lang.Math.cos", new FPOperation(cos));
    addOp("java.lang.Math.sqrt", new FPOperation(sqrt));
  }

  /**
   * Hashtable.put replaces any earlier operation stored under the same name.
   */
  public static void addOp(String name, FPOperation operation) {
    operations.put(name,operation);
  }

  public static boolean inlineOp(String name, Arch86CodeStream cs, Location[] srcs,Location dest) {
    FPOperation op = (FPOperation)operations.get(name);
    if(op!=null) {
      System.out.println("Inlining call to "+name);
      op.emit(cs,srcs,dest);
    }
    return op!=null;
  }

}
