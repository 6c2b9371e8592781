/*
 * Models a field of a class, either read from a class file or built directly from a name, type and
 * flags. A stream-built field reads its member header through StandaloneMember and then its
 * attributes, of which only ConstantValue is handled; its JavaType is parsed from the descriptor
 * on first request. The instance offset is filled in by the world's layout policy, which is
 * started lazily through the defining class, and it may be set only once per field.
 */
package cysaren.metajava.standalone;

import java.io.DataInput;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Hashtable;

import cysaren.compiler.InternalCompilerError;
import cysaren.metajava.Field;
import cysaren.metajava.JavaType;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.common.Printing;

class StandaloneField
extends			StandaloneMember
implements		Field,
				AttributeReader {

	private JavaType 	type;

	public StandaloneField (StandaloneMetaclass definer,
							String name,
							JavaType type,
							int flags) {
		super(definer, name, flags);
		this.type = type;
	}

	public StandaloneField (StandaloneMetaclass definer, DataInput stream)
		throws MetaclassLoaderException, IOException {
		super(definer, stream);
		// Attributes follow the name and descriptor indexes in the stream, so the super
		// constructor must consume those first; readAttributes skips attributes with no handler.
		definer.readAttributes(this, stream);
	}

	public JavaType getType() throws MetaclassLoaderException {
		// Fields built with an explicit type skip parsing; stream-built ones parse the descriptor
		// here on first use and keep the result.
		if (type == null)
			resolve();
		return type;
	}

	protected void resolve() throws MetaclassLoaderException {
		type = definer.world.parseType(descriptor, definer);
	}

	public String toString() {
		return new StringBuffer("field ").append(getName()).toString();
	}

	////////////////////////////////////////////////////////////////////////////


	public AttributeHandler attributeHandler(String name) {
		return (AttributeHandler)attributeTable.get(name);
	}

	void readConstantValue(DataInput stream, int length)
	throws MetaclassLoaderException, IOException {
		check(length == 2, "ConstantValue length must be 2");
		// The two bytes are a constant pool index, and the pooled value becomes the field's
		// constant, so hasConstantValue becomes true only after this attribute is read.
		constantValue = definer.getConstantValue(stream.readUnsignedShort());
	}

	public boolean hasConstantValue() {
		return constantValue != null;
	}

	public Object getConstantValue() {
		return constantValue;
	}

	////////////////////////////////////////////////////////////////////////////
	//
	//  Attribute state

	private static Hashtable attributeTable = new Hashtable();
	private Object constantValue;

	////////////////////////////////////////////////////////////////////////////
	//
	//	Attribute handlers

	static {
		// This table is shared by all fields: attributeHandler looks names up here, and the
		// handler casts the reader object back to StandaloneField.
		attributeTable.put("ConstantValue",
							new AttributeHandler () {
			public void read (StandaloneMetaclass definer, Object object,
									DataInput stream, int length)
					throws IOException, MetaclassLoaderException {
				((StandaloneField) object).readConstantValue(stream, length);
			}
		});
	}

	////////////////////////////////////////////////////////////////////////////
	//
	//	Field layout

	private static final int	NO_OFFSET = -1;
	private int instanceOffset = NO_OFFSET;

	public void setInstanceOffset (int offset) {
		// Setting the same offset again is accepted, so a layout policy may run twice; a different
		// value, a static field or a negative offset is rejected.
		if (instanceOffset != NO_OFFSET)
			if (instanceOffset == offset)
				return;
			else
				throw new InternalCompilerError("offset already set for "
													+ this);
		else if (isStatic())
			throw new InternalCompilerError("can not set offsets for "
												+ "static fields");
		else if (offset < 0)
			throw new InternalCompilerError(offset
												+ ": invalid field offset");
		else
			instanceOffset = offset;
	}

	public int getInstanceOffset()
    throws MetaclassLoaderException {
		if (instanceOffset == NO_OFFSET)
			if (isStatic())
				throw new InternalCompilerError("offsets not available for "
													+ "static fields");
			else {
				// The layout policy is expected to call setInstanceOffset on this field; if it
				// does not, the check below reports it.
				definer.layoutFields();
				StandaloneWorld world = (StandaloneWorld)definer.getWorld();
				if (instanceOffset == NO_OFFSET)
					throw new InternalCompilerError("offset for "
														+ this
														+ " not set by "
														+ "layout policy");
			}
		return instanceOffset;
	}

	public void printTo (PrintStream s) {
		Printing.printField(s, this, 0);
	}

}
