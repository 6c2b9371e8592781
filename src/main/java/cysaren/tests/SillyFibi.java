/*
 * Times a doubly recursive function of the first argument, printing its result and that result
 * divided by the elapsed milliseconds.
 */
package cysaren.tests;

public class SillyFibi {

	public static void main(String[] args) {
		long upto = Long.parseLong(args[0], 10);
		long timer = System.currentTimeMillis();
		long result = recursiveBit(upto);
		timer = System.currentTimeMillis() - timer;
		System.out.println(result);
		double rate = result;
		rate /= timer;
		System.out.print("Calls per millisecond: ");
		System.out.println(rate);
	}

	public static long recursiveBit(long in) {
		// Inputs 0 and 1 return 1, ending each branch.
		if ((in == 0) || (in == 1)) {
			return 1;
		} else {
			Adder addomatic = new Adder(recursiveBit((in - 1)), recursiveBit((in - 2)));
			return addomatic.getValue();
		}
	}
}
