/*
 * Round-trips random strings through the length-prefixed modified UTF-8 format and reports the
 * time taken. The constructor generates the strings from a fixed-seed Random, and each run()
 * writes them all with DataOutputStream into one reused buffer. It then reads them back with
 * DataInputStream and throws an Error on a mismatch or on leftover bytes. The static readUTF,
 * readUTFSlowly, writeUTF and writeUTFSlowly methods spell out the same format by hand. It is a
 * 16-bit unsigned byte count, then one byte for 0x01-0x7F, two for 0 and 0x80-0x7FF, and three for
 * 0x800-0xFFFF.
 */
package cysaren.tests;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.util.Random;

public class UnicodeIO
{
    private ByteArrayOutputStream baos;

    public static final int STRING_COUNT		=	100;
    public static final int LOOP_COUNT		=	100;

    private String[]	strings;

    public static void main(String []args) throws IOException
    {
	int	loopCount, stringCount;

	// Process command line args;

	switch(args.length)
	{
	case 0:
	    loopCount		=	LOOP_COUNT;
	    stringCount		=	STRING_COUNT;
	    break;

	case 1:
	    loopCount		=	Integer.parseInt(args[0]);
	    stringCount		=	STRING_COUNT;
	    break;

	case 2:
	    loopCount		=	Integer.parseInt(args[0]);
	    stringCount		=	Integer.parseInt(args[1]);
	    break;

	default:
	    throw new Error("usage: UnicodeIO [#loops] [#strings]");
	}

	// Test running

	UnicodeIO	test = new UnicodeIO(stringCount);

	// This first run happens before t0 is taken, so only the loopCount runs after it are timed.
	test.run();

	long	t0 = System.currentTimeMillis();

	for (int i = 0; i < loopCount; i++)
	    test.run();

	long	t = System.currentTimeMillis() - t0;

	System.out.println("" + t + " msec");
    }

    UnicodeIO(int stringCount)
    {
	int	size;

	strings			=	new String[stringCount];
	size			=	0;

	for (int i = 0; i < strings.length; i++)
	{
	    strings[i]		=	makeRandomString();
	    size		+=	strings[i].length();
	}

	// Initial capacity only: a char encodes to at most three bytes, and the stream grows if the
	// two-byte prefixes need more room.
	baos			=	new ByteArrayOutputStream(size*4);
    }

    void run() throws IOException
    {
	baos.reset();

	DataOutputStream	out	=	new DataOutputStream(baos);

	for (int i = 0; i < strings.length; i++)
	    out.writeUTF(strings[i]);

	out.close();

	byte[]		bytes	=	baos.toByteArray();

	DataInputStream	in	=	new DataInputStream(new ByteArrayInputStream(bytes));

	for (int i = 0; i < strings.length; i++)
	{
	    String	string	=	in.readUTF();

	    if (!string.equals(strings[i]))
	    {
		System.err.println("old length = " + strings[i].length());
		System.err.println("new length = " + string.length());

		for (int j = 0; j < string.length(); j++)
		    System.err.println("  " + Integer.toHexString(strings[i].charAt(j)) + " " +
				       Integer.toHexString(string.charAt(j)));

		throw new Error("strings garbled");
	    }
	}

	// Once every string is consumed, readByte must throw EOFException; any byte still present
	// means more was written than was read.
	try
	{
	    in.readByte();
	    throw new Error("data still waiting");
	}
	catch(EOFException eof)
	{
	}
    }

    /**
     * Reads the whole record first, then decodes in two passes: the first validates lead bytes and
     * counts chars so the array is sized exactly, the second decodes. Bytes 41 C3 A9 give 'A' and
     * 0xE9.
     */
    public static final String readUTF(DataInput dataInput) 
	throws IOException
    {
	int	length = dataInput.readUnsignedShort();
	byte[]	bytes = new byte[length];
	
	dataInput.readFully(bytes);

	// First we make a pass over the string to determine how
	// many chars there are.

	int	i, nchars;

	for (i = 0, nchars = 0; i < length; nchars++)
	{
	    int	v = bytes[i] & 0x00FF;

	    if (v < 0x0080)
	    {
		i++;
	    }
	    else if (v < 0x00C0)
	    {
		// A byte 0x80-0xBF can only continue a sequence, so it is rejected where a char should
		// start.
		throw new UTFDataFormatException();
	    }
	    else if (v < 0x00E0)
	    {
		i += 2;
		// This check keeps each sequence inside the record, which is what lets the second pass
		// read bytes[i+1] and bytes[i+2] unchecked.
		if (i > length)
		    throw new UTFDataFormatException();
	    }
	    else if (v < 0x00F0)
	    {
		i += 3;
		if (i > length)
		    throw new UTFDataFormatException();
	    }
	    else
	    {
		throw new UTFDataFormatException();
	    }
	}

	// Now we make a pass and build the string.

	char[]	chars = new char[nchars];

	for (i = 0, nchars = 0; nchars < chars.length; nchars++)
	{
	    int	v = bytes[i] & 0x00FF;

	    if (v < 0x0080)
	    {
		chars[nchars] = (char)v;
		i++;
	    }
	    else if (v < 0x00E0)
	    {
		// Only leads 0xC0-0xDF reach here, since the first pass rejected 0x80-0xBF. C3 A9 gives
		// (0x03<<6)|0x29 = 0xE9.
		int v2 = bytes[i+1] & 0x00FF;
		if ((v2 & 0x00C0) != 0x0080)
		    throw new UTFDataFormatException();
		int v3 = ((v & 0x001F) << 6) | (v2 & 0x003F);
		chars[nchars] = (char)v3;
		i += 2;
	    }
	    else
	    {
		int v2 = bytes[i+1] & 0x00FF;
		int v3 = bytes[i+2] & 0x00FF;
		if ((v2 & 0x00C0) != 0x0080 || (v3 & 0x00C0) != 0x0080)
		    throw new UTFDataFormatException();
		int v4 = ((v & 0x000F) << 12) | ((v2 & 0x003F) << 6) | (v3 & 0x003F);
		chars[nchars] = (char)v4;
		i += 3;
	    }
	}

        return new String(chars);
    }

    /**
     * Decodes in one pass from the input; chars is sized by the byte count, an upper bound since
     * each char takes at least one byte, and only nchars are returned.
     */
    public static final String readUTFSlowly(DataInput dataInput) 
	throws IOException
    {
	int length     = dataInput.readUnsignedShort();
	int nchars     = 0;
	int i;

	char[] chars = new char[length];

	for(i = 0; i < length; nchars++)
	{
	    int	v  = dataInput.readUnsignedByte();

	    if (v < 0x00000080)
	    {
		i += 1;
		chars[nchars] = (char)v;
	    }
	    else if (v < 0x000000C0)
	    {
		throw new UTFDataFormatException();
	    }
	    else if (v < 0x000000E0)
	    {
		i += 2;
		// i is advanced and checked before the continuation bytes are read, so a sequence
		// overrunning the declared length throws without reading past the record.
		if (i > length)
		    throw new UTFDataFormatException();
		int v2 = dataInput.readUnsignedByte();
		if ((v2 & 0x000000C0) != 0x00000080)
		    throw new UTFDataFormatException();
		int v3 = ((v & 0x0000001F) << 6) | (v2 & 0x0000003F);
		chars[nchars] = (char)v3;
	    }
	    else if (v < 0x000000F0)
	    {
		i += 3;
		if (i > length)
		    throw new UTFDataFormatException();
		int v2 = dataInput.readUnsignedByte();
		int v3 = dataInput.readUnsignedByte();
		if ((v2 & 0x000000C0) != 0x00000080 || (v3 & 0x000000C0) != 0x00000080)
		    throw new UTFDataFormatException();
		int v4 = ((v & 0x0000000F) << 12) | ((v2 & 0x0000003F) << 6) | (v3 & 0x0000003F);
		chars[nchars] = (char)v4;
	    }
	    else
	    {
		throw new UTFDataFormatException();
	    }
	}

        return new String(chars, 0, nchars);
    }

    public static void writeUTF(DataOutput dataOutput, String string)
	throws IOException
    {
	// First we make a pass over the string to determine how 
	// many bytes it will occupy.

	int	nchars, nbytes, i;

	nchars = string.length();
	nbytes = 0;
    
	for(i = 0; i < nchars; i++)
	{
	    char c = string.charAt(i);

	    // Char 0 fails c > 0 and takes the two-byte branch, becoming C0 80, so no zero byte is
	    // ever emitted.
	    if (c > 0 && c <= 127)
		nbytes += 1;
	    else if (c > 2047)
		nbytes += 3;
	    else 
		nbytes += 2;
	}

	// The count must fit the unsigned 16-bit prefix; 21846 chars above 0x7FF would need 65538
	// bytes and are rejected before anything is written.
	if (nbytes > 65535)
	    throw new UTFDataFormatException();

	// Now we make a pass and build the byte array.

	byte[]	bytes = new byte[nbytes + 2];

	int	n;

	bytes[0] = (byte)(nbytes >>> 8);
	bytes[1] = (byte)(nbytes     );

	n = 2;

	for (i = 0; i < nchars; i++)
	{
	    char c = string.charAt(i);

	    if (c > 0 && c <= 127)
	    {
		bytes[n++] = (byte)c;
	    }
	    else if (c > 2047)
	    {
		// Example 0x20AC gives E2 82 AC; & binds tighter than |, so 0x80 | c & 0x3F means 0x80 |
		// (c & 0x3F).
		bytes[n++] = (byte)(0xE0 | (((int)c >> 12) & 0x0F));
		bytes[n++] = (byte)(0x80 | (((int)c >>  6) & 0x3F));
		bytes[n++] = (byte)(0x80 | c & 0x3F);
	    }
	    else 
	    {
		bytes[n++] = (byte)(0xC0 | (((int)c >> 6) & 0x1F));
		bytes[n++] = (byte)(0x80 | c & 0x3F);
	    }
	}

	dataOutput.write(bytes);
    }

    public static void writeUTFSlowly(DataOutput dataOutput, String string)
	throws IOException
    {
	// First we make a pass over the string to determine how many bytes
	// it will occupy.

	int nbytes = 0;

	for(int i = 0, nchars = string.length(); i < nchars; i += 1)
	{
	    char c = string.charAt(i);

	    if(c > 0 && c <= 127)
		nbytes += 1;
	    else if(c > 2047)
		nbytes += 3;
	    else 
		nbytes += 2;
	}

	if(nbytes > 65535)
	    throw new UTFDataFormatException();

	// Write the string length.

	dataOutput.write((nbytes >>> 8) & 255);
	dataOutput.write(nbytes & 255);

	// Write the characters.

	for(int i = 0, nchars = string.length(); i < nchars; i += 1)
	{
	    char c = string.charAt(i);

	    if(c > 0 && c <= 127)
		dataOutput.write(c);
	    else if(c > 2047)
	    {
		int v = c;

		dataOutput.write((v >> 12) & 15 | 0xE0);
		dataOutput.write((v >>  6) & 63 | 0x80);
		dataOutput.write(v & 63 | 0x80);
	    }
	    else 
	    {
		int v = c;

		dataOutput.write((v >> 6) & 31 | 0xC0);
		dataOutput.write(v & 63 | 0x80);
	    }
	}
    }

    private static final Random random = new Random(43);

    private static String makeRandomString()
    {
	StringBuffer buffer = new StringBuffer();

	while (random.nextFloat() > 0.01)
	{
	    int a = random.nextInt() & 0x00FF;
	    int b = random.nextInt() & 0x00FF;

	    // a and b are each 0-255, so a*b stays within 0-65025 and fits a char without wrapping.
	    buffer.append((char)(a*b));
	}

	return buffer.toString();
    }
}
