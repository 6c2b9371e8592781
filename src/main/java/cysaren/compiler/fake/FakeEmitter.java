/*
 * Renders each emitter request as one line of readable pseudo-assembly on a PrintStream: procedure
 * headers, labels, copies, jumps, calls, constant loads and returns. Locations and labels print
 * through their toString, and body lines are indented two spaces so labels and entry headers stand
 * out.
 */
package cysaren.compiler.fake;

import cysaren.compiler.Emitter;
import cysaren.compiler.Frame;
import cysaren.compiler.Label;
import cysaren.compiler.Location;
import cysaren.compiler.Type;
import cysaren.ssakit.Node;

/**
 * Emitter implementation for FakeMachine.
 */

public class FakeEmitter
   implements Emitter
{
	/**
	 * Counter for unnamed labels; each newLabel() call uses it and then increments it, giving
	 * label0, label1 and so on for this emitter.
	 */
	private int anon;
	private java.io.PrintStream stream;
	
	public FakeEmitter(java.io.PrintStream stream, Frame frame) {
		this.stream = stream;
	}
	
	public void printMessage(String message) {
		stream.println("  print(\"" + message + "\")");
	}

	public void breakpoint(String message) {
		stream.println("  break(\"" + message + "\")");
	}
	
	public void comment(String string) {
		stream.println("  // " + string);
	}
	
	public Label newLabel() {
		return new FakeLabel("label" + anon++);
	}

	public Label newLabel(String name) {
		return new FakeLabel(name);
	}
	
	/**
	 * Prints the header with comma-separated parameters, e.g. parameters arg@0 and arg@4 for f
	 * give f(arg@0, arg@4).
	 */
	public void entry(String name, Location[] parameters) {
		stream.print(name + "(");
		for (int i = 0; i < parameters.length; i++)
		{
			if (i > 0) stream.print(", ");
			stream.print(parameters[i]);
		}
		stream.println(")");
	}
	
	public void end() {}

	/**
	 * The types array is not printed; with no return values the line is just "return" followed by
	 * a space.
	 */
	public void returnAndExit(Type[] types, Location[] returnValues) {
		stream.print("  return ");
		for (int i = 0; i < returnValues.length; i++)
		{
			if (i > 0) stream.print(", ");
			stream.print(returnValues[i]);
		}
		stream.println();
	}
	
	public void label(Label label) {
		stream.println(label + ":");
	}
	
	public void copy(Location dest, Location source) {
		stream.println("  " + dest + " := " + source);
	}
	
	public void jump(Label dest) {
		stream.println("  goto " + dest);
	}
	
	/**
	 * The target is printed through the node's own toString rather than through a Label.
	 */
	public void ifZeroJump (Location value, Node dest) {
		stream.println("  if (" + value + " == 0) goto " + dest);
	}
	
	public void ifNotZeroJump (Location value, Node dest) {
		stream.println("  if (" + value + " != 0) goto " + dest);
	}

	public void binaryOp (Location dest, Location source1,
			String name, Location source2) {
		stream.println("  " + dest + " := " + source1
				+ " " + name + " " + source2);
	}
	
	public void call (String name, Location[] sources) {
		stream.print("  " + name + "(");
		for (int i = 0; i < sources.length; i++)
		{
			if (i > 0) stream.print(", ");
			stream.print(sources[i]);
		}
		stream.println(")");
	}
	
	public void loadConstant (Location dest, int value) {
		stream.println("  " + dest + " := " + value);
	}
	
	public void markLoopEntry () {
		stream.println("  <loop entry>");
	}
}
