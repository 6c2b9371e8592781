/*
 * Runs small, self-contained checks of Java language behaviour and returns or prints the results:
 * int, long, float and double arithmetic, comparisons, narrowing casts, arrays, switch, instanceof
 * and exceptions. Each constructor fills one group of instance fields (the float pair, the long
 * pair or simpleField), and the comparison and long methods read that group; fields a constructor
 * skips stay 0. simple() allocates the byte, short, boolean and char array fields, so it must run
 * before throwArrayBoundsExc or dontThrowArrayBoundsExc. staticTest writes every static field, and
 * the interface getters satisfy Yint.
 */
package cysaren.tests;

import java.util.Calendar;
import java.util.Random;

public class Y implements Yint {

    int simpleField;
    float floatA;
    float floatB;
    long longA;
    long longB;
    int a_field;
    int fieldA;
    int fieldB;
    int fieldC;
    int fieldD;
    int fieldE;
    int fieldF;
    int fieldG;
    public static int staticint; // deadbeef
    public static int staticint1; // dead0000
    public static int staticint2; // 7fff0000
    public static int staticint3; // 7fff8000
    public static int staticint4; // 00007fff
    public static int staticint5; // 00008000
    public static int staticint6; // 7fffffff
    public static float staticfloat;
    public static int anotherstaticint;
    public static int stillanotherstaticint;

    public static long staticlong;


    /**
     * Scratch value for notSimpleLong; it is overwritten on every call.
     */
    long workingLong;

    /**
     * Set only through setDoubleValue and read back by returnInterfaceDoubleVal.
     */
    double testDouble;

	public Y(float a, float b) { floatA = a; floatB = b; }
	/**
	 * Adds simpleField and fieldA through fieldE with int wrap-around; the other int fields are
	 * not included.
	 */
	public int sumFields() {
		int result = 0;

		result = simpleField + fieldA + fieldB + fieldC + fieldD + fieldE;

		return result;

	}
	public Y(int a) { simpleField = a; }
	public Y(long a, long b) { longA = a; longB = b; }

	/**
	 * Rotates a left by b bits, then adds b. For example, rotl(1, 4) gives (16 | (1 >>> 28)) + 4 =
	 * 20. With b = 0 the shift 32 - b is masked to 0, so the result is a | a = a.
	 */
	public static int rotl(int a, int b) { return ((a << b) | (a >>> (32 - b))) + b; }

    public static float itof(int i) { return (float)i; }

    public int returnInterfaceIntVal() { return 123; }
    public float returnInterfaceFloatVal() { return 123.456f; }
    public double returnInterfaceDoubleVal() { return testDouble; }
    /**
     * Unboxes the argument, so a null Double throws NullPointerException.
     */
    public void setDoubleValue(Double d) {
        testDouble = d.doubleValue();
    } 

    /**
     * Dispatches through the interface, so passing a Y returns 123.
     */
    public static int testInterface(Yint y) { return y.returnInterfaceIntVal(); }
    public long getlongA() { return longA; }
    public int geta_field() { return a_field; } 

    public static void testDate() {
        Calendar now = Calendar.getInstance();
        System.out.println("Calendar is " + now.getTime());
    }

    /**
     * A negative count throws NegativeArraySizeException at allocation; a count of 0 skips both
     * single-array loops.
     */
    public int arraytest(int count) {
        int[] intArray = new int[count];
        int result = 0;
        int[][] mintArray = new int[3][4];

        for(int i = 0; i < 3; i++) {
            for(int j = 0; j < 4; j++) {
                mintArray[i][j] = i * j;
            } 
        }

        for(int i = 0; i < 3; i++) {
            for(int j = 0; j < 4; j++) {
                result += mintArray[i][j];
            } 
        }


        for(int i = 0; i < count; i++) {
            intArray[i] = i + i;
        }

        for(int i = 0; i < count; i++) {
            result += intArray[i];
        }

        return 0;
    }


    public static int[] createIntArray() {
        int[] ary = new int[5];

        ary[0] = 9;
        ary[1] = 8;
        ary[2] = 7;
        ary[3] = 6;
        ary[4] = 5;

        return ary;
    } 


    /**
     * Each cell holds row times column, so row 0 is all zeros and [2][3] is 6.
     */
    public static int[][] createMultiIntArray() {

        int[][] mintArray = new int[3][4];

        for(int i = 0; i < 3; i++) {
            for(int j = 0; j < 4; j++) {
                mintArray[i][j] = i * j;
            } 
        }

        return mintArray;

    } 

    
    public static int staticCallee() {
        return 4;
    } 

    /**
     * Overwrites every static field each time it is called. 0xdeadbeef and 0xdead0000 do not fit a
     * positive int, so they are stored as negative values. staticint4 and staticint5 sit on either
     * side of the 16-bit signed limit.
     */
    public String staticTest() {
            staticint = 0xdeadbeef;
            staticint1 = 0xdead0000;
            staticint2 = 0x7fff0000;
            staticint3 = 0x7fff8000;
            staticint4 = 32767;
            staticint5 = 32768;
            staticint6 = Integer.MAX_VALUE;
            staticfloat = 5.5f;
            anotherstaticint = -1;
            stillanotherstaticint = staticCallee();
            staticlong = 0xdeadbeefdeadbeefL;
        return "howdy";
    } 


    public int randtest(Random rand) {
        // The sum wraps on int overflow instead of failing.
        int result = rand.nextInt() + rand.nextInt();

        return result;
    } 

    /**
     * Builds a bit mask: 1 for Y, 2 for Random, 8 for int[], 0x10 for Throwable. For example, the
     * ArrayStoreException from newExc yields 0x10.
     */
    public static int instancetest(Object o) {
        int result = 0;

        if(o instanceof Y) result |= 0x1;
        if(o instanceof Random) result |= 2;
        if(null instanceof Y) result |= 4;
        if(o instanceof int[]) result |= 8;
        if(o instanceof Throwable) result |= 0x10;

        return result;

    } 

    /**
     * Creates the exception without throwing it, so callers can pass it to throwMe.
     */
    public static Exception newExc() {
        Exception ex = new ArrayStoreException();

        return ex;
    } 

    /**
     * The non-numeric parse always throws NumberFormatException, which is caught locally and
     * printed. A non-null e is then rethrown, and a null e returns 1.
     */
    public static int throwMe(Exception e) throws Exception {
        try {
            Integer.parseInt("Kona");
        }
        catch(NumberFormatException e1) {
            System.out.println("Caught NumberFormatException!");
        }

        if(e != null) throw e; 

        return 1;
    } 

    /**
     * With floatA = 1 and floatB = 2 the result is 4 | 0x10 | 0x20 = 0x34. If either value is NaN,
     * only != holds, so the result is 0x20.
     */
    public int compFloat() {
        int result = 0;

        if(floatA < floatB) result |= 4;
        if(floatA > floatB) result |= 1;
        if(floatA >= floatB) result |= 8;
        if(floatA == floatB) result |= 2;
        if(floatA <= floatB) result |= 0x10;
        if(floatA != floatB) result |= 0x20;

        return result;
    } 

    /**
     * answers must have at least 3 slots. The shifts are arithmetic, so longA = -8 gives -16, -4
     * and -1.
     */
    public void longShift(long[] answers) {
        long ul = longA;

        answers[0] = longA << 1;
        answers[1] = longA >> 1;
        answers[2] = (ul >> 3);
    } 

    /**
     * The loop covers val = -3..2 and ignores the fields. Each negative val adds 25765, zero adds
     * 5480 and each positive val adds 29268, plus val itself, for a total of 141308. The field
     * arithmetic then follows; longA = 6, longB = 3 adds 9 + 18 + 3 + 2 = 32, returning 141340.
     * longB = 0 throws ArithmeticException at the division.
     */
    public long notSimpleLong() {
        long zero = 0;
        long one = 1;
        long result = 0;
        long val = 0;

        workingLong = 1;        

        for(val = -3; val < 3; val++) {
            result += val;

            if(val < zero) result += 1;
            else if(val == zero) { result += 8; }
            else if(val > zero) result += 16; 

            if(val <= zero) result += 0x20;
            if(val >= zero) result += 0x40;

            if(val < 0) result += 0x80;
            else if(val == 0) { result += 0x100; }
            else if(val > 0) result += 0x200; 

            if(val <= 0) result += 0x400;
            if(val >= 0) result += 0x1000;

            if(val != zero) result += 0x2004;
            if(val != 0) result += 0x4000;
        } 

        workingLong = longA + longB;
        workingLong += longA * longB;
        workingLong += longA - longB;
        workingLong += longA / longB;

        return result + workingLong; 
    } 

    /**
     * Each relation that holds ORs in its own distinct long mask. Equal values set the >=, == and
     * <= masks.
     */
    public long simpleLong() {
        long result = 0;

        if(longA < longB) result |= 0x1000000000000004L;
        if(longA > longB) result |= 0x100000000000001L;
        if(longA >= longB) result |= 0x10000000000008L;
        if(longA == longB) result |= 0x1000000000002L;
        if(longA <= longB) result |= 0x100000000010L;
        if(longA != longB) result |= 0x10000000020L;

        return result;

    } 

    /**
     * Changes arr in place, adding 58 to every element, and adds the new values to a.
     */
    public static float func(float f, float g, float[] arr) {
        int c=2;
        float a = (float)c;
        float b = 55.0f;
        int x = 10;
        int y = 20;
        int z = 30;
        int w = 40;
        float r;

        int i;

        for (i=0;i<3;i++) {
                    a = f/g+b+a;    
                    a += f*g+99.9f;
                    a -= g;     
                    a /= 2.0f;     
        }
        for (i=0;i<arr.length;i++) {
                    arr[i]  = arr[i]+3.0f;
        }
        for (i=0;i<arr.length;i++) {
                    arr[i] = arr[i]+b;
        }
        for (i=0;i<arr.length;i++) {
                    a   += arr[i];
        }

        // Casting before dividing keeps the division in float: 10/20 + 30/40 = 0.5 + 0.75 = 1.25.
        r = (float)x/y + (float)z/w;

        a +=  r;

        return a;
    } 

    /**
     * Uses the same bit layout as compFloat. Equal values give 2 | 8 | 0x10 = 0x1A.
     */
    public static int compDouble(double a, double b) {
        int result = 0;

        if(a > b) result |= 1;
        if(a == b) result |= 2;
        if(a < b) result |= 4;

        if(a >= b) result |= 8;
        if(a <= b) result |= 0x10;
        if(a != b) result |= 0x20;

        return result;
    } 

    public static double ddd(int c) { return (double)c; }

    /**
     * Adds f + 55 to every element of arr in place, and the three-pass loop divides by f.
     */
    public static double dunc(double f, double g, double[] arr) {
        int c=2;
        double a = (double)c;
        double b = 55.0;
        int i;

        for (i=0;i<3;i++) {
                    a = f/g+b+a;
                    a += f*g+g;
                    a -= g;     
                    a /= f;
        } 

        for (i=0;i<arr.length;i++) {
                    arr[i] = arr[i]+f;
        }

        for (i=0;i<arr.length;i++) {
                    arr[i] = arr[i]+b;
        } 

        for (i=0;i<arr.length;i++) {
                    a   += arr[i];
        } 

        return a;
    }

    /**
     * The result depends only on the arguments: a + 2b.
     */
    public static int z(int a, int b) {
        int i, j, res;

        for(i = 0; i < a; i++) {
            res = 1;

            for(j = 1; j < b; j++) {
                res *= j;
            } 
        } 

        return a + b * 2;
    }

    public static int ztest() {
        System.out.println("In ztest");
        // Returns 1 + 2*2 = 5.
        return z(1, 2);
    }

    /**
     * Deterministic trace: the first loop ends at 17 (for example, arg 0 turns 1011 into 1011 ^
     * 0xff = 780, and arg 7 turns 129 into -129 % 4 = -1). The second loop then reaches 60.
     */
    public static int zzz() {
        int result = 999;
        int another = 111;
        int arg = 0;

        for(arg = -1; arg < 10; arg++) {
            result += 3;

            switch(arg) {
                case 0:
                    result ^= 0xff;
                    break;
                case 1:
                    result %= 7;
                    break;
                case 2:
                    result |= 0x2;
                    break;
                case 3:
                    result &= 3;
                    break;
                case 4:
                    result -= 4;
                    break;
                case 5:
                    result /= 2;
                    break;
                // The position of default among the labels does not change which case runs. The
                // values -1, 8 and 9 land here, and every branch breaks, so nothing falls through.
                default:
                    result += 6;
                    break;

                case 6:
                    result = ((result * 3) + another);
                    break;

                case 7:
                    result = -result;
                    result %= 4;
                    break;
            } 
        } 

        for(arg = -1; arg < 5; arg++) {
            result -= arg;

            // Within -1..4, only arg 1 adds 7; every other value adds 9.
            switch(arg) {

                case 99:
                    result += 8;
                    break;

                case 1:
                    result += 7;
                    break;
                default:
                    result += 9;
                    break;
            } 
        } 

        return result;
    }

    public static int f(int[] intArray) {
        int sum = 0;

        for(int i = 0; i < intArray.length; i++) {
            sum += intArray[i];
        }

        return sum;
    } 

    public int simple() {
        double[] doublearray = new double[10];
        // Class.toString for double[] yields "class [D", which the check below compares against.
        String arrayClassName = doublearray.getClass().toString();
        Y y = new Y(10);
        float[] floatarray = new float[10];
        long[] longarray = new long[10];
        Y[] yarray = new Y[10];
        int int2char = 40000;
        int index = 4;

        if(arrayClassName.compareTo("class [D") != 0) {
            System.out.println("Y.java:simple(): error with array name " + arrayClassName);
        }

        bytearray = new byte[10];
        booleanarray = new boolean[10];
        booleanarray[0] = true;
        booleanarray[1] = booleanarray[0];

        shortarray = new short[10];

        chararray = new char[10];

        bytearray[0] = 1;
        yarray[0] = y;
        longarray[0] = 1;
        doublearray[0] = 1.0;
        floatarray[0] = 2.0f;
        // char is unsigned, so 40000 (0x9c40) is stored as is; the check below flags any value
        // below it.
        chararray[0] = (char) int2char; 
        chararray[3] = '{';
        chararray[2] = '\u01c8';
        chararray[1] = 789; // 0x315
        longarray[1] = longarray[0] + 1;
        shortarray[0] = 1; 
        shortarray[1] = (short)(shortarray[0] + 1); 
        shortarray[2] = 0; 
        // 0x9c40 narrowed to short becomes 40000 - 65536 = -25536, the same value stored at index
        // 4.
        shortarray[3] = (short)0x9c40;
        shortarray[index] = -25536;
        shortarray[5] = shortarray[index];

        doublearray[1] = doublearray[0] + 1.0;
        bytearray[1] = (byte)(bytearray[0] + 1); 
        bytearray[2] = 9;
        bytearray[3] = 10;
        bytearray[index] = 11;
        bytearray[5] = (byte)-2;
        bytearray[6] = bytearray[5];
        bytearray[7] = 0;
        floatarray[1] = floatarray[0] + 2.0f;

        if(chararray[0] < 0x9c40) System.out.println("! sign propagation failure in 'simple'!");
        if(bytearray[2] != 9) System.out.println("! byte array error 2");
        if(bytearray[3] != 10) System.out.println("! byte array error 3");
        if(bytearray[4] != 11) System.out.println("! byte array error 4");
        if(chararray[1] != 0x315) System.out.println("! char array error 1");
        if(chararray[2] != 0x1c8) System.out.println("! char array error 2");
        if(chararray[3] != (byte)'{') System.out.println("! char array error 3");

        return 1;
    } 

    /**
     * bytearray is allocated with length 10 by simple(), so index 100 always throws
     * ArrayIndexOutOfBoundsException.
     */
    public byte throwArrayBoundsExc() {
        return bytearray[100];
    }
    
    public byte dontThrowArrayBoundsExc() {
        byte x = 0;

        // The out-of-bounds exception is caught and turned into a return value of 1. If simple()
        // has not run, bytearray is null and the NullPointerException is not caught.
        try {
            x = bytearray[100];
        }
        catch(ArrayIndexOutOfBoundsException e) {
            x = 1;
        }

        return x;
    }

    /**
     * Keeps the low 8 bits; for example, 200 becomes -56.
     */
    public static byte int2byte(int val) {
        return (byte)val;
    } 

    /**
     * Keeps the low 16 bits; for example, 40000 becomes -25536.
     */
    public static short int2short(int val) {
        return (short)val;
    } 

    /**
     * Returns 12 - 3d; for example, d = 2 gives 6.
     */
    public static double simpleDouble(double d) {
        double a = 12;
        int i;

        for (i=0;i<3;i++) {
                    a = a - d;
        } 

        return a;
    } 

    /**
     * Stays null until simple() allocates it, along with the three fields below.
     */
    public byte bytearray[];
    public short shortarray[];
    public boolean booleanarray[];
    public char chararray[];
}
