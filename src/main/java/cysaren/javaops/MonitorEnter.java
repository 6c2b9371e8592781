/*
 * A monitor statement whose emit passes the object's location to JavaOpEmitter.enterMonitor. Its
 * name "monitorEnter" is what MonitorOp.printTo prints before the object.
 */
package cysaren.javaops;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Emitter;
import cysaren.compiler.java.JavaOpEmitter;
import cysaren.ssakit.Value;

/**
 * Enters the monitor of an object.
 */
public class MonitorEnter extends MonitorOp {

    public MonitorEnter(Value object) {
        super(object);
    }

    public String getName() {
        return "monitorEnter";
    }

    public void emit(Emitter emitter) throws CodeGenerationException {
        ((JavaOpEmitter)emitter).enterMonitor(object.getLocation());
    }
}
