/*
 * Small arithmetic and lookup routines; main prints doubleCalc's sum, then calls findIndex and
 * addValue without printing their results.
 */
package cysaren.tests;

public class W 
{
    int value;

    public static double doubleCalc()
    {
        double dsum;
        double sum = 0;
        // d takes exact whole values, so d != 10 ends the loop after 0 through 9, giving 45.0.
        for(double d = 0; d != 10; d++) {
            sum += d;
        }
        dsum = sum;
        return dsum;
    }
    public static void main(String []argv)
    {
        W obj=new W();
        System.out.println("tests");
        System.out.println("Here is the result " + W.doubleCalc());
        System.out.println("Calling findIndex");
        findIndex( 3, new int[10]);
        System.out.println("Calling addValue");
        obj.addValue(10);
	}
        
    public static void throwIt(Exception e ) throws Exception
    {
        throw e;
    }
        
    public int addValue(int amount){
          return amount + this.value;
        }
        
    /**
     * Returns the first matching index or -1; main's search for 3 among ten zeros gives -1.
     */
    static int findIndex(int value, int[] array){
    	for(int i = 0; i < array.length; i++)
    		if(array[i] == value)
    			return i;
    	return -1;
    }
        
    static String stringOf(Object v)
    {
        if (v == null)
            return "null";
        else if (v instanceof String)
            return (String)v;
        else
            return v.toString();
    }
        
    public int fact(int i){
	return recfact(i, 1);
    }
        
    /**
     * Accumulator recursion: fact(4) passes (4,1),(3,4),(2,12),(1,24),(0,24) and returns 24.
     */
    public final int recfact(int i, int a){
	return i==0?a:recfact(i-1, a*i);
    }
        
}
