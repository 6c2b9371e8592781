/*
 * A monitor statement whose emit passes the object's location to JavaOpEmitter.exitMonitor. Its
 * name "monitorExit" is what MonitorOp.printTo prints before the object.
 */
package cysaren.javaops;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Emitter;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.ssakit.Value;

/**
 * Exits the monitor of an object.
 */
public class MonitorExit extends MonitorOp {
    public MonitorExit(Value object) {
        super(object);
    }

    public String getName() {
        return "monitorExit";
    }

    public void emit(Emitter emitter) throws CodeGenerationException {
        ((JavaOpEmitter)emitter).exitMonitor(object.getLocation());
    }
}
