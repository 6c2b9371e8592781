package cysaren.ssakit;

import java.io.PrintWriter;

import cysaren.compiler.CompilerObject;

/**
 * A copy that is deleted, together with the readers of its result,
 * when its source turns out to be undefined.
 */
public class CopyIfDefined extends Copy
{
	public CopyIfDefined( SSAVariable dest, Value source )
	{
		super( dest, source );
	}

	public void printExpression( PrintWriter stream )
	{
		stream.print( source + " // if defined" );
	}


	void undefinedSource( int index ) throws VerificationException
	{
		// A copy has only one source, at index 0.
		CompilerObject.assert_( index == 0 );
		deleteBecauseUndefined();
	}

	private void deleteBecauseUndefined()
	{
		SSAVariable var = (SSAVariable)dest;
		// Readers are walked from the end, so deleting one doesn't shift the indexes still to
		// visit.
		for ( int i = var.getReaderCount() - 1;  i >= 0;  i -- )
		{
			SimpleOp op = (SimpleOp)var.getReader( i );
			// Every reader must be a side-effect-free SimpleOp; otherwise InvalidFlowgraph is
			// thrown.
			if ( !op.isSideEffectFree() )
				throw new InvalidFlowgraph(
					"CopyIfDefined value used in side-effecting operation" );
			op.delete();
		}

		delete();
	}

}
