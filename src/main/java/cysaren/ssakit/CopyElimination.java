/*
 * Removes the effect of each copy on its readers by rewriting their operands from the copy's
 * result to its source. The copy itself is left in place.
 */
package cysaren.ssakit;

import cysaren.compiler.CompilationException;

/**
 * This transformation redirects readers of copy results to the copied value.
 */

public class CopyElimination extends Phase
{
	public static void apply( Flowgraph flowgraph ) throws CompilationException
	{
		new CopyElimination( flowgraph ).run();
	}

	private CopyElimination( Flowgraph flowgraph )
	{
		super( flowgraph );
	}

	protected void visitOp( Op op )
	{
		if ( op instanceof Copy )
			visitCopy( (Copy)op );
	}

	private void visitCopy( Copy copy )
	{
		Variable lhs = copy.getResult( 0 );
		Value rhs = copy.getSource( 0 );
		// The loop ends only once replaceSource leaves lhs with no readers.
		while ( lhs.getReaderCount() > 0 )
		{
			Reader reader = lhs.getReader( 0 );
			for ( int i = 0;  i < reader.getSourceCount();  i ++  )
			{
				if ( reader.getSource( i ) == lhs )
				{
					reader.replaceSource( i, rhs );
					// Each pass rewrites one operand slot of the first reader.
					break;
				}
			}
		}
	}
}
