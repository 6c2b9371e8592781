/*
 * Renders loaded class metadata as Java-like source text, with a disassembly of each method's
 * bytecode, written to a caller-supplied PrintStream. printClass prints the class header,
 * superclass and interfaces, then enumerates fields through printField and methods through
 * printMethod. printMethod passes any Code to printCode, which walks the bytecode one instruction
 * at a time by adding the length that printOp returns to a running offset. printOp reads operands
 * through the Code accessors and resolves constant-pool references through the defining class,
 * printing placeholder text when a type cannot be loaded. Nesting is expressed only as an indent
 * count that grows by INDENTATION per level, and no state is kept between calls.
 */
package cysaren.metajava.common;

import java.io.PrintStream;
import java.util.Enumeration;

import cysaren.compiler.Type;
import cysaren.metajava.ArrayType;
import cysaren.metajava.Code;
import cysaren.metajava.Field;
import cysaren.metajava.JavaType;
import cysaren.metajava.Member;
import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassFormatException;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.Method;
import cysaren.metajava.Opcode;
import cysaren.metajava.QuickOpcode;

/**
 * Routines for printing the contents of Java classes.
 */

public final
class Printing implements Opcode, QuickOpcode {

  /*
   * Number of characters to indent by when printing.
   */

  public static final int INDENTATION = 2;

  /**
   * Writes one space per count; a zero or negative count prints nothing because the loop body
   * never runs.
   */
  public static
  void indent(PrintStream out, int spaces) {
    for (int i = 0; i < spaces; i++)
      out.print(' ');
  }

  /*
   * Print n right-aligned in a field of the given width.
   */
  public static void printInteger(PrintStream out, int n, int width) {
    // Pads on the left so the digits end at the field's right edge: n = 7 with width 3 prints two
    // spaces and then "7". A number longer than the width prints whole with no padding, and a
    // minus sign counts toward the width.
    String s = Integer.toString(n);
    for (int i = s.length(); i < width; i++)
      out.print(' ');
    out.print(s);
  }

  /*
   * Print the accessibility, final and static modifiers of
   * the specified Java language member.
   */
  public static
  void printModifiers(PrintStream out, Member member) {
    // The accessibility text is printed exactly as returned, so any space after it must come from
    // that text; final and static each carry their own trailing space so the next token can follow
    // directly.
    out.print(member.accessibility());
    if (member.isFinal())
      out.print("final ");
    if (member.isStatic())
      out.print("static ");
  }
  
  /*
   * Print the specified field.
   */
  public static
  void printField(PrintStream out, Field field, int indent) {
    // The field line is built left to right: indent, shared modifiers, field-only modifiers, type,
    // name, optional initializer, semicolon.
    indent(out, indent);
    printModifiers(out, field);
    if (field.isTransient()) // can't apply to methods and metaclasses
      out.print("transient ");
    if (field.isVolatile())
      out.print("volatile ");

    // A type that fails to load does not abort the line: the exception text is printed where the
    // type would go, and the name and initializer still follow.
    try {
      out.print(field.getType());
    } catch (MetaclassLoaderException ex) {
      out.print("// error loading type: " + ex);
    }
    out.print(" ");
    out.print(field.getName());
    // Only fields that report a constant value get an initializer. String constants are wrapped in
    // double quotes with their contents printed as they are; any other value prints through its
    // own string form.
    if (field.hasConstantValue()) {
      Object value = field.getConstantValue();
      out.print(" = ");
      if (value instanceof String) {
        out.print('"');
        out.print(value);
        out.print('"');
      } else {
        out.print(value);
      }
    }
    out.println(";");
  }
    
  /*
   * Print the specified method or constructor.
   */
  public static
  void printMethod(PrintStream out, Method method, int indent) {
    // Modifiers are printed before the try, so they appear even when a later type lookup fails.
    indent(out, indent);
    printModifiers(out, method);
    if (method.isSynchronized())
      out.print("synchronized ");
    if (method.isNative())
      out.print("native ");
    // One try covers the signature and the body, so a load failure partway through leaves what was
    // already printed on the line, ends it with the error comment, and skips the rest of the
    // method.
    try {
      // A static initializer gets no name or parameter list; only its modifiers, any throws clause
      // and its body are printed.
      if (!method.isStaticInitializer()) {
        if (method.isConstructor()) {
          // A constructor is shown by the defining class's text in place of a return type and
          // name.
          out.print(method.getDefiningClass());
        } else {
          if (method.isAbstract())
            out.print("abstract ");
          out.print(method.getReturnType());
          out.print(" ");
          out.print(method.getName());
        }
        out.print("(");
        // Parameter types are separated by ", " with no separator before the first; an empty array
        // prints "()".
        JavaType[] javaTypes = method.getParameterTypes();
        for (int i = 0; i < javaTypes.length; i++) {
          if (i > 0) {
            out.print(", ");
          }
          out.print(javaTypes[i]);
        }
        out.print(")");
      }

      // A non-null exception type goes on its own line, one INDENTATION deeper than the method
      // header.
      Type exception = method.getExceptionType();
      if (exception != null) {
        out.println();
        indent(out, indent + INDENTATION);
        out.print("throws " + exception);
      }

      // Without Code the header ends with a semicolon, like a declaration.
      Code code = method.getCode();
      if (code == null) {
        out.println(";");
      } else {
        // Where the opening brace goes depends on what came before it: after a throws line it
        // starts a new line at the method's indent; after a parameter list it follows one space;
        // for a static initializer without throws it follows the modifiers directly.
        if (exception == null) {
          if (!method.isStaticInitializer())
            out.print(" ");
        } else {
          out.println();
          indent(out, indent);
        }
        out.println("{");
        // The body is indented one level past the braces, and printCode adds its own offset column
        // on top of that.
        printCode(out, code, indent + INDENTATION);
        indent(out, indent);
        out.println("}");
      }
    } catch (MetaclassLoaderException ex) {
      // println ends whatever partial line was in progress, so the error text shares the line with
      // the output printed before the failure.
      out.println("// error loading type: " + ex);
    }
  }
  
  /*
   * Print the specified class.
   */
  public static
  void printClass(PrintStream out, Metaclass metaclass, int indent) {
    // The class header prints final and abstract before the interface or class keyword, then the
    // qualified name on the same line.
    indent(out, indent);
    if (metaclass.isFinal())
      out.print("final ");
    
    if (metaclass.isAbstract())
      out.print("abstract ");
    if (metaclass.isInterface()) {
      out.print("interface ");
    } else {
      out.print("class ");
    }
    out.println(metaclass.getQualifiedName());
    
    try {
      Metaclass superclass = metaclass.getSuperclass();
      // The extends line is skipped for interfaces even when a superclass is reported, and for a
      // null superclass.
      if ((superclass != null) && !metaclass.isInterface()) {
        indent(out, indent + INDENTATION);
        out.println("extends " + superclass.getQualifiedName());
      }
    } catch (MetaclassLoaderException e) {
      // This error line is printed without indentation, unlike the extends line it replaces.
      out.println("// error printing superclass");
    }

    // Interfaces are fetched by index from 0 to count - 1 and joined with commas on one line; a
    // failure for one index puts an error comment in its place and the loop continues with the
    // remaining indexes.
    int count = metaclass.getInterfaceCount();
    if (count > 0) {
      indent(out, indent + INDENTATION);

      out.print("implements ");
      for (int i = 0; i < count; i++) {
        if (i > 0)
          out.print(", ");
        try {
          out.print(metaclass.getInterface(i).getQualifiedName());
        } catch (MetaclassLoaderException ex) {
          out.print("// error printing interfaces");
        }
      }
      out.println();
    }
                
    indent(out, indent);
    out.println("{");
    
    // Fields print before methods, each one level deeper than the braces; a loader failure during
    // enumeration stops the remaining fields, but methods are still attempted in their own try.
    try {
      Enumeration e = metaclass.enumerateFields();
      while (e.hasMoreElements()) {
        Field field = (Field) e.nextElement();
        printField(out, field, indent + INDENTATION);
      }
    } catch (MetaclassLoaderException ex) {
      out.println("// error printing fields");
    }

    // Methods are cast from the enumeration, and each one prints through printMethod, which
    // handles its own load failures.
    try {
      Enumeration e = metaclass.enumerateMethods();
      while (e.hasMoreElements()) {
        Method method = (Method) e.nextElement();
        printMethod(out, method, indent + INDENTATION);
      }
    } catch (MetaclassLoaderException ex) {
      out.println("// error printing methods");
    }
    indent(out, indent);
    out.println("}");
  }
  
  /*
   * Prints the specified code.
   */
  public static
  void printCode(PrintStream out, Code code, int indent) {
    // Two comment lines report the stack and local-variable limits before the instruction listing.
    indent(out, indent);
    out.println("// max_stack = " + code.getMaxStack());
    indent(out, indent);

    out.println("// max_locals = " + code.getMaxLocals());
    
    // maxOffset is the last byte offset in the code, and its digit count sets the width of the
    // offset column so that all offsets line up: a code length of 150 gives maxOffset 149 and
    // width 3. For an empty code array maxOffset is -1, the width is 2, and the loop below prints
    // nothing.
    int offset, width, size, maxOffset = code.getCodeLength() - 1;
    width = Integer.toString(maxOffset).length();
    // indent is moved to the column where instruction text begins, past two spaces, the offset
    // column and two more; printOp uses this value to place the case lines of switch instructions.
    indent += (2 + width + 2);

    for (offset = 0, size = code.getCodeLength(); offset < size; ) {
      // Subtracting the same amount gets back the caller's indent, so each offset starts at the
      // original column.
      indent(out, indent - 2 - width - 2);

      printInteger(out, offset, width);
      out.print("\t ");

      // The loop advances by the length printOp returns, so that length must be at least 1 and
      // match the real encoding; a wrong length would make every later byte be read as an opcode.
      offset += printOp(out, code, offset, indent);
      out.println();
    }
  }
  
  /*
   * Prints the instruction at opc and returns its length in bytes.
   */
  public static
  int printOp(PrintStream out, Code code, int opc, int indent) {
    // Constant-pool indexes in operands are resolved against the class that owns this code.
    Metaclass definingClass = code.getDefiningClass();
    // minSize is the instruction length returned to printCode. It stays 1 for opcodes without
    // operands, and each case that has operands sets it to the byte count of the opcode plus its
    // operands.
    int minSize = 1;
    // The opcode byte is read unsigned, so the case labels run from 0 upward.
    switch (code.getBytecodeU1(opc)) {
      case 0: out.print("nop"); break;

      case 1: out.print("aconst_null"); break;
      case 2: out.print("iconst_m1"); break;
      case 3: out.print("iconst_0"); break;
      case 4: out.print("iconst_1"); break;
      case 5: out.print("iconst_2"); break;
      case 6: out.print("iconst_3"); break;
      case 7: out.print("iconst_4"); break;
      case 8: out.print("iconst_5"); break;
      case 9: out.print("lconst_0"); break;
      case 10: out.print("lconst_1"); break;
      case 11: out.print("fconst_0"); break;
      case 12: out.print("fconst_1"); break;
      case 13: out.print("fconst_2"); break;
      case 14: out.print("dconst_0"); break;
      case 15: out.print("dconst_1"); break;

      // bipush reads a signed byte and sipush a signed two-byte value, so negative constants print
      // with their sign.
      case 16:
	minSize = 2;
        out.print("bipush " + code.getBytecodeI1(opc + 1));
        break;
      case 17:
	minSize = 3;
        out.print("sipush " + code.getBytecodeI2(opc + 1));
        break;

      // ldc takes a one-byte pool index, while ldc_w and ldc2_w take two; the entry is printed as
      // the defining class renders it.
      case 18:
	minSize = 2;
        out.print("ldc " + definingClass.poolItemToString(code.getBytecodeU1(opc + 1)));
        break;
      case 19:
	minSize = 3;
        out.print("ldc_w " + definingClass.poolItemToString(code.getBytecodeU2(opc + 1)));
        break;
      case 20:
	minSize = 3;
        out.print("ldc2_w " + definingClass.poolItemToString(code.getBytecodeU2(opc + 1)));
        break;
	
      // The explicit loads take one unsigned byte naming the local slot; the _0 to _3 forms carry
      // the slot in the opcode and have no operand.
      case 21: minSize = 2; out.print("iload " + code.getBytecodeU1(opc + 1)); break;
      case 22: minSize = 2; out.print("lload " + code.getBytecodeU1(opc + 1)); break;
      case 23: minSize = 2; out.print("fload " + code.getBytecodeU1(opc + 1)); break;
      case 24: minSize = 2; out.print("dload " + code.getBytecodeU1(opc + 1)); break;
      case 25: minSize = 2; out.print("aload " + code.getBytecodeU1(opc + 1)); break;
      case 26: out.print("iload_0"); break;
      case 27: out.print("iload_1"); break;
      case 28: out.print("iload_2"); break;
      case 29: out.print("iload_3"); break;
      case 30: out.print("lload_0"); break;
      case 31: out.print("lload_1"); break;
      case 32: out.print("lload_2"); break;
      case 33: out.print("lload_3"); break;
      case 34: out.print("fload_0"); break;
      case 35: out.print("fload_1"); break;
      case 36: out.print("fload_2"); break;
      case 37: out.print("fload_3"); break;
      case 38: out.print("dload_0"); break;
      case 39: out.print("dload_1"); break;
      case 40: out.print("dload_2"); break;
      case 41: out.print("dload_3"); break;
      case 42: out.print("aload_0"); break;
      case 43: out.print("aload_1"); break;
      case 44: out.print("aload_2"); break;
      case 45: out.print("aload_3"); break;

      case 46: out.print("iaload"); break;
      case 47: out.print("laload"); break;
      case 48: out.print("faload"); break;
      case 49: out.print("daload"); break;
      case 50: out.print("aaload"); break;
      case 51: out.print("baload"); break;
      case 52: out.print("caload"); break;
      case 53: out.print("saload"); break;

      // Stores follow the same layout as loads: one unsigned slot byte for the explicit forms,
      // none for _0 to _3.
      case 54: minSize = 2; out.print("istore " + code.getBytecodeU1(opc + 1)); break;
      case 55: minSize = 2; out.print("lstore " + code.getBytecodeU1(opc + 1)); break;
      case 56: minSize = 2; out.print("fstore " + code.getBytecodeU1(opc + 1)); break;
      case 57: minSize = 2; out.print("dstore " + code.getBytecodeU1(opc + 1)); break;
      case 58: minSize = 2; out.print("astore " + code.getBytecodeU1(opc + 1)); break;
      case 59: out.print("istore_0"); break;
      case 60: out.print("istore_1"); break;
      case 61: out.print("istore_2"); break;
      case 62: out.print("istore_3"); break;
      case 63: out.print("lstore_0"); break;
      case 64: out.print("lstore_1"); break;
      case 65: out.print("lstore_2"); break;
      case 66: out.print("lstore_3"); break;
      case 67: out.print("fstore_0"); break;
      case 68: out.print("fstore_1"); break;
      case 69: out.print("fstore_2"); break;
      case 70: out.print("fstore_3"); break;
      case 71: out.print("dstore_0"); break;
      case 72: out.print("dstore_1"); break;
      case 73: out.print("dstore_2"); break;
      case 74: out.print("dstore_3"); break;
      case 75: out.print("astore_0"); break;
      case 76: out.print("astore_1"); break;
      case 77: out.print("astore_2"); break;
      case 78: out.print("astore_3"); break;

      case 79: out.print("iastore"); break;
      case 80: out.print("lastore"); break;
      case 81: out.print("fastore"); break;
      case 82: out.print("dastore"); break;
      case 83: out.print("aastore"); break;
      case 84: out.print("bastore"); break;
      case 85: out.print("castore"); break;
      case 86: out.print("sastore"); break;

      case 87: out.print("pop"); break;
      case 88: out.print("pop2"); break;
      case 89: out.print("dup"); break;
      case 90: out.print("dup_x1"); break;
      case 91: out.print("dup_x2"); break;
      case 92: out.print("dup2"); break;
      case 93: out.print("dup2_x1"); break;
      case 94: out.print("dup2_x2"); break;
      case 95: out.print("swap"); break;

      case 96: out.print("iadd"); break;
      case 97: out.print("ladd"); break;
      case 98: out.print("fadd"); break;
      case 99: out.print("dadd"); break;

      case 100: out.print("isub"); break;
      case 101: out.print("lsub"); break;
      case 102: out.print("fsub"); break;
      case 103: out.print("dsub"); break;

      case 104: out.print("imul"); break;
      case 105: out.print("lmul"); break;
      case 106: out.print("fmul"); break;
      case 107: out.print("dmul"); break;
			       
      case 108: out.print("idiv"); break;
      case 109: out.print("ldiv"); break;
      case 110: out.print("fdiv"); break;
      case 111: out.print("ddiv"); break;
			       
      case 112: out.print("irem"); break;
      case 113: out.print("lrem"); break;
      case 114: out.print("frem"); break;
      case 115: out.print("drem"); break;
			       
      case 116: out.print("ineg"); break;
      case 117: out.print("lneg"); break;
      case 118: out.print("fneg"); break;
      case 119: out.print("dneg"); break;

      case 120: out.print("ishl"); break;
      case 121: out.print("lshl"); break;
			       
      case 122: out.print("ishr"); break;
      case 123: out.print("lshr"); break;
			       
      case 124: out.print("iushr"); break;
      case 125: out.print("lushr"); break;

      case 126: out.print("iand"); break;
      case 127: out.print("land"); break;

      case 128: out.print("ior"); break;
      case 129: out.print("lor"); break;

      case 130: out.print("ixor"); break;
      case 131: out.print("lxor"); break;

      // iinc has an unsigned local-index byte followed by a signed increment byte; index byte 4
      // and increment byte 0xFF print "iinc 4 by -1".
      case 132:
	minSize = 3;
        out.print("iinc " + code.getBytecodeU1(opc + 1) + " by " + code.getBytecodeI1(opc + 2));
        break;

      case 133: out.print("i2l"); break;
      case 134: out.print("i2f"); break;
      case 135: out.print("i2d"); break;
      case 136: out.print("l2i"); break;
      case 137: out.print("l2f"); break;
      case 138: out.print("l2d"); break;
      case 139: out.print("f2i"); break;
      case 140: out.print("f2l"); break;
      case 141: out.print("f2d"); break;
      case 142: out.print("d2i"); break;
      case 143: out.print("d2l"); break;
      case 144: out.print("d2f"); break;

      case 145: out.print("i2b"); break;
      case 146: out.print("i2c"); break;
      case 147: out.print("i2s"); break;

      case 148: out.print("lcmp"); break;
      case 149: out.print("fcmpl"); break;
      case 150: out.print("fcmpg"); break;
      case 151: out.print("dcmpl"); break;
      case 152: out.print("dcmpg"); break;

      // Conditional branches carry a signed 16-bit offset relative to their own opcode, and
      // targetOffset turns it into an absolute offset that matches the left column.
      case 153: minSize = 3; out.print("ifeq " + targetOffset(code, opc)); break;
      case 154: minSize = 3; out.print("ifne " + targetOffset(code, opc)); break;
      case 155: minSize = 3; out.print("iflt " + targetOffset(code, opc)); break;
      case 156: minSize = 3; out.print("ifge " + targetOffset(code, opc)); break;
      case 157: minSize = 3; out.print("ifgt " + targetOffset(code, opc)); break;
      case 158: minSize = 3; out.print("ifle " + targetOffset(code, opc)); break;

      case 159: minSize = 3; out.print("if_icmpeq " + targetOffset(code, opc)); break;
      case 160: minSize = 3; out.print("if_icmpne " + targetOffset(code, opc)); break;
      case 161: minSize = 3; out.print("if_icmplt " + targetOffset(code, opc)); break;
      case 162: minSize = 3; out.print("if_icmpge " + targetOffset(code, opc)); break;
      case 163: minSize = 3; out.print("if_icmpgt " + targetOffset(code, opc)); break;
      case 164: minSize = 3; out.print("if_icmple " + targetOffset(code, opc)); break;

      case 165: minSize = 3; out.print("if_acmpeq " + targetOffset(code, opc)); break;
      case 166: minSize = 3; out.print("if_acmpne " + targetOffset(code, opc)); break;

      // goto and jsr use the same 3-byte layout as the conditional branches.
      case 167: minSize = 3; out.print("goto " + targetOffset(code, opc)); break;
      case 168: minSize = 3; out.print("jsr " + targetOffset(code, opc)); break;
      // ret's operand is a local slot number, not a branch offset, so it is printed unchanged.
      case 169: minSize = 2; out.print("ret " + code.getBytecodeU1(opc + 1)); break;

      // Operands begin at the next multiple of 4 after the opcode, counted from the start of the
      // code array, and alignTo skips the padding. From ta the layout is the default offset, low,
      // high, then high - low + 1 four-byte jump offsets, each relative to opc.
      case 170: { // figure out what PC the swtich branches to
	           // For an opcode at 10, alignTo(11, 4) is 12, so the default offset is at 12, low at
	           // 16, high at 20 and the first jump offset at 24.
	           int ta = alignTo(opc + 1, 4);
                   int tlow = code.getBytecodeI4(ta + 4);
                   int thigh = code.getBytecodeI4(ta + 8);
		   out.println("tableswitch " + tlow + " to " + thigh);
		   int casePC = ta + 12;
		   // Comparing with != against thigh + 1 still ends the loop when high is
		   // Integer.MAX_VALUE, because both sides wrap to Integer.MIN_VALUE together.
		   for (int i = tlow; i != thigh + 1; i++) {
		     // Each case goes on its own line at the instruction column passed in by printCode,
		     // not at the offset column.
		     indent(out, indent);
		     out.println("case " + i + ": goto " + (opc + code.getBytecodeI4(casePC)));
		     casePC += 4;
		   }
		   indent(out, indent);
		   out.print("default: goto " + (opc + code.getBytecodeI4(ta)));
		   // The length runs from the opcode through the padding to the end of the last jump
		   // entry: in the example with low 0 and high 2 the entries end at 36, so 36 - 10 = 26
		   // bytes are consumed.
		   minSize = casePC - opc;
		   break;
		 }
      // Uses the same alignment as tableswitch, but after the default offset comes a pair count
      // and then that many key/offset pairs of 4 bytes each, which is why casePC steps by 8.
      case 171: { // figure out what PC the swtich branches to
	           int ta = alignTo(opc + 1, 4);
                   int items, defaultPC = opc + code.getBytecodeI4(ta);
                   out.println("lookupswitch " + (items = code.getBytecodeI4(ta+4)));
		   int casePC = ta + 8;
		   for (int i = 0; i < items; i++) {
		     indent(out, indent);
		     out.println("case " + code.getBytecodeI4(casePC) + ": goto " + (opc + code.getBytecodeI4(casePC + 4)));
		     casePC += 8;
		   }
		   indent(out, indent);
		   out.print("default: goto " + defaultPC);
		   // Length covers the opcode, padding, the default offset, the count and every pair; an
		   // opcode at 10 with 2 pairs ends at 12 + 8 + 16 = 36, which is 26 bytes.
		   minSize = casePC - opc;
		   break;
		 }
      case 172: out.print("ireturn"); break;
      case 173: out.print("lreturn"); break;
      case 174: out.print("freturn"); break;
      case 175: out.print("dreturn"); break;
      case 176: out.print("areturn"); break;
      case 177: out.print("return"); break;

      // Field instructions carry a two-byte pool index; printFieldReference prints the field's
      // type and qualified name, or a placeholder if it cannot be resolved.
      case 178: minSize = 3; out.print("getstatic "); printFieldReference(out, code, code.getBytecodeU2(opc + 1)); break;
      case 179: minSize = 3; out.print("putstatic "); printFieldReference(out, code, code.getBytecodeU2(opc + 1)); break;
      case 180: minSize = 3; out.print("getfield "); printFieldReference(out, code, code.getBytecodeU2(opc + 1)); break;
      case 181: minSize = 3; out.print("putfield "); printFieldReference(out, code, code.getBytecodeU2(opc + 1)); break;

      // Method calls carry a two-byte pool index, which printMethodReference expands to a
      // qualified name and parameter list.
      case 182: minSize = 3; out.print("invokevirtual "); printMethodReference(out, code, code.getBytecodeU2(opc + 1)); break;
      case 183: minSize = 3; out.print("invokespecial "); printMethodReference(out, code, code.getBytecodeU2(opc + 1)); break;
      case 184: minSize = 3; out.print("invokestatic "); printMethodReference(out, code, code.getBytecodeU2(opc + 1)); break;
      // invokeinterface is 5 bytes long: the pool index is followed by a count byte and a zero
      // byte, and neither is printed.
      case 185: minSize = 5; out.print("invokeinterface "); printMethodReference(out, code, code.getBytecodeU2(opc + 1)); break;
      // The 2-byte pool index is followed by two zero bytes.
      case 186: minSize = 5; out.print("invokedynamic " + definingClass.poolItemToString(code.getBytecodeU2(opc + 1))); break;

      // A class that cannot be loaded prints as a placeholder string so disassembly can go on;
      // minSize is set after the try so both paths report 3 bytes.
      case 187: {
                     Object type;
		     try {
		       type = definingClass.getConstantClass(code.getBytecodeU2(opc + 1));
                     } catch (MetaclassLoaderException ex) {
		       type = "<unresolved class>";
		     }
		     minSize = 3; out.print("new " + type);
		     break;
		   }
      case 188: {
                       Object type;
		       try {
                         // The single operand byte is a primitive type code given to
                         // ArrayType.forPrimitive; a code it rejects prints as an illegal-type
                         // placeholder.
                         type = ArrayType.forPrimitive(code.getBytecodeU1(opc + 1));
		       } catch (MetaclassFormatException ex) {
			 type = "<illegal type>";
		       }
		       minSize = 2; out.print("newarray " + type);
		       break;
		     }
      case 189: { 
                        Object type;
		        try {
			  type = definingClass.getConstantClass(code.getBytecodeU2(opc + 1));
		        } catch (MetaclassLoaderException ex) {
			  type = "<unresolved class>";
			}
			// The operand names the element type, so "[]" is appended to show the array being
			// created.
			minSize = 3; out.print("anewarray " + type + "[]");
			break;
		      }
      case 190: out.print("arraylength"); break;

      case 191: out.print("athrow"); break;

      // checkcast and instanceof resolve their pool class the same way as new, with their own
      // placeholder text on failure.
      case 192: { 
                        Object type;
		        try {
			  type = definingClass.getConstantClass(code.getBytecodeU2(opc + 1));
		        } catch (MetaclassLoaderException ex) {
			  type = "<unresolved type>";
			}
			minSize = 3; out.print("checkcast " + type);
			break;
		      }
      case 193: {
                            Object type;
		            try {
			      type = definingClass.getConstantClass(code.getBytecodeU2(opc + 1));
		            } catch (MetaclassLoaderException ex) {
			      type = "<unresolved type>";
			    }
			    minSize = 3; out.print("instanceof " + type);
			    break;
			  }

      case 194: out.print("monitorenter"); break;
      case 195: out.print("monitorexit"); break;

      // wide makes the next opcode's local index two bytes: loads, stores and ret take 4 bytes in
      // total, and iinc takes 6 because a signed two-byte increment follows. An opcode not listed
      // here still counts as 4 bytes.
      case 196:
        minSize = 4; out.print("wide ");
	switch (code.getBytecodeU1(opc + 1)) {
	  case 21: out.print("iload " + code.getBytecodeU2(opc + 2)); break;
	  case 23: out.print("fload " + code.getBytecodeU2(opc + 2)); break;
	  case 25: out.print("aload " + code.getBytecodeU2(opc + 2)); break;
	  case 22: out.print("lload " + code.getBytecodeU2(opc + 2)); break;
	  case 24: out.print("dload " + code.getBytecodeU2(opc + 2)); break;
		
	  case 54: out.print("istore " + code.getBytecodeU2(opc + 2)); break;
	  case 56: out.print("fstore " + code.getBytecodeU2(opc + 2)); break;
	  case 58: out.print("astore " + code.getBytecodeU2(opc + 2)); break;
	  case 55: out.print("lstore " + code.getBytecodeU2(opc + 2)); break;
	  case 57: out.print("dstore " + code.getBytecodeU2(opc + 2)); break;
		
	  case 169: out.print("ret " + code.getBytecodeU2(opc + 2)); break;
	  case 132:
	    minSize = 6;
	    out.print("iinc " + code.getBytecodeU2(opc + 2) + " by " + code.getBytecodeI2(opc + 4));
	    break;
	  default:
	    out.print("// unknown wide opcode " + code.getBytecodeU1(opc + 1));
	    break;
	}
	break;

      case 197: {
			     Object type;
		             try {
			       type = definingClass.getConstantClass(code.getBytecodeU2(opc + 1));
		             } catch (MetaclassLoaderException ex) {
			       type = "<unresolved array type>";
			     }
			     minSize = 4;
                             // The two-byte pool index is followed by a one-byte dimension count
                             // at opc + 3, which gives 4 bytes.
                             out.print("multianewarray " + type + " dimensions " + code.getBytecodeU1(opc + 3));
			     break;
			   }
			    
      case 198:       minSize = 3;       out.print("ifnull " + targetOffset(code, opc)); break;
      case 199:       minSize = 3;       out.print("ifnonnull " + targetOffset(code, opc)); break;
      // goto_w and jsr_w use a signed four-byte offset, so they are 5 bytes long.
      case 200:       minSize = 5;       out.print("goto_w " + wideTargetOffset(code, opc)); break;
      case 201:       minSize = 5;       out.print("jsr_w " + wideTargetOffset(code, opc)); break;

/*
 * Quick opcodes.
 */
      case 202:                          out.print("breakpoint"); break;
      // These quick forms take the same pool-index operand sizes as ldc, ldc_w and ldc2_w and are
      // printed the same way.
      case 203:              minSize = 2;     out.print("ldc_quick " + definingClass.poolItemToString(code.getBytecodeU1(opc + 1))); break;
      case 204:              minSize = 3;     out.print("ldc_w_quick " + definingClass.poolItemToString(code.getBytecodeU2(opc + 1))); break;
      case 205:              minSize = 3;     out.print("ldc2_w_quick " + definingClass.poolItemToString(code.getBytecodeU2(opc + 1))); break;
      // These print the raw two-byte operand as a slot number instead of resolving it through the
      // pool.
      case 206:              minSize = 3;     out.print("getfield_quick <slot#" + code.getBytecodeU2(opc + 1) + ">"); break;
      case 207:              minSize = 3;     out.print("putfield_quick <slot#" + code.getBytecodeU2(opc + 1) + ">"); break;
      case 208:              minSize = 3;     out.print("getfield2_quick <slot#" + code.getBytecodeU2(opc + 1) + ">"); break;
      case 209:              minSize = 3;     out.print("putfield2_quick <slot#" + code.getBytecodeU2(opc + 1) + ">"); break;
      // The static quick forms still resolve their operand as a pool field reference.
      case 210:              minSize = 3;     out.print("getstatic_quick "); printFieldReference(out, code, code.getBytecodeU2(opc + 1)); break;
      case 211:              minSize = 3;     out.print("putstatic_quick "); printFieldReference(out, code, code.getBytecodeU2(opc + 1)); break;
      case 212:              minSize = 3;     out.print("getstatic2_quick "); printFieldReference(out, code, code.getBytecodeU2(opc + 1)); break;
      case 213:              minSize = 3;     out.print("putstatic2_quick "); printFieldReference(out, code, code.getBytecodeU2(opc + 1)); break;

      // The two operand bytes are printed separately, as a method number and an argument count,
      // with no pool lookup.
      case 214:     minSize = 3; out.print("invokevirtual_quick <method#" + code.getBytecodeU1(opc + 1) + "> (" + code.getBytecodeU1(opc + 2) + " args)"); break;
      case 215:     minSize = 3; out.print("invokenonvirtual_quick "); printMethodReference(out, code, code.getBytecodeU2(opc + 1)); break;
      case 216:     minSize = 3; out.print("invokesuper_quick "); printMethodReference(out, code, code.getBytecodeU2(opc + 1)); break;
      case 217:     minSize = 3; out.print("invokestatic_quick "); printMethodReference(out, code, code.getBytecodeU2(opc + 1)); break;
      case 218:     minSize = 3; out.print("invokeinterface_quick <id#" + code.getBytecodeU2(opc+1) + ",guess#" + code.getBytecodeU1(opc+4) + "> (" + code.getBytecodeU1(opc + 3) + " args)"); break;
      case 219:     minSize = 3; out.print("invokevirtualobject_quick <method#" + code.getBytecodeU1(opc + 1) + "> (" + code.getBytecodeU1(opc + 2) + " args)"); break;
      // The second operand byte only controls whether ", nullcheck" is appended; zero adds
      // nothing.
      case 220:     minSize = 3; out.print("invokeignored_quick (" + code.getBytecodeU1(opc + 1) + " args" + (code.getBytecodeU1(opc + 2) == 0 ? "" : ", nullcheck") + ")"); break;
      case 221: {
                        Object type;
		        try {
			  type = definingClass.getConstantClass(code.getBytecodeU2(opc + 1));
		        } catch (MetaclassLoaderException ex) {
			  type = "<unresolved class>";
			}
			minSize = 3; out.print("new_quick " + type);
			break;
		      }

      // Quick array, cast and type-test forms resolve their pool class exactly as their ordinary
      // counterparts do.
      case 222: { 
                              Object type;
		              try {
			        type = definingClass.getConstantClass(code.getBytecodeU2(opc + 1));
		              } catch (MetaclassLoaderException ex) {
			        type = "<unresolved class>";
			      }
			      minSize = 3; out.print("anewarray_quick " + type + "[]");
			      break;
			    }
      case 223: { 
			     Object type;
		             try {
			       type = definingClass.getConstantClass(code.getBytecodeU2(opc + 1));
		             } catch (MetaclassLoaderException ex) {
			       type = "<unresolved array type>";
			     }
			     minSize = 4; out.print("multianewarray_quick " + type + " dimensions " + code.getBytecodeU1(opc + 3));
			     break;
			   }
      case 224: {
                              Object type;
		              try {
			        type = definingClass.getConstantClass(code.getBytecodeU2(opc + 1));
		              } catch (MetaclassLoaderException ex) {
			        type = "<unresolved type>";
			      }
			      minSize = 3; out.print("checkcast_quick " + type);
			      break;
			    }

      case 225: {
                               Object type;
		               try {
			         type = definingClass.getConstantClass(code.getBytecodeU2(opc + 1));
		               } catch (MetaclassLoaderException ex) {
			         type = "<unresolved type>";
			       }
			       minSize = 3; out.print("instanceof_quick " + type);
			       break;
			     }
      // The _w forms take a two-byte pool index and print through the ordinary reference printers.
      case 226:                          minSize = 3; out.print("invokevirtual_quick_w "); printMethodReference(out, code, code.getBytecodeU2(opc + 1)); break;
      case 227:                          minSize = 3; out.print("getfield_quick_w "); printFieldReference(out, code, code.getBytecodeU2(opc + 1)); break;
      case 228:                          minSize = 3; out.print("putfield_quick_w "); printFieldReference(out, code, code.getBytecodeU2(opc + 1)); break;

      case 229:                          out.print("nonnull_quick"); break;

      // An unrecognised opcode is reported by number and counted as one byte long, so decoding
      // resumes at the very next byte.
      default:                           out.print("// unknown opcode " + code.getBytecodeU1(opc)); break;
    }

    return minSize;
  }

  /**
   * Resolves a field reference from the defining class's pool and prints its type and qualified
   * name. On a loader failure the exception text is written to standard output, apart from out,
   * and out gets a placeholder that carries the pool index.
   */
  private static
  void printFieldReference(PrintStream out, Code code, int index) {
    try {
      Field field = code.getDefiningClass().getConstantField(index);
      out.print(field.getType() + " " + field.getQualifiedName());
    } catch (MetaclassLoaderException e) {
System.out.println("caught: " + e);
      out.print("<unresolvable reference to FieldRef " + index + ">");
    }
  }



  /**
   * Prints the resolved method's qualified name and a comma-separated parameter list with no
   * return type; a load failure is reported the same way as for field references.
   */
  private static
  void printMethodReference(PrintStream out, Code code, int index) {
    try {
      Method method = code.getDefiningClass().getConstantMethod(index);
      out.print(method.getQualifiedName() + "(");
      JavaType[] types = method.getParameterTypes();
      for (int i = 0; i < types.length; i++) {
        if (i > 0)
	  out.print(", ");
        out.print(types[i]);
      }
      out.print(")");
    } catch (MetaclassLoaderException e) {
System.out.println("caught: " + e);
      out.print("<unresolvable reference to MethodRef " + index + ">");
    }
  }


/*
 * returns the target bytecode offsets of branching instructions
 */
  private static
  int targetOffset(Code code, int opc) {
    // A signed 16-bit offset read just after the opcode is added to the opcode's own position: a
    // branch at 20 with operand -8 targets 12.
    return opc + code.getBytecodeI2(opc + 1);
  }

  private static
  int wideTargetOffset(Code code, int opc) {
    // The four-byte form works the same way, with a signed 32-bit offset read just after the
    // opcode.
    return opc + code.getBytecodeI4(opc + 1);
  }

/*
 * @return the value of n rounded up to the nearest multiple of m
 * This method requires m be a positive power of 2.
 */
  private static
  int alignTo(int n, int m) { /* returns the next multiple of m*/
      // Adding m - 1 and clearing the low bits rounds up: with m = 4, n = 11 gives 14 & ~3 = 12,
      // and n = 12 stays 12.
      return (n + m - 1) & ~(m - 1);
  }
}
