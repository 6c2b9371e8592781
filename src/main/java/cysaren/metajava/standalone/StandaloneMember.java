/*
 * Base for members that are read from a class file or built from given values, holding the
 * defining class, name, access flags and descriptor. Subclasses supply resolve for the state that
 * depends on the descriptor. The access queries test JVM access-flag bits, and format checks are
 * forwarded to the defining class.
 */
package cysaren.metajava.standalone;

import java.io.DataInput;
import java.io.IOException;

import cysaren.metajava.Flag;
import cysaren.metajava.Member;
import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassFormatException;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.World;

abstract class StandaloneMember
implements 		Member,
				Flag {

	protected StandaloneMetaclass definer;
	protected String name;
	private int 				   flags;

	/**
	 * Set only by the stream constructor; members built from explicit values leave it null.
	 */
	protected String               descriptor;

	protected StandaloneMember (StandaloneMetaclass definer,
								String name,
								int flags) {
		this.definer = definer;
		this.name = name;
		this.flags = flags;
	}

	protected StandaloneMember (StandaloneMetaclass c, DataInput stream)
		throws MetaclassLoaderException, IOException {
		this.definer = c;
		// The order matches a class-file member entry: access flags, name index, descriptor index,
		// each an unsigned 16-bit value; both indexes resolve through the class's constant pool.
		flags = stream.readUnsignedShort();
		name = c.getConstantName(stream.readUnsignedShort());
		descriptor = c.getConstantName(stream.readUnsignedShort());
	}

	/**
	 * Resolves the state that depends on the descriptor.
	 */
	protected abstract void resolve()
	throws MetaclassLoaderException;

	////////////////////////////////////////////////////////////////////////////
	//
	//	Implements Member
	//

	public final Metaclass getDefiningClass ()		{ return definer; 	}

	public String getName ()						{ return name; 		}

	public String getQualifiedName () {
		// String.valueOf turns a class name that is not yet set into the text null instead of
		// failing.
		return new StringBuffer(String.valueOf(definer.getName()))
					.append(".")
					.append(getName())
					.toString();
	}

	public World getWorld () {
		return definer.getWorld();
	}

	////////////////////////////////////////////////////////////////////////////
	//
	//	Access flags
	//

	public boolean isStatic ()						{ return (flags & 0x8)           != 0; }
	public boolean isFinal ()						{ return (flags & 0x10)          != 0; }
	public boolean isVolatile ()					{ return (flags & 0x40)          != 0; }
	public boolean isTransient ()					{ return (flags & 0x80)          != 0; }
	public boolean isSynchronized ()				{ return (flags & 0x20)          != 0; }
	public boolean isNative ()						{ return (flags & 0x100)         != 0; }
	public boolean isAbstract ()					{ return (flags & 0x400)         != 0; }
	public boolean isPrivate ()						{ return (flags & 0x2)           != 0; }
	public boolean isProtected ()					{ return (flags & 0x4)           != 0; }
	public boolean isPublic ()						{ return (flags & 0x1)           != 0; }
	/**
	 * True when none of the public, private or protected bits (0x1, 0x2, 0x4) is set; for example,
	 * flags 0x18 (static final) give package access.
	 */
	public boolean isDefaultAccess ()				{ return (flags & 0x7)           == 0; }
	/**
	 * Returns the modifier with a trailing space, ready to prefix a declaration, or an empty
	 * string for package access; accessLevel below differs only in naming package access.
	 */
	public String  accessibility () {
		return   isPrivate()? "private "
		: isProtected()? "protected "
		: isPublic()? "public "
		:               "";
	}
	public String accessLevel () {
		return   isPrivate()? "private "
		: isProtected()? "protected "
		: isPublic()? "public "
		:               "package";
	}

	////////////////////////////////////////////////////////////////////////////
	//
	// 	Error checking
	//

	final void check (boolean assertion)
	throws MetaclassFormatException {
		definer.check(assertion);
	}

	final void check (boolean assertion, String message)
	throws MetaclassFormatException {
		definer.check(assertion, message);
	}

}
