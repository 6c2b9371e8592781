/*
 * Represents a reference cast that is emitted only as a copy from source to dest; its effect on
 * analysis is that computeType gives dest the target reference type. verify requires the source
 * type to be compatible with that target. As a NullCheckOp it forwards null or non-null facts
 * about its source to every reader of dest that is itself a NullCheckOp, so such facts pass
 * through the cast.
 */
package cysaren.javaops;

import java.io.PrintWriter;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.CompilerObject;
import cysaren.compiler.Emitter;
import cysaren.compiler.PotentialType;
import cysaren.metajava.ReferenceType;
import cysaren.ssakit.Reader;
import cysaren.ssakit.UnaryOp;
import cysaren.ssakit.Value;
import cysaren.ssakit.Variable;
import cysaren.ssakit.VerificationException;
import cysaren.util.Vector;

/**
 * The cast operation <I>x<SUB>1</SUB></I> = (<I>T</I>) <I>x<SUB>0</SUB></I>
 * is emitted as a copy. It also carries the reference type <I>T</I>, which
 * becomes the type of <I>x<SUB>1</SUB></I> during type analysis.
 */
public class Cast extends UnaryOp implements NullCheckOp {
    /**
     * Target reference type; computeType returns it as dest's type.
     */
    ReferenceType type;

public Cast(Variable result, ReferenceType type, Value source)
{
    super(result, source);
    this.type = type;
}

public void printExpression(PrintWriter stream)
{
    stream.print("(" + type + ") " + source);
}

public void emit(Emitter emitter) throws CodeGenerationException
{
    // No runtime type check is emitted here; the cast is a plain copy of locations.
    emitter.copy(dest.getLocation(), source.getLocation());
}

protected PotentialType computeType()
{
    return type;
}

public void verify() throws VerificationException
{
    if (!source.getType().isCompatible(type)) {
        throw new VerificationException(this);
	}
}

public void valueIsNull(Value source) {
    // A deleted cast ignores the notification.
    if (wasDeleted()) return;
    CompilerObject.assert_(source == this.source);
    // Readers are gathered into a separate list before any is notified, so the notifications run
    // over a fixed set.
    Vector dereferencers = new Vector();
    for (int i = dest.getReaderCount() - 1; i >= 0; i--) {
	Reader reader = dest.getReader(i);
	if (reader instanceof NullCheckOp) {
	    dereferencers.add(reader);
	    }
	}
    int n = dereferencers.size();
    for (int i = 0; i < n; i++) {
	NullCheckOp dereferencer = (NullCheckOp) dereferencers.get(i);
	// Forwards with dest, since the readers use the cast's result, not its source.
	dereferencer.valueIsNull(dest);
	}
}

public void valueIsNotNull(Value source) {
    // Same steps as valueIsNull, forwarding the non-null fact instead.
    if (wasDeleted()) return;
    CompilerObject.assert_(source == this.source);
    Vector dereferencers = new Vector();
    for (int i = dest.getReaderCount() - 1; i >= 0; i--) {
	Reader reader = dest.getReader(i);
	if (reader instanceof NullCheckOp) {
	    dereferencers.add(reader);
	    }
	}
    int n = dereferencers.size();
    for (int i = 0; i < n; i++) {
	NullCheckOp dereferencer = (NullCheckOp) dereferencers.get(i);
	dereferencer.valueIsNotNull(dest);
	}
}

}
