/*
 * A multi-way branch that carries parallel arrays of case values and target nodes plus a default
 * node. printTo renders it as text, for example "lookupswitch (v) { case 3: goto B1; default: goto
 * B2; }". emit hands the selector location, the case values, the target labels and the default
 * label to a JavaOpEmitter.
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

/**
 * Java bytecode lookupswitch instruction
 */
public class LookupSwitch extends MultiBranch {

    /**
     * targetValues[i] is the case value that jumps to targets[i]. printTo indexes both arrays with
     * the same i up to targets.length, so this array needs at least that many entries.
     */
    private int[] targetValues;

    public LookupSwitch(Value selector,
                        int[] targetValues,
                        Node[] targets,
                        Node defaultNode)
    {
        super(selector, targets, defaultNode);
        this.targetValues = targetValues;
    }

    public String getName() {
        return "lookupswitch";
    }

    public void verify() throws VerificationException {
    }

    public void printTo(PrintWriter stream) {
        stream.print("lookupswitch (" + selector + ") { ");
        for (int i = 0; i < targets.length; i++) {
            stream.print("case " + targetValues[i]
                         + ": goto " + targets[i] + "; ");
        }
        stream.print("default: goto " + defaultNode + "; }");
    }

    /**
     * The cast means emit works only with a JavaOpEmitter; any other emitter raises
     * ClassCastException.
     */
    public void emit(Emitter emitter) throws CodeGenerationException {
        ((JavaOpEmitter)emitter).lookupSwitch(selector.getLocation(),
                                              targetValues,
                                              getTargetLabels(emitter),
                                              defaultNode.getLabel(emitter));
    }
}
