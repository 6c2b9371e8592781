/*
 * Multi-way branch for the JVM tableswitch: target i is taken when the selector equals lo + i, and
 * any other value goes to the default node. Printing lists each case label from lo upward, and
 * emit passes the selector location, lo, the target labels and the default label to the Java op
 * emitter.
 */
package cysaren.javaops;

import java.io.PrintWriter;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Emitter;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.ssakit.MultiBranch;
import cysaren.ssakit.Node;
import cysaren.ssakit.Value;
import cysaren.ssakit.VerificationException;

public class TableSwitch extends MultiBranch {

    public TableSwitch(Value selector, int lo, Node[] targets,
	    Node defaultNode) {
	super(selector, targets, defaultNode);
	this.lo = lo;
    }

    public String getName() {
	return "tableswitch";
    }
    
    public void verify() throws VerificationException {
    }

    public void printTo(PrintWriter stream) {
	stream.print("tableswitch (" + selector + ") { ");
	// Labels run consecutively from lo, so lo 10 with three targets prints cases 10, 11 and 12.
	for (int i = 0, label = lo; i < targets.length; i++, label += 1) {
	    stream.print("case " + label + ": "
		    + "goto " + targets[i] + "; ");
	}
	stream.print("default: goto " + defaultNode + "; }");
    }

    public void emit(Emitter emitter) throws CodeGenerationException {
	((JavaOpEmitter) emitter).tableSwitch(
		selector.getLocation(),
		lo,
		getTargetLabels(emitter),
		defaultNode.getLabel(emitter));
    }

    private int lo;
}
