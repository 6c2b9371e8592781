package cysaren.metajava.standalone;

import java.io.DataInput;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.Hashtable;

import cysaren.compiler.InternalCompilerError;
import cysaren.compiler.Type;
import cysaren.metajava.Code;
import cysaren.metajava.JavaType;
import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassFormatException;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.Method;
import cysaren.metajava.World;
import cysaren.metajava.common.Printing;

/** 
 *  Method member of a classfile
 */
class StandaloneMethod extends StandaloneMember implements Method, AttributeReader
{
    /*
     *  Method type, resolved lazily from the descriptor
     */
    private JavaType returnType;
    private JavaType[] parameters;

    /**
     *  Constructor
     *
     *  @param      definer the classfile defining this method
     *  @param      name the method name
     *  @param      parameters the method parameter types
     *  @param      returnType the method return type
     *  @param      flags the modifier flags
     */
    public StandaloneMethod(StandaloneMetaclass definer, String name, JavaType[] parameters, JavaType returnType, int flags) {
    	// Parameter and return types are supplied already resolved, so resolve() is never needed
    	// for a method built this way.
    	super(definer, name, flags);
    	this.parameters = parameters;
    	this.returnType = returnType;
    }

    /**
     *  Constructor
     *
     *  @param      definer the classfile defining this method
     *  @param      stream the classfile data stream
     *  @exception  MetaclassLoaderException if the method data is invalid
     *  @exception  IOException if the stream cannot be read
     */
    public StandaloneMethod(StandaloneMetaclass definer, DataInput stream) 
    	throws MetaclassLoaderException, IOException
    { 
    	// The types stay null until first asked for. Attributes follow the member header in the
    	// stream, so they must be read here, in this order.
    	super(definer, stream);
    	definer.readAttributes(this, stream);
    }

    /**
     *  Get the return type of this method
     *
     *  @return the return type
     *  @exception  MetaclassLoaderException if the return type is invalid
     */
    public JavaType getReturnType() throws MetaclassLoaderException {
    	// Lazy parse. resolve() rejects a null return type, so a successful call leaves this
    	// non-null.
    	if (returnType == null) {
    	    resolve();
    	}

    	return returnType;
    }

    /**
     *  Get the parameter types
     *
     *  @return the parameter types
     *  @exception  MetaclassLoaderException if the parameter types are invalid
     */

    public JavaType[] getParameterTypes() throws MetaclassLoaderException {
    	if (parameters == null) {
    	    resolve();
    	}

    	return parameters;
    }

    /**
     *  Parse the descriptor
     *
     *  @exception  MetaclassLoaderException if the descriptor is syntactically invalid
     */
    protected void resolve() throws MetaclassLoaderException {
    	// Both reads share one reader, so the return type is parsed from where the parameter list
    	// stopped. Swapping the two calls would misparse every descriptor.
    	Reader reader = new StringReader(getSignature());
    	World world = definer.world;
    	parameters = world.readParameters(reader, definer);
    	returnType = world.readTypeDescriptor(reader, definer);

    	try {
    	    // Leftover characters after the return type, or no return type at all, make the
    	    // descriptor invalid.
    	    if (reader.read() != -1 || returnType == null) {
        		throw new MetaclassFormatException("invalid method signature: " + getSignature());
    	    }
    	} catch (IOException e) {
    	    // A StringReader over an existing string is not expected to fail, so any IOException
    	    // is rewrapped as a loader error.
    	    throw new MetaclassLoaderException("unexpected exception: " + e);
    	}
    }

    /**
     *  Get the metaclass version of the method signature
     *
     *  @return the type descriptor (not the Java language version)
     */
    public String getSignature() {
    	return descriptor;
    }

    /**
     *  Check if the type signature of this type matches the given signature
     *
     *  @param      signature the expected type signature
     *  @return true if the signatures match
     */
    boolean descriptorMatches(String signature) {
    	// Exact string comparison of raw descriptors; no types are resolved.
    	return descriptor.equals(signature);
    }

    /**
     *  Test whether two methods may be compatible in a classfile
     *
     *  @param      method the method to be compared
     *  @return true if the methods may be compatible
     */
    public boolean compatible(Method method) {
    	// Only name and descriptor are compared. Flags and defining class are ignored, and any
    	// other Method implementation is never compatible.
    	return method instanceof StandaloneMethod
    		&& name.equals(((StandaloneMethod) method).name)
    		&& descriptor.equals(((StandaloneMethod) method).descriptor);
    }

    /**
     *  Test if this method is a static initializer
     *
     *  @return true if this method is a static initializer
     */
    public boolean  isStaticInitializer() {
    	return getName().equals("<clinit>");
    }

    /**
     *  Test if this method is a constructor
     *
     *  @return true if this method is a constructor
     */
    public boolean isConstructor() {
    	return getName().equals("<init>");
    }

    /**
     *  Get a string representation of this method
     *
     *  @return string representation
     */
    @Override
    public String toString() {
    	return "method " + getName();
    }

    /*
     *  Attribute handling
     */
    static private Hashtable attributeTable = new Hashtable();
    static {
    	// Shared by all methods. Each handler casts the target to StandaloneMethod, so this table
    	// only serves method attributes.
    	attributeTable.put("Exceptions", new AttributeHandler() {
    	    public void read(StandaloneMetaclass definer, Object object, DataInput stream, int length)
   	    		throws IOException, MetaclassLoaderException
    	    {
    	    	((StandaloneMethod) object).readExceptions(stream, length);
    	    }
    	});

    	attributeTable.put("Code", new AttributeHandler() {
    	    public void read(StandaloneMetaclass definer, Object object, DataInput stream, int length)
   	    		throws IOException, MetaclassLoaderException
    	    {
    	    	((StandaloneMethod) object).readCode(stream, length);
    	    }
    	});
    }

    /*
     *  Exceptions attribute handling
     */
    private Object  exceptions;	// int[] (before resolution) or Metaclass[] (after resolution)
    /**
     * Cached union of the declared exception classes. It stays null when the method declares none.
     */
    private Type    exceptionType;

    /**
     *  Get the meta class of the exceptions thrown by this method
     *
     *  @return the exception classes
     *  @exception  MetaclassLoaderException if an exception class is invalid
     */
    private Metaclass[] getExceptions() throws MetaclassLoaderException {

    	// Converts the pool indices to classes once, in place; later calls return the cached
    	// array. No Exceptions attribute gives an empty array.
    	if (exceptions == null) {
    	    // no exceptions thrown
    	    exceptions = new Metaclass[0];
    	} else if (exceptions instanceof int[]) {
    	    int[] v = (int[]) exceptions;
    	    Metaclass c = getDefiningClass();
    	    Metaclass e[] = new Metaclass[v.length];
    	    for (int i = 0; i < v.length; i++) {
                    e[i] = (Metaclass) c.getConstantClass(v[i]);
            }
    	    exceptions = e;
    	}

    	return (Metaclass[]) exceptions;
    }

    /**
     *  Return a Type representing the exceptions thrown by this method
     *
     *  @return the exception type
     *  @exception  MetaclassLoaderException if an exception class is invalid
     */
    public Type getExceptionType() throws MetaclassLoaderException {

    	if (exceptionType == null) {
	        // Folded left: exceptions A, B, C give A.union(B).union(C). With none declared nothing
	        // is cached and null is returned.
	        Metaclass[] exceptions = getExceptions();
	    	if (exceptions.length != 0) {
	    	    Type t = exceptions[0];
	    	    for (int i = 1; i < exceptions.length; i++) {
	                t = t.union(exceptions[i]);
	    	    }
	    	    exceptionType = t;
	    	}
    	}

    	return exceptionType;
    }

    /**
     *  Read the Exceptions attribute for this method
     *
     *  @param      stream the data stream
     *  @param      length the Exceptions attribute length
     *  @exception  MetaclassLoaderException if an exception class is invalid
     *  @exception  IOException if a byte cannot be read from the stream
     */
    void readExceptions(DataInput stream, int length) 
    	throws MetaclassLoaderException, IOException 
    {
    	// The attribute holds a u2 count followed by that many u2 constant pool class indices.
    	// They stay unresolved until getExceptions().
    	check(exceptions == null, this + ": Exceptions attribute appears twice");

    	int e[] = new int[stream.readUnsignedShort()];
    	for (int i = 0; i < e.length; i++) {
    	    e[i] = stream.readUnsignedShort();
    	}

    	exceptions = e;
    }

    /*
     *  Code attribute handling
     */
    private Code    code;

    /**
     *  Get the code for this method
     *
     *  @return the code
     */
    public Code getCode() {
    	return code;
    }

    /**
     *  Read the code of this method
     *
     *  @param      stream the data stream
     *  @param      length the Code attribute length
     *  @exception  MetaclassLoaderException if an exception class is invalid
     *  @exception  IOException if an invalid stream is detected
     */
    void readCode(DataInput stream, int length) 
    	throws MetaclassLoaderException, IOException 
    {
    	// All three checks come before the body is read. Code must appear at most once, and never
    	// on abstract or native methods.
    	check(code == null, this + ": Code attribute appears twice");
    	check(!isAbstract(), this + ": abstract method has Code");
    	check(!isNative(), this + ": native method has Code");

    	code = new StandaloneCode(definer, stream);
    }

    /**
     *  Get the attribute handled for this class
     *
     *  @param      name the attribute name
     *  @return the attribute handler, or null if no such handler exists
     */
    public AttributeHandler attributeHandler(String name) {
    	// Unknown attribute names give null from the table.
    	return (AttributeHandler) attributeTable.get(name);
    }

    /**
     *  Test if this method goes in the method table
     *
     *  @return true if this method goes in the method table
     */
    public boolean  inMethodTable() {
    	// Only instance methods that are neither constructors nor private take a slot.
    	return !isStatic() && !isConstructor() && !isPrivate();
    }

    /*
     *  Method table index
     */
    private int methodTableIndex = -1;

    /**
     *  Get method table index for this method
     *
     *  @return method table index (>= 0)
     */
    public int getMethodTableIndex() {
    	if (!inMethodTable()) {
    	    throw new InternalCompilerError(this + ": not in method table");
    	}

    	int index = methodTableIndex;
    	if (index < 0) {
    	    throw new InternalCompilerError(this + ": invalid method table index " + index);
    	}

    	return index;
    }

    /**
     *  Set the method table index for this method
     *
     *  @param      index the method table index (>= 0)
     */
    public void setMethodTableIndex(int index) {
    	if (!inMethodTable()) {
    	    throw new InternalCompilerError(this + ": not in method table");
    	}

    	if (index < 0) {
    	    throw new InternalCompilerError("invalid method table index " + index);
    	}

    	methodTableIndex = index;
    }

    public int getMethodEntryIndex() {
    	throw new InternalCompilerError("method entry indices not yet available in metajava.standalone");
    }

    public void printTo(PrintStream out) {
    	Printing.printMethod(out, this, 0);
    }

}
