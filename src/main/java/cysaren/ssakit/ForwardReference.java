package cysaren.ssakit;

/**
 * Marker interface for forward references within a <code>Flowgraph</code>.
 */

public interface ForwardReference
{
}
