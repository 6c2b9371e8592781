package cysaren.metajava;

/**
 * Access flags of classes and members, with their values in the class-file format.
 */
public interface Flag
{
}
