package cysaren.javaops;

import java.util.Enumeration;
import java.util.Hashtable;

import cysaren.compiler.CompilationException;
import cysaren.compiler.InternalCompilerError;
import cysaren.compiler.Type;
import cysaren.metajava.ArrayType;
import cysaren.metajava.Field;
import cysaren.metajava.JavaType;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.ssakit.Flowgraph;
import cysaren.ssakit.Op;
import cysaren.ssakit.Phase;
import cysaren.util.Vector;

/**
 * The ConstantFieldDetection phase finds loads in a flowgraph whose
 * values are not changed by the flowgraph:
 *
 * <ol>
 * <li>A field load of a non-volatile field that is never written.
 * <li>An array load whose element type category is never the target
 * of an array store.
 * </ol>
 *
 * Such loads are marked pure.
 *
 * <p>Field loads are recorded in a hashtable keyed by field; a field
 * store marks the field as written.  Array loads are recorded in
 * vectors indexed by element type category; an array store of that
 * category discards its vector.
 *
 * <p>Since an invoked method or a monitor operation could change
 * the loaded values, the traversal is abandoned when one is found,
 * and nothing is marked.
 */
public class ConstantFieldDetection extends Phase {

    public static void apply(Flowgraph flowgraph) throws CompilationException {
	new ConstantFieldDetection(flowgraph).run();
    }

    /**
     * Every category starts with an empty vector. A null slot later means an array store of that
     * category was seen.
     */
    private ConstantFieldDetection(Flowgraph flowgraph) {
	super(flowgraph);
	for (int i = 0; i < pureArrayLoads.length; i++)
	    pureArrayLoads[i] = new Vector();
    }

    protected void visitFlowgraph() throws CompilationException {
	try {
	    traverseNodes(flowgraph);
	    // Marking waits until the whole flowgraph has been traversed, because a store found later
	    // can still disqualify loads recorded earlier.
	    markFields();
	    for (int i = 0; i < MAX_TYPE_CATEGORY; i++) {
		Vector loads = pureArrayLoads[i];
		if (loads != null)
		    markArrayLoads(loads);
	    }
	} catch (AbandonTraversal abandon) {
	    // quit without marking anything
	}
    }

    protected void visitOp(Op op) throws CompilationException {
	if (op instanceof FieldOp) {
	    Field field = ((FieldOp) op).getField();
	    if (op instanceof FieldGetter) {
		addGetter(field, (FieldGetter) op);
	    } else {
		markAsWritten(field);
	    }
	} else if (op instanceof ArrayStore) {
	    int n = elementTypeCategory(((ArrayStore) op).getArrayType());
	    // The slot stays null for the rest of the traversal, so later loads of this category are
	    // not recorded either.
	    pureArrayLoads[n] = null;		// cannot be pure
	} else if (op instanceof ArrayLoad) {
	    int n = elementTypeCategory(((ArrayLoad) op).getArrayType());
	    if (pureArrayLoads[n] != null)
		pureArrayLoads[n].add(op);
	} else if (op instanceof InvokeOp
		   || op instanceof MonitorEnter
		   || op instanceof MonitorExit) {
	    throw AbandonTraversal.ABANDON;
	}
    }

    /**
     * A field's table entry is absent, a single getter, a Vector of getters, or WRITTEN. The first
     * getter is stored alone and becomes a Vector when a second one arrives.
     */
    private void addGetter(Field field, FieldGetter op) {
	// Ignore volatile fields and loads already known pure
	if (field.isVolatile() || op.isPure())
	    return;
	// Detect unchanged fields
	Object entry = fieldTable.get(field);
	// WRITTEN is final for a field: getters seen after a store are dropped.
	if (entry == WRITTEN)
	    return;
	else if (entry == null)
	    fieldTable.put(field, op);
	else if (entry instanceof Vector)
	    ((Vector) entry).add(op);
	else {
	    Phase.assert_(entry instanceof GetField
			  || entry instanceof GetStatic);
	    Vector vector = new Vector();
	    vector.add(entry);
	    vector.add(op);
	    fieldTable.put(field, vector);
	}
    }

    // Called for every FieldOp that is not a getter
    private void markAsWritten(Field field) {
	// Replaces any getters already recorded, so none of them are marked.
	fieldTable.put(field, WRITTEN);
    }

    private Hashtable fieldTable = new Hashtable();
    
    /**
     * Sentinel compared by identity. Being a fresh private object, it can never be a recorded
     * getter or Vector.
     */
    private static final Object WRITTEN = new Object();

    private void markFields() {
	Enumeration e = fieldTable.keys();
	while (e.hasMoreElements()) {
	    Field field = (Field) e.nextElement();
	    Object entry = fieldTable.get(field);
	    if (entry == WRITTEN) {
		continue;
	    } else if (entry instanceof Vector) {
		Vector vector = (Vector) entry;
		int size = vector.size();
		for (int i = 0; i < size; i++)
		    ((FieldGetter) vector.get(i)).setPure();
	    } else
		((FieldGetter) entry).setPure();
	}
    }



    /**********************************************************************
     *
     * Array Detection.  Volatility is not checked for array loads.
     *
     **********************************************************************/

    //
    // We need to be able to distinguish between array types and assign
    // different vectors to each array load type.  This constant is one
    // more than the maximum category computed by typeCategory(JavaType),
    // which are the 8 primitive types plus reference.
    //
    private static final int MAX_TYPE_CATEGORY = 9;

    /**
     * All reference types share category 0, so a store into any reference array disqualifies loads
     * from every reference array.
     */
    private int typeCategory(JavaType type) {
	if (type.isReference())
	    return 0;
	else if (type == JavaType.INT)
	    return 1;
	else if (type == JavaType.LONG)
	    return 2;
	else if (type == JavaType.FLOAT)
	    return 3;
	else if (type == JavaType.DOUBLE)
	    return 4;
	else if (type == JavaType.CHAR)
	    return 5;
	else if (type == JavaType.SHORT)
	    return 6;
	else if (type == JavaType.BYTE)
	    return 7;
	else if (type == JavaType.BOOLEAN)
	    return 8;
	else
	    throw new InternalCompilerError("bad array element type " + type);
    }

    private int elementTypeCategory(Type arrayType)
	throws MetaclassLoaderException {

	return typeCategory(((ArrayType) JavaType.forType(arrayType))
			    .getElementType());
    }

    // Vectors containing loads for all array element types.
    private final Vector[] pureArrayLoads = new Vector[MAX_TYPE_CATEGORY];

    private void markArrayLoads(Vector ops) {
	int n = ops.size();
	for (int i = 0; i < n; i++)
	    ((ArrayLoad) ops.get(i)).setPure();
    }



    /**
     * Unchecked so it can leave visitOp and traverseNodes without being declared. The one shared
     * instance is thrown each time.
     */
    private static class AbandonTraversal extends RuntimeException {
	
	static final AbandonTraversal ABANDON = new AbandonTraversal();
    }

}
