/*
 * Independent small methods covering control flow, exceptions, arrays, type tests and arithmetic,
 * plus loopatom, sieveatom and logicatom, which keep their data and results in instance fields.
 * main prints one logicatom result and then times a thousand more calls. Field initializers run in
 * declaration order, so FIBCOUNT and wMaxCandidate must precede the arrays sized from them.
 */
package cysaren.tests;

import java.util.Enumeration;
import java.util.Vector;

public class X 
{

    void earlyDominatorProblem()
    {
	try
	{
	    Object o = new Object();
	}
	catch (Exception e)
	{
	}
    }

    private char[] adp;

    int anotherDominatorProblem(Object o, int size)
    {
	if (o == null)
	{
	    o = o == null ? "null" : o.toString();
	}
	if (size > adp.length)
	{
	    adp = new char[size];
	}
	return size;
    }

    int loopMotionDominatorProblem(int[] a, int[] b)
    {
	int i = 0;

	// Returns a.length - b.length when positive, else 0; lengths 5 and 2 give 3.
	while (i < a.length - b.length)
	    i++;
	
	return i;
    }

    int nullArrays()
    {
	((int[])null)[0] = 1;
	return ((Object[])null).length + ((int[])null)[0];
    }

    boolean[] instancesOf(Cloneable o)
    {
	return new boolean[] 
	    {
		o instanceof Vector,
		o instanceof Enumeration,
		o instanceof Cloneable
	    };
    }

    int z;
    /**
     * Identity hash of the X class object, so every instance in one run holds the same value.
     */
    final int z2 = System.identityHashCode(getClass());

    public static int signum(int i)
    {
	if (i < 0) return -1;
	if (i > 0) return 1;
	return 0;
    }

    public int redundantLoads()
    {
	// With z at 0, foo(0, 0, z2) is 0 and the result is z2; otherwise it is z.
	return z == 0 ? foo(z, z, z2) + z + z2 : z;
    }

    public int foo(int a, int b, int c)
    {
	return a*b*c;
    }

    public int sumarray3(int[][][] a, int m, int n, int p)
    {
	int sum = 0;
	for (int i = 0; i < m; i++)
	    for (int j = 0; j < n; j++)
		for (int k = 0; k < p; k++)
		    sum += a[i][j][k];
	return sum;
    }

    public int twoloops(int[] a)
    {
	int sum = 0;
	for (int i = 0; i < a.length; i++)
	    sum += a[i];
	// An empty array divides by zero here. For [1, 2, 6] the mean is 3 and delta is 2 + 1 + 3 = 6.
	int mean = sum/a.length;
	int delta = 0;
	for (int i = 0; i < a.length; i++)
	{
	    int d = a[i] - mean;
	    delta += d < 0 ? -d : d;
	}
	return delta;
    }

    public int fact(int i)
    {
        return recfact(i,1);
    }

    public final int recfact(int i, int a)
    {
        return i==0?a:recfact(i-1, a*i);
    }

    public static String enumerationToString(Enumeration e)
    {
	// more is cleared after the first element, so ", " precedes each later one; elements a and b
	// give "{a, b}", none gives "{}".
	StringBuffer buffer = new StringBuffer("{");
	boolean	more = true;
	while (e.hasMoreElements())
	{
	    try
	    {
		if (!more) buffer.append(", ");
		buffer.append(e.nextElement());
	    }
	    catch (Exception exc)
	    {
		buffer.append("<exception " + exc + ">");
	    }
	    more = false;
	}
	buffer.append("}");
	return buffer.toString();
    }

    public static double nanloop()
    {
	double sum = 0;

	// The first test is 0/0, which is NaN.
	for (double i = 0; !(i/sum < 0.05); i++)
	{
	    // sum goes 2, 6, 14, 30, 62, 126 while i reaches 6; 6/126 is below 0.05, so 126 is
	    // returned.
	    sum = (sum + 1.0) * 2.0;
	}
	return sum;
    }

    public int infiniteloop()
    {
	while (true)
	{
	    ;
	}
    }

    public int sumarray(int[] a)
    {
	int sum = 0;
	for (int i = 0; i < a.length; i++)
	    sum += a[i];
	return sum;
    }

    public int divremtest(int x, int y)
    {
	// Both operations truncate toward zero: 7, 2 gives 3 + 1 = 4 and -7, 2 gives -3 + -1 = -4.
	return x/y + x%y;
    }

    public static void main(String args[])
    {
	X x = new X();
	System.out.println("result = " + x.logicatom());

	long t = System.currentTimeMillis();
	for (int i = 0; i < 1000; i++)
	    x.logicatom();
	long s = System.currentTimeMillis();

	System.out.println("Time is " + (s-t));
    }

    public int loopatom()
    {
	int i1, j1, k1;
	int k2 = 0;
	int i3 = 0;

	// fibs[i] becomes 1 + i(i+1)/2; the passes below swap larger values forward, leaving
	// descending order, so fibs[0] ends as 1 + 63*64/2 = 2017.
	fibs[0] = 1;

	for (i1 = 1; i1 < FIBCOUNT; i1++)
	{
	    fibs[i1] = fibs[i1-1] + i1;
	}

	for (j1 = 0; j1 < FIBCOUNT; j1++)
	{
	    for (k1 = 1; k1 < FIBCOUNT; k1++)
	    {
		int i2 = FIBCOUNT + dummy;
		k2 += i2;
		i3 += 2;

		if (fibs[k1-1] < fibs[k1])
		{
		    int j2 = fibs[k1-1];
		    fibs[k1-1] = fibs[k1];
		    fibs[k1] = j2;
		}
	    }
	}

	// The inner body runs 64*63 = 4032 times, so sum1 is 4032*76 = 306432 and sum2 is 8064.
	sum1 = k2;
	sum2 = i3;
	return fibs[0];
    }

    public int FIBCOUNT = 64;

    public int[] fibs = new int[FIBCOUNT];

    public int sum1;
    public int sum2;

    public int dummy = 12;

    public int sieveatom()
    {
	int	i;
	int	k = 0;
	boolean	primeFlag;
	int	cPrimes = 1;

	// Slot 0 holds 1 and the divisor scan starts at k = 1; the count includes that 1, so the 97
	// primes below 512 give 98.
	wPrimes[0] = 1;
	wPrimes[1] = 2;
	cPrimes = 2;

	for (i = 3; i < wMaxCandidate; i++)
	{
	    k = 1;
	    primeFlag = true;
	    
	    while (k < cPrimes && primeFlag)
	    {
		if (wPrimes [ k ] > 0 &&
		    wPrimes [ k ] <= i/2 &&
		    i % wPrimes [ k ] == 0 )
		{
		    primeFlag = false;
		}
		k++;
	    }

	    if (primeFlag) 
		wPrimes [ ++cPrimes-1 ] = i;
	}
	return cPrimes;
    }

    public int wMaxCandidate = 512;

    public int[] wPrimes = new int[wMaxCandidate];

    public int logicatom()
    {
	int i, j;

	boolean flag8  = true;
        boolean flag9  = true;
	boolean flag10 = true;
        boolean flag11 = true;
	boolean flag12 = true;
        boolean flag13 = true;

	boolean flag7 = true;

	boolean flag1  = true;
        boolean flag2  = true;
	boolean flag3  = true;
        boolean flag4  = true;
	boolean flag5  = true;
        boolean flag6  = true;

	flag8  = true;
	flag9  = true;
	flag10 = true;
	flag11 = true;
	flag12 = true;
	flag13 = true;

	// The condition always holds here: flags 1-6 flip twice and stay put, flags 8-13 flip once per
	// pass and are true again after 1200 passes.
	for (i = 0; i < wIterationCount; i++)
	{
	    for (j = 0; j < 1; j++)
	    {
		if ((flag1 || flag2) && (flag3 || flag4) &&
		    (flag5 || flag6 || flag7))
		{
		    flag8  = !flag8;
		    flag9  = !flag9;
		    flag10 = !flag10;
		    flag11 = !flag11;
		    flag12 = !flag12;
		    flag13 = !flag13;

		    flag1  = !flag1;
		    flag2  = !flag2;
		    flag3  = !flag3;
		    flag4  = !flag4;
		    flag5  = !flag5;
		    flag6  = !flag6;

		    flag1  = !flag1;
		    flag2  = !flag2;
		    flag3  = !flag3;
		    flag4  = !flag4;
		    flag5  = !flag5;
		    flag6  = !flag6;
		}
	    }
	}

	flag1 = true;
	flag2 = false;
	flag3 = true;
	flag4 = false;
	flag5 = true;
	flag6 = false;

	// Flags 1-6 alternate between two patterns that both satisfy the condition; flags 8-13 flip
	// twice per pass, so flag8 stays true and 0 is returned.
	for (i = 0; i < wIterationCount; i++)
	{
	    if ((flag1 || flag2) && (flag3 || flag4) &&
		(flag5 || flag6 || flag7))
	    {
		flag1  = !flag1;
		flag2  = !flag2;
		flag3  = !flag3;
		flag4  = !flag4;
		flag5  = !flag5;
		flag6  = !flag6;
	    }
	   
	    flag8  = !flag8;
	    flag9  = !flag9;
	    flag10 = !flag10;
	    flag11 = !flag11;
	    flag12 = !flag12;
	    flag13 = !flag13;

	    flag8  = !flag8;
	    flag9  = !flag9;
	    flag10 = !flag10;
	    flag11 = !flag11;
	    flag12 = !flag12;
	    flag13 = !flag13;
	}
	
	return flag8 ? 0 : 1;
    }

    int wIterationCount = 1200;

    static boolean trying;

    public static Object invalidstore()
    {
	String[] sa = new String[1];
	Object[] oa = sa;
	oa[0] = new Vector();
	return oa[0];
    }

    public double floatsAndDoubles(Object o)
    {
	if (o instanceof float[])
	{
	    float[] a = (float[])o;
	    float sum = 0;
	    for (int i = 0; i < a.length; i++)
		sum += a[i];
	    return sum;
	}
	if (o instanceof double[])
	{
	    double[] a = (double[])o;
	    double sum = 0;
	    for (int i = 0; i < a.length; i++)
		sum += a[i];
	    return sum;
	}
	return o.hashCode();
    }

    public Object stringNullCheck() 
    {
	return "string".getClass();
    }

    public int subrgraph(Vector v)
    {
	int n = 0, m = 0;
	try
	{
	    // A null v throws here and the handler returns 0; otherwise the finally adds one, giving
	    // 2*size + 1.
	    m = v.size();
	    try
	    {
		n = v.size();
	    }
	    finally
	    {
		n++;
	    }
	}
	catch (RuntimeException aioob)
	{
	    return 0;
	}
	return m + n;
    }

    public int[] f() 
    {
	return new int[]{7, 14, 21}; 
    }

    public void bubblesort(double d[])
    {
	// Each d[i] is swapped into any earlier slot it exceeds, keeping d[0..i] descending: [1, 2, 3]
	// becomes [2, 1, 3], then [3, 2, 1].
	for (int i = 0; i < d.length; i++)
	{
	    for (int j = 0; j < i; j ++)
	    { 
		if (d[i] > d[j])
		{
		    double t = d[j];
		    d[j] = d[i];
		    d[i] = t;
		}
	    }
	}
    }

    public void discardarray(int n)
    {
	int []x = new int[n];
    }

    public boolean finstanceof(Enumeration e)
    {
	if (e instanceof Vector)
	{
	    return e instanceof Vector;
	}
	return false;
    }

    public int getEndpoints()
    {
	int last = 0;

	do
	{
	    try
	    {
		try
		{
		    // parseInt(null) throws NumberFormatException, caught and printed; last stays 0, so 0
		    // is returned.
		    last = Integer.parseInt(null);
		}
		catch (Exception e)
		{
		    e.printStackTrace();
		}
	    }
	    catch (Throwable t)
	    {
		if (last != 0)
		    throw t;
		return last;
	    }
	}
	while (last != 0);

	return last;
    }

    public double[] primitivearray(int n)
    {
	double[] d = new double[n];
	for (int i = 0; i < n; i++)
	    d[i] = i;
	return d;
    }

    public int tryfinally(String s)
    {
	trying = true;
	try
	{
	    return Integer.parseInt(s);
	}
	finally
	{
	    // Runs whether parseInt returns or throws, so trying is false after every call.
	    trying = false;
	}
    }

    public int instancechecks(Object o)
    {
	if (o instanceof Integer)
	    return ((Integer)o).intValue();
	else 
	    return 42;
    }

    public int[][][] multinewarry(int i, int j, int k)
    {
	return new int[i][j][k];
    }

    public static long compareLongs(long a, long b)
    {
        long z = 0;
        long o = 1;
        long cl = 0;
        long l = o;
        // Each negative i adds 25765, zero 5480 and each positive i 29268, so cl is always 174082.
        for (long i = -2; i < 5; i++) {
            if (i < z) {
                cl +=  1;
            }
            else if (i == z) {
                cl +=  2*4;
            }
            else if (i > z) {
                cl +=  4*4;
            }

            if (i <= z) {
                cl +=  2*16;
            }
            if (i >= z) {
                cl +=  4*16;
            }

            if (i < 0l) {
                cl +=  2*64;
            }
            else if (i == 0l) {
                cl +=  4*64;
            }
            else if (i > 0l) {
                cl +=  8*64;
            }

            if (i <= 0l) {
                cl +=  16*64;
            }
            if (i >= 0l) {
                cl +=  64*64;
            }

            if (i != z) {
                cl +=  8196;
            }

            if (i != 0l) {
                cl +=  4*4096;
            }
        }

        l = a + b;
        l += a * b;
        l += a - b;
        // For a = 6, b = 3, l is 9 + 18 + 3 + 2 = 32, returning 174114; b of 0 throws
        // ArithmeticException.
        l += a / b;

        return cl + l;
    }

    public int lostswap(int v, int w) 
    {
	int i = v + w;
	// For v + w of 0 or more the body runs v + w + 1 times; 3 and 1 swap five times and return -2.
	do {
	    int t = v; v = w; w = t;
	} while (i-- > 0);
	return v-w;
    }

    public int lostcopy(int n)
    {
	int i = 1;
	int y;
	// n = 5 sets y to 1, 2, 3, 4; n of 2 or less returns 1.
	do {
	    y = i; ++i;
	} while (i < n);
	return y;
    }

    public static byte fbyte(int i)
    {
	// Keeps the low eight bits, so 200 gives -56.
	return (byte)i;
    }

    public int enumerate(Enumeration e)
    {
	int count = 0;
	while (e.hasMoreElements())
	{
	    try
	    {
		e.nextElement();
		count++;
	    }
	    catch (Exception npe)
	    {
		throw new Error("what happened?");
	    }
	}
	return count;
    }

    public double fdot(final double[] x, final double[] y)
    {
        double sum = 0;
        for (int i = 0; i < x.length; i++)
	{
	    sum += x[i] * y[i];
	}
        return sum;
    }

    public static int throwingAndCatching()
    {
	try
	{
	    // An Error is not an OutOfMemoryError, so it propagates and 3 is never returned.
	    throw new Error("just a test");
	}
	catch (OutOfMemoryError e)
	{
	    return 3;
	}
    }

    public boolean islessthan(double a, double b)
    {
	return a < b;
    }

    public void fvoid(int i)
    {
	if (i > 0) fvoid(i-1);
    }

    public int f2(int i, int j)
    {
	return i < j ? i : j;
    }

    public static int g()
    {
	return 5;
    }

    public static int h()
    {
        int x = 0;
        int i = 3;
        switch(i) {
        case 2: x -= 20; break;
        case 3: x -= 10; break;
        case 4: x -= 15; break;
        default: x -= 25; break;
        }
        return x;
   }

    public static int q()
    {
        int y = 1;
        int x = 0;
        int i = 3;
        switch(i) {
        case 2: 
        case 3: 
        case 4: 
        case 5: x=2;
        }
        return x+y;
    }

    public boolean identityChecks(long x) {
        return x < x;
    }

    static final Object finalObject = new Object();

    public boolean finalIdentity()
    {
	return finalObject == finalObject;
    }

    static class List
    {
	int value;
	List next;

	List(int v, List n)
	{
	    value = v;
	    next = n;
	}
    }

    int[] array;

    List losesHandleUsesPointer()
    {
	int a[] = array;
	// The field is cleared first; prepending from the local copy puts the last element at the
	// head, so {1, 2, 3} gives 3, 2, 1.
	array = null;

	List list = null;

	for (int i = 0, n = a.length; i < n; i++)
	{
	    list = new List(a[i], list);
	}

	return list;
    }

    Object[] initarray()
    {
	return new Object[] { "foo", null, "bar" };
    }

    int excerptFromIDEA(int n)
    {
	{
	    int i;
	    i = 0;
	    while(i != n) {
		i++;
	    }
    
	    // i equals n after the loop and the post-increment yields that value, so n of 0 or more is
	    // returned.
	    int ans = i++;
	    i++;
	
	    return ans;
	    
	}
    }
}
