package cysaren.machinecode;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Label;

public class CodeLabel extends Label
{
    public boolean isCodeRef; // True if the label marks an address
			    // (as done with an exception handler),
			    // rather than marking the destination
			    // of a jump.
    // Number of references made to this label.
    public int referenceCount;
    // Before the label is assigned, the stream index of the latest
    // forward ref to it (or UNDEFINED); afterwards, the label's index.
    private int destination;
    private int firstOffset;
    private static final int UNDEFINED = -1;

    CodeStream codeStream;
    boolean isAssigned;

    public
    CodeLabel(CodeStream codeStream, String name, boolean isCodeRef)
    {
	super(name);
	this.codeStream = codeStream;
	this.isCodeRef = isCodeRef;
	this.destination = UNDEFINED;
	this.firstOffset = UNDEFINED;
	this.isAssigned = false;
    }

    public CodeStream
    getCodeStream() { return codeStream; }

    public boolean
    isLabelAssigned() { return isAssigned; }

    public int
    getCurrentOffset()
	throws CodeGenerationException
    {
	CodeStream.assert_(isAssigned);
	referenceCount++;
	// Only for labels already affixed, so the offset is zero or negative, and the call counts as a
	// reference.
	return destination - codeStream.getIndex();
    }

    // The currentIndex is the byte index of the label in the stream.
    public void
    affixHere(int currentIndex)
	throws CodeGenerationException
    {
	// A label never referenced skips patching. A second affix fails the assertion, because
	// destination then holds a real index.
	if (destination != UNDEFINED) {

	    // The label has been referenced by one or more branches, and
	    // we have to go back and put in their branch-immediates.

	    CodeStream.assert_(!isAssigned);
	    int offset = codeStream.getIndex() - destination;
	    do {
		// Walks the chain backwards by the distance each patched reference held, stopping at the
		// first reference.
		offset = codeStream.updateForwardRef(this, destination, currentIndex);
		int temp = destination;
		destination -= offset; // Points to next referencing
				    // instruction to imm-patch, if any.
		if (temp == firstOffset)
		    break; // final instruction
	    } while (true);
	}
	isAssigned = true;
	destination = currentIndex;
    }

    // Records a forward reference at the current stream index and
    // returns its distance from the previous reference.  The chain
    // of references is patched when the label gets affixed.
    public int
    genForwardRefToken()
	throws CodeGenerationException
    {
	// References at 10, 25 and 40 return 11 (first reference: 10 minus UNDEFINED), 15 and 15. That
	// leaves destination at 40 and firstOffset at 10.
	int distance = codeStream.getIndex();
	int offset = distance - destination;
	CodeStream.assert_(!isAssigned);
	if (firstOffset == UNDEFINED) // Remember the first reference;
				    // patching stops there.
	    firstOffset = distance;
	destination = distance; 
	referenceCount++;
	return offset;
    }
}
