package cysaren.ssakit;

import cysaren.compiler.CompilationException;

// Runs the base StorageAllocator without any additional policy.
//
public class SimpleAllocator extends StorageAllocator
{
	/**
	 * Private; callers use apply, which builds and runs the allocator in one step.
	 */
	private SimpleAllocator( Flowgraph flowgraph ) {
		super( flowgraph );
	}

	public static void apply( Flowgraph flowgraph ) throws CompilationException {
		new SimpleAllocator( flowgraph ).run();
	}
}
