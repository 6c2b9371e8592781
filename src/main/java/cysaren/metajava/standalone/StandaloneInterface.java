/*
 * Represents a class-file type whose interface flag is set: it counts as a supertype of any
 * reference type that implements it, as well as of whatever the general metaclass check accepts,
 * and it implements itself.
 */
package cysaren.metajava.standalone;

import cysaren.compiler.Type;
import cysaren.metajava.Metaclass;
import cysaren.metajava.ReferenceType;

class StandaloneInterface extends StandaloneMetaclass {

	StandaloneInterface (StandaloneWorld metajava,
						ConstantPool pool,
						int flags) {
		super(metajava, pool, flags);
	}

	public boolean isInterface()	{					return true; }

    public boolean isSupertype(Type sub) {
        if (super.isSupertype(sub))
            return true;
        else
            return (sub instanceof ReferenceType) &&
                   ((ReferenceType)sub).implementsInterface(this);
    }

	public boolean implementsInterface (Metaclass type) {
		if (type == this)    return true;
		else                 return super.implementsInterface(type);
	}

}
