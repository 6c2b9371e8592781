/*
 * Runs a fixed sequence of checks on numeric conversions, shifts, remainders, array contents,
 * static initial values, interface calls and string equality, many of them against results from a
 * Y object or Y's static methods. main builds one Y and then works through the checks in order.
 * Later checks reuse the arrays ia, fa and da and the y reference set up earlier, and y is
 * replaced by new instances before the compFloat checks. Each expect-style helper prints an error
 * line only on a mismatch, so a failed check never stops the run; only an uncaught exception does.
 */
package cysaren.tests;

import java.util.Random;

public class Z
{
    /**
     * Float inputs for the truncation checks: casting to int or long rounds toward zero, so -1.8f
     * and -1.2f both become -1, and 1.2f and 1.8f become 1.
     */
    static float f[] = { -1.8f, -1.2f, 1.2f, 1.8f };
    /**
     * The same four values as doubles, plus two extremes: Double.MAX_VALUE saturates to
     * Integer.MAX_VALUE or Long.MAX_VALUE when cast, and Double.MIN_VALUE, the smallest positive
     * double, truncates to 0.
     */
    static double d[] = { -1.8, -1.2, 1.2, 1.8, Double.MAX_VALUE, Double.MIN_VALUE };

    /**
     * Each Y is built from two longs and checked against precomputed answers. For longShift the
     * first argument is 2^60 + 4, and the three expected values equal it shifted left by 1 (2^61 +
     * 8), right by 1 (2^59 + 2) and right by 3 (2^57, because the 4 falls off).
     */
    public static void testLongs()
    {
	long answers[] = new long[3];
	Y y;

	y = new Y(1152921504606846980L, 1099511627808L);
	y.longShift(answers);
	expectLong(2305843009213693960L, answers[0], "longShift0");
	expectLong(0x0800000000000002L, answers[1], "longShift1");
	expectLong(0x0200000000000000L, answers[2], "longShift2");
	y = new Y(92337203685L, 144);
	expectLong(13481873109899L, y.notSimpleLong(), "notSimpleLong1");
	y = new Y(144, 92337203685L);
	expectLong(13296557472236L, y.notSimpleLong(), "notSimpleLong2");
	y = new Y(92337203685L, 92337203685L);
	expectLong(3763422496039281312L, y.notSimpleLong(), "notSimpleLong3");
	y = new Y(144, 144);
	expectLong(162333L, y.notSimpleLong(), "notSimpleLong4");
    }

    /**
     * Math.asin returns NaN for inputs outside [-1, 1], so asin(1.1) is NaN and adding 1.0 keeps
     * it NaN; the printout shows NaN both as text and as raw bits.
     */
    public static void testNaN()
    {
	double d = 1.1;
	double r = 0.0;
	double s = 1.0;
	double t = 1.0;

	r = Math.asin(d);
	s = r + t;
	System.out.println("asin result is " + s +
			   " first was " + r +
			   " which was added to " + t);
	System.out.println("result in hex: " + 
			   Long.toHexString(Double.doubleToLongBits(r)));
	s = .5;
	t = .5;
	r = .5;
	d = .5;
	r = Math.asin(r);
	d = Math.asin(d);
	s = Math.asin(s);
	t = Math.asin(t);
    }

    /**
     * On a mismatch it prints both decimal and hex, so errors in shifts and narrowing show up as
     * readable bit patterns.
     */
    public static void expect(int desired, int result, String whichTest)
    {
	if (desired != result) {
	    System.out.println("Error: " + whichTest + " expects " + desired +
			       ", got " + result);
	    System.out.println("  in hex: expected " + 
			       Integer.toHexString(desired) +
			       ", got " + Integer.toHexString(result));
	}
    }

    /**
     * Uses !=, so a NaN result is always reported, even when NaN is the desired value, while -0.0
     * and 0.0 count as equal.
     */
    public static void expect(double desired, double result, String whichTest)
    {
	if (desired != result) {
	    System.out.println("Error: " + whichTest + " expects " + desired + 
			       ", got " + result);
	}
    }

    /**
     * Exact comparison: the float expectations must match bit for bit apart from the NaN and
     * signed-zero cases of !=.
     */
    public static void expectFloat(float desired, float result, String whichTest)
    {
	if (desired != result) {
	    System.out.println("Error: " + whichTest + " expects " + desired + 
			       ", got " + result);
	}
    }

    /**
     * Long.toHexString prints the two's-complement bits, so negative values appear as 16 hex
     * digits.
     */
    public static void expectLong(long desired, long result, String whichTest)
    {
	if (desired != result) {
	    System.out.println("Error: " + whichTest + " expects " + desired +
			       ", got " + result);
	    System.out.println("  in hex: expected " + 
			       Long.toHexString(desired) +
			       ", got " + Long.toHexString(result));
	}
    }

    public static void testFPConv(double dmv)
    {
	//
	// Test converting -1.8, -1.2, 1.2, 1.8 to integer/long values
	// by using the f array.
	// Then test converting the biggest and smallest positive doubles
	// and -1.8, -1.2, 1.2, 1.8 to integer/long values by using the d array.
	//
	expect(-1, (int)f[0], "testFPConv 1");
	expect(-1, (int)f[1], "testFPConv 2");
	expect(1, (int)f[2], "testFPConv 3");
	expect(1, (int)f[3], "testFPConv 4");
	expectLong(-1, (long)f[0], "testFPConv 5");
	expectLong(-1, (long)f[1], "testFPConv 6");
	expectLong(1, (long)f[2], "testFPConv 7");
	expectLong(1, (long)f[3], "testFPConv 8");

	// Narrowing a double larger than any int saturates at Integer.MAX_VALUE rather than wrapping.
	expect(Integer.MAX_VALUE, (int)d[4], "testFPConv 9");
	
	expect(-1, (int)d[0], "testFPConv a");
	expect(-1, (int)d[1], "testFPConv b");
	expect(1, (int)d[2], "testFPConv c");
	expect(1, (int)d[3], "testFPConv d");
	expect(0, (int)d[5], "testFPConv e");

	expectLong(-1, (long)d[0], "testFPConv f");
	expectLong(-1, (long)d[1], "testFPConv g");
	expectLong(1, (long)d[2], "testFPConv h");
	expectLong(1, (long)d[3], "testFPConv i");
	expectLong(Long.MAX_VALUE, (long)d[4], "testFPConv j");
	expectLong(0, (long)d[5], "testFPConv k");
    }

    public static void main (String[] args)
	throws Exception
    {
	int result = 5;
        Y y;
        double D1;
        byte B1;        
	short S1;

	Exception e;

	    // Most later checks share y, and yInt refers to the same object through the Yint interface
	    // type.
	    y = new Y(0);
	    Yint yInt = y;
 	    D1     = Double.MAX_VALUE;
            B1     = -1;
	    S1     = 1;
	    
	    System.out.println("Starting main");

	    //
	    // Test floating point conversion.
	    //
	    testFPConv(D1);

	    //
	    // Test floating point conversion.
	    //
	    D1 = -D1;
	    // Narrowing -Double.MAX_VALUE to byte goes through int first. The value saturates to
	    // Integer.MIN_VALUE (0x80000000), whose low 8 bits are 0, so B1 becomes 0, and the later
	    // B1 % S1 check is 0 % 1 = 0.
	    B1 = (byte)D1;
	    System.out.println("D is " + D1);
	    System.out.println("B is " + B1);

	    //
	    // Test rotate.
	    //
	    expect(1077952543, Y.rotl(0x80808080, -33), "rotl(0x80808080, -33)");
	    expect(134744108, Y.rotl(0x80808080, 36), "rotl(0x80808080, 36)");
	    expect(0x808080a0, Y.rotl(0x80808080, 32), "rotl(0x80808080, 32)");
	    expect(0x80808090, Y.rotl(0x80808080, 16), "rotl(0x80808080, 16)");
	    expect(0x80808080, Y.rotl(0x80808080, 0), "rotl(0x80808080, 0)");
	    expect(134744068, Y.rotl(0x80808080, -4), "rotl(0x80808080, -4)");
	    expect(0x80808060, Y.rotl(0x80808080, -32), "rotl(0x80808080, -32)");
	    expect(134744036, Y.rotl(0x80808080, -36), "rotl(0x80808080, -36)");

	    //
	    // Test on short and byte operands to mod, just to make sure.
	    //
	    expect(0, B1 % S1, "byte mod short");

	    //
	    // Test Y.ztest.
	    //
	    expect(5, Y.ztest(), "Y.ztest");

	    //
	    // Test NaN arithmetic.
	    //
	    testNaN();

	    //
	    // Test ITOF.
	    //

	    System.out.println("float of five: " + Y.itof(5));

	    //
	    // Simple field tests
	    //
	  
	    System.out.println("Simple field tests");
	    // The fields are written directly and then read back through getters.
	    y.a_field = 123;
	    y.longA = 456;
	    if (y.getlongA() != 456) {
		System.out.println("longA error!");
	    }
	    if (y.geta_field() != 123) {
		System.out.println("a_field error!");
	    }
	    

	    // The same exception object is reused later as the instancetest#5 argument.
	    e = new ArithmeticException("howdy");
	    // If throwMe throws the ArithmeticException, result keeps its previous value; any other
	    // exception propagates out of main.
	    try {
		result = Y.throwMe(e);
	    } catch (ArithmeticException ex) {
		System.out.println("Correctly caught ThrowMe, its trace is");
		ex.printStackTrace();
	    }

	StringBuffer sb = new StringBuffer("hello");
	int ia[] = new int[10];
	float fa[] = new float[10];
	double da[] = new double[10];
	Y.testDate();

	// ia holds the squares 0 to 81, and fa and da hold the same squares as float and double; later
	// checks rely on ia[0] = 0 and ia[2] = 4.
	for (int i = 0; i < ia.length; i++) {
	    ia[i] = i * i;
	}
	for (int i = 0; i < fa.length; i++) {
	    fa[i] = (float)i * i;
	    da[i] = (double)i * i;
	}

	    System.out.println("Starting Z.java/main()");
	    new Z();

 	    expect(123, Y.testInterface(y), "test of invokeInterface");
	    // ia[2] is 4, so 4 % 4 = 0, and 4 >>> ia[0] is 4 >>> 0 = 4.
	    expect(0, ia[2] % 4, "remainder");
 	    expect(4, ia[2] >>> ia[0], ">>>");
	    double xxx = 123.456;
	    Double yyy = new Double(xxx);
	    // The check requires exactly 123.456 back through the interface, with no rounding allowed.
	    yInt.setDoubleValue(yyy);
	    expect(xxx, yInt.returnInterfaceDoubleVal(), "double interface");

	    result = y.simple();

	// Only ArrayIndexOutOfBoundsException is caught; a normal return prints nothing.
	try {
	    y.throwArrayBoundsExc();
	} catch (ArrayIndexOutOfBoundsException eee) {
	    System.out.println("Got expected ArrayIndexOutOfBoundsException");
	}
	result = y.dontThrowArrayBoundsExc();
	expect(1, result, "Y.simple");

	//
	// Test shortarray
	//

	System.out.println("Testing shortarray");
	expect(1, y.shortarray[0], "shortarray0");
	expect(2, y.shortarray[1], "shortarray1");
	expect(0, y.shortarray[2], "shortarray2");
	// -25536 is 40000 wrapped into a signed 16-bit short (40000 - 65536).
	expect(-25536, y.shortarray[3], "shortarray3");
	expect(-25536, y.shortarray[4], "shortarray4");
	expect(-25536, y.shortarray[5], "shortarray5");

	if (!y.booleanarray[0]) {
	    System.out.println("Error: bool0");
	}
	if (!y.booleanarray[1]) {
	    System.out.println("Error: bool1");
	}	
	if (y.booleanarray[2]) {
	    System.out.println("Error: bool2");
	}

	expect(1, y.bytearray[0], "bytearray[0]");
	expect(2, y.bytearray[1], "bytearray[1]");
	expect(9, y.bytearray[2], "bytearray[2]");
	expect(10, y.bytearray[3], "bytearray[3]");
	expect(11, y.bytearray[4], "bytearray[4]");
	// A byte holding 254 (0xFE) reads back as 254 - 256 = -2.
	expect(254 - 256, y.bytearray[5], "bytearray[5]");
	expect(254 - 256, y.bytearray[6], "bytearray[6]");
	expect(0, y.bytearray[7], "bytearray[7]");

	// Seeding Random with 1 gives a fixed sequence, so the result can be checked against a
	// constant.
	expect(-724340149, y.randtest(new Random(1)), "random test");

	//
	// Test negative zero and the double -> string conversion.
	//
	double negzero = -1;
	// For doubles, % keeps the sign of the dividend, so -1 % 1 yields -0.0. Its bits are
	// 8000000000000000 while those of 0.0 are 0, yet == treats the two as equal, so b prints true.
	negzero %= 1;
	double dd[] = new double[2];
	dd[0] = negzero;
	dd[1] = 0;
	System.out.println("String of negative zero is " + Double.toString(negzero));
	System.out.println("Digits of "+dd[0]+" are " + 
			   Long.toHexString(Double.doubleToLongBits(dd[0])));
	System.out.println("Digits of "+dd[1]+" are " + 
			   Long.toHexString(Double.doubleToLongBits(dd[1])));
	boolean b = dd[0] == dd[1];
	System.out.println("Does " + dd[0] + " equal " + dd[1] + "? " + b);

	//
	// Test staticTest.
	//
	String ss;
	// negzero is rebuilt the same way so -0.0 is printed through concatenation and through
	// Double.toString side by side.
	negzero = -1;
	negzero %= 1;
	System.out.println("Another "+negzero+": " +
			   Double.toString(negzero));
	System.out.println("Now doing staticTest");
	ss = y.staticTest();
	System.out.println("staticTest string is " + ss);

	//
	// Test array access.
	//
	expect(0, y.arraytest(7), "y.arraytest");

	//
	// Test array creation.
	//
	int[] uuu = Y.createIntArray();
	// The first five entries must count down from 9.
	expect(9, uuu[0], "Entry 0");
	expect(8, uuu[1], "Entry 1");
	expect(7, uuu[2], "Entry 2");
	expect(6, uuu[3], "Entry 3");
	expect(5, uuu[4], "Entry 4");

	//
	// Test Math.IEEEremainder.
	//
	result = 0;
	double remdend = -13;
	double remdsor = 8;
	int[][] ii = Y.createMultiIntArray();
	expect(3, ii.length, "Array length");
	
	// -13 / 8 = -1.625 rounds to the nearest integer, -2, so the remainder is -13 - (-2 * 8) = 3,
	// whereas -13 % 8 would give -5.
	expect(3.0, Math.IEEEremainder(remdend, remdsor), "Math.IEEEremainder");
	
	//
	// test static init
	//
	expect(0xdeadbeef, Y.staticint, "Static test 1a");
	// Hex literals above 0x7fffffff are negative int values, so they match an int field holding
	// the same bits.
	expect(0xdead0000, Y.staticint1, "Static test 1b");
	expect(0x7fff0000, Y.staticint2, "Static test 1c");
	expect(0x7fff8000, Y.staticint3, "Static test 1d");
	// 32767 is Short.MAX_VALUE and 32768 is one past it.
	expect(32767, Y.staticint4, "Static test 1e");
	expect(32768, Y.staticint5, "Static test 1f");
	expect(2147483647, Y.staticint6, "Static test 1g");
	if (Y.staticfloat != 5.5f) {
	    System.out.println("Static test 2 failed");
	}
	expect(-1, Y.anotherstaticint, "Y.anotherstaticint");
	expect(4, Y.stillanotherstaticint, "Y.stillanotherstaticint");
	if (Y.staticlong != -2401053088876216593L) {
	    System.out.println("Static test 5 failed");
	}

	//
	// Test Y.instancetest.
	//
	expect(1, Y.instancetest(y), "instancetest#1");
	expect(0, Y.instancetest(null), "instancetest#2");
	expect(8, Y.instancetest(ia), "instancetest#3");
	expect(0, Y.instancetest(new Random[10]), "instancetest#4");
	expect(16, Y.instancetest(e), "instancetest#5");

	//
	// test compFloat
	//
	y = new Y(1.0f, 2.0f);
	expect(52, y.compFloat(), "compFloat1");
	y = new Y(1.0f, 0);
	expect(41, y.compFloat(), "compFloat2");
	y = new Y(2.0f, 1.0f);
	expect(41, y.compFloat(), "compFloat3");
	    
	//
	// test compDouble
	//
	System.out.println("Now testing double compares");
	// compDouble results are checked by hand rather than with expect, printing the actual value on
	// a mismatch.
	result = Y.compDouble(1.0, 2.0);
	if (result != 52)
	{
		System.out.println("Double comparison ERR! " + result);
	}
	
	result = Y.compDouble(1.0, 0);
	if (result != 41)
	{
		System.out.println("Double comparison ERR! " + result);
	}
	
	result = Y.compDouble(1.0, 1.0);
	if (result != 26)
	{
		System.out.println("Double comparison ERR! " + result);
	}

 	System.out.print("Simple double test ");
	System.out.println(Y.simpleDouble(3.0));
	// func and dunc take the squares arrays fa and da filled earlier.
	expectFloat(1002.475f, Y.func(1f, 2f, fa), "func1");
	expectFloat(1585.975f, Y.func(2f, 4f, fa), "func2");
	expectFloat(2176.3657f, Y.func(3f, 8f, fa), "func3");
	expectFloat(2766.0513f, Y.func(4f, 9f, fa), "func4");
	expectFloat(3347.1626f, Y.func(5f, 7f, fa), "func5");
	expect(1019.5, Y.dunc(1, 2, da), "dunc1");
	expect(1470.8125, Y.dunc(2, 4, da), "dunc2");
	expect(2033.2916666666665, Y.dunc(3, 8, da), "dunc3");
	expect(2615.036458333333, Y.dunc(4, 9, da), "dunc4");
	expect(3207.513142857143, Y.dunc(5, 7, da), "dunc5");
	expect(60, Y.zzz(), "Y.zzz");

	// The expected values are the low 16 bits read as signed: 65535 is 0xFFFF, giving -1, and
	// 65534 gives -2.
	if (Y.int2short(-1) != -1) {
		System.out.println("Error in int2short");
	}
	if (Y.int2short(1) != 1) {
		System.out.println("Error in int2short");
	}
	if (Y.int2short(65535) != -1) {
		System.out.println("Error in int2short");
	}
	if (Y.int2short(65534) != -2) {
		System.out.println("Error in int2short");
	}
	// For bytes the same rule gives 255 -> -1 and -256 (0xFFFFFF00) -> 0.
	if (Y.int2byte(-1) != -1) {
		System.out.println("Error in int2byte");
	}
	if (Y.int2byte(1) != 1) {
		System.out.println("Error in int2byte");
	}
	if (Y.int2byte(255) != -1) {
		System.out.println("Error in int2byte");
	}
	if (Y.int2byte(-256) != 0) {
		System.out.println("Error in int2byte");
	}

	//
	// Test Y.f.
	//
	result = Y.f(ia);
	// 285 is the sum of ia's entries 0 + 1 + 4 + ... + 81; the next checks compare the first three
	// entries with their original squares after the call.
	expect(result, 285, "Y.f");
	expect(0, ia[0], "Y.f(0)");
	expect(1, ia[1], "Y.f(1)");
	expect(4, ia[2], "Y.f(2)");

	//
	// Some performance tests.  Just wanted to make sure nothing
	// too dumb has been done.
	long timeNow;
	long timeFin;
	// Wall-clock milliseconds around two identical calls; the printed times are informational and
	// never count as failures.
	timeNow = System.currentTimeMillis();
	expect(6300, Y.z(6000, 150), "Y.z");
	timeFin = System.currentTimeMillis();
	System.out.println("Time required: "+(timeFin - timeNow));
	timeNow = System.currentTimeMillis();
	expect(6300, Y.z(6000, 150), "Y.z");
	timeFin = System.currentTimeMillis();
	System.out.println("Time required: "+(timeFin - timeNow));

	testLongs();

	//
	// Test the string equal and not equal cases.
	//
	String astr = "AAA";
	String bstr = "BB";
	// "AA" + "A" is a compile-time constant, so cstr has the same content as astr; dstr differs
	// only in its last character, and equals compares content.
	String cstr = "AA" + "A";
	String dstr = "AAB";
	if (!astr.equals(cstr)) {
		System.out.println("1 string test failed");
	}
	if (astr.equals(bstr)) {
		System.out.println("2 string test failed");
	}
	if (astr.equals(dstr)) {
		System.out.println("3 string test failed");
	}

    }
    
}
