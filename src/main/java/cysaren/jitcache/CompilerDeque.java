package cysaren.jitcache;

import cysaren.compiler.AssertionFailure;

/*
 * The compiler thread takes entries off the front of its deque.
 * Asynchronous requests are appended at the end; synchronous
 * requests are prepended at the front, so that they are taken
 * off the deque and satisfied first.
 */

class CompilerDeque
{
    private CompilerEntry head;
    private CompilerEntry tail;

    void
    push(CompilerEntry entry)
    {
	if (entry.isSynchronous())
	    pushFirst(entry);
	else
	    pushLast(entry);
    }

    void
    pushFirst(CompilerEntry entry)
    {
	// An entry must be unlinked before it is pushed; linking one entry twice would corrupt the
	// chain.
	assert_(entry.next == null);
	assert_(entry.prev == null);
	if (head == null) {
	    // On an empty deque the new entry becomes both head and tail.
	    tail = entry;
	} else
	    head.prev = entry;
	entry.next = head;
	head = entry;
    }

    void
    pushLast(CompilerEntry entry)
    {
	assert_(entry.next == null);
	assert_(entry.prev == null);
	if (tail == null)
	    head = entry;
	else
	    tail.next = entry;
	entry.prev = tail;
	tail = entry;
    }

    // Removes and returns the entry at the front, or null if the deque is empty.
    CompilerEntry
    popFirst()
    {
	if (head == null)
	    return null;
	CompilerEntry entry = head;
	head = entry.next;
	if (head == null) {
	    tail = null;
	} else
	    head.prev = null;
	// The new head's prev is already null, so clearing next leaves the popped entry fully unlinked
	// and pushable again.
	entry.next = null;
	return entry;
    }

    public static void
    assert_(boolean condition)
    {
	if (!condition)
	    throw new AssertionFailure();
    }
}
