/*
 * Copy instruction that moves one value into a variable. Emission writes nothing when source and
 * destination already share a location. During SSA conversion, pushSSADefs makes readers of dest
 * see the source variable; popSSADefs pops dest's definition and deletes the copy.
 */
package cysaren.ssakit;

import java.io.PrintWriter;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Emitter;
import cysaren.compiler.Location;
import cysaren.compiler.PotentialType;

/**
 * This class represents copy instructions.
 */

public class Copy extends UnaryOp {

	public Copy( Variable dest, Value source )
	{
		super( dest, source );
	}


	// -------------------------------------------------------------------
	// Printing
	// -------------------------------------------------------------------


	public void printExpression( PrintWriter stream )
	{
		source.printTo( stream );
	}


	// -------------------------------------------------------------------
	// Attributes
	// -------------------------------------------------------------------


	public void emit( Emitter emitter ) throws CodeGenerationException
	{
		Location d = dest.getLocation();
		Location s = source.getLocation();
		// Coalesced copies share one location and need no move.
		if ( d != s )
			emitter.copy( d, s );
	}


	public void verify()
	{
		/* nothing */
	}

	protected PotentialType computeType()
	{
		return source.getPotentialType();
	}

	void pushSSADefs()
	{
		// SSA conversion requires the source to be an SSA variable.
		if ( !( source instanceof SSAVariable ) )
		{
			throw new InvalidFlowgraph(
				this + ": " + source + " is not an SSA variable" );
		}
		SSAVariable var = (SSAVariable)source;
		if ( dest instanceof SimpleSSAVariable )
		{
			SimpleSSAVariable target = (SimpleSSAVariable)dest;
			// A simple SSA destination is replaced outright, so its readers use var directly.
			target.replaceUses( var );
			target.removeExternalReference();
		}
		else
		{
			// Otherwise var is pushed as dest's current SSA value, and var gains the external
			// reference that dest's readers now hold.
			dest.pushSSAReplacement( var );
			var.addExternalReference();
		}
	}

	void popSSADefs()
	{
		dest.popSSADef();
		// Deleting after the pop leaves dest's definition stack as it was before the push.
		delete();
	}
}
