/*
 * Counts tilings of a height by 60/height board with twelve distinct five-cell pieces, using
 * depth-first backtracking. When the count reaches a limit, it prints that solution and exits the
 * process. The board is a flat int array with an extra border column per row and a border row
 * below, so neighbour checks need no bounds tests. solve always targets the first empty cell in
 * row-major order, tries each unused piece in each orientation its OrientItem lists, and undoes
 * every placement after recursing. The constructor builds the borders and orientation table that
 * solve(0) relies on.
 */
package cysaren.tests;

public class Pentos {

	// the playing field
	private final int[] field;
	
	// dimensions of the field
	private int field_height, field_width;

	// orientation informations
	private OrientItem[] orient_array;
	
	// number of pieces placed so far, number of solutions found
	private int lastpiece, solution_count;
	/**
	 * solve prints and exits once solution_count equals this.
	 */
	private int limit;
	/**
	 * print divides the time elapsed since this by the solution count.
	 */
	private long start_time;
	
	public void print() {
		StringBuffer line = new StringBuffer(field_width + 2);
		// This is how we translate the values to ASCII:
		// -1: # = border
		//  0: ' ' = empty
		//  1: X = 1st piece
		//  2: I = 2nd piece
		//  3: V = 3rd piece
		//  4: T = 4th piece
		//  5: U = 5th piece
		//  6: S = 6th piece
		//  7: W = 7th piece
		//  8: P = 8th piece
		//  9: R = 9th piece
		// 10: Z = 10th piece
		// 11: Y = 11th piece
		// 12: L = 12th piece
		String gfx = "# XIVTUSWPRZYL";
		// used for measurement
		long new_time = System.currentTimeMillis();
		for (int i = 0; i < field_width + 2; ++i)
			line.append('#');
		// solve calls print only after incrementing solution_count, so this division never sees
		// zero.
		System.out.println("Solution #" + solution_count + " time " + ((new_time - start_time) / solution_count));
		System.out.println(line);
		for (int y = 0; y < field_height; ++y) {
			for (int x = 0; x < field_width; ++x)
				line.setCharAt(x+1, gfx.charAt(field[x + y * (field_width + 1)]+1));
			System.out.println(line);
		}
		for (int x=1; x < field_width + 1; ++x)
			line.setCharAt(x, '#');
		System.out.println(line);
	}
	
	public void solve(int pos) {
		// Check whether we have a solution. Easy to verify: if the
		// last piece was successfully placed, we have a solution.
		
		if (lastpiece == 12) {
			solution_count++;
			if (solution_count == limit) {
				this.print();
				System.exit(0);
			}
			return;
		}
		
		// lastpiece counts pieces on the board, including the one this call places, and is
		// restored at the end whether or not any piece fit.
		lastpiece++;
		
		// search the first free position
		while (field[pos] != 0)
			pos++;
		
		// The first empty cell in scan order has only filled cells above and to its left, so any
		// piece covering it must also cover the cell to its right or below; if both are taken this
		// branch is dead and nothing is tried.
		if ((field[pos + 1] == 0) || (field[pos + field_width + 1] == 0)) {
			for (int j, orientations, n,  i = 0; i < 12; ++i) {
				// Each piece is used at most once; free marks those not yet on the board.
				if (!orient_array[i].free) continue;
				j = 0;
				n = i + 1;
				orientations = orient_array[i].num_orients;
				// orient_list holds four offsets per orientation, read consecutively through j,
				// each added to pos.
				for (int m = 0, v1, v2, v3, v4; m < orientations; ++m) {
					// get values for the potential next position
					v1 = pos + orient_array[i].orient_list[j++];
					v2 = pos + orient_array[i].orient_list[j++];
					v3 = pos + orient_array[i].orient_list[j++];
					v4 = pos + orient_array[i].orient_list[j++];
					// if they are all free: branch off
					if ((field[v1] == 0) && (field[v2] == 0) && (field[v3] == 0) && (field[v4] == 0)) {
						// Writes n = i+1 into all five cells so print can show which piece holds
						// each.
						field[pos] = field[v1] = field[v2] = field[v3] = field[v4] = n;
						orient_array[i].free = false;
						// recursive call to ourselves
						solve(pos);
						// Undoing after the call restores the board and the piece set, so later
						// orientations and pieces start from the same state.
						orient_array[i].free = true;
						field[pos] = field[v1] = field[v2] = field[v3] = field[v4] = 0;
					}
				}
			}
		}
		lastpiece--;
	}

	public Pentos(int height, int limit) {
		// Twelve five-cell pieces cover 60 cells; height 6 gives width 10.
		int width = 60 / height;
		this.limit = limit;
		start_time = System.currentTimeMillis();

		lastpiece = 0;
		solution_count = 0;
		
		// One extra column and one extra row hold borders; for 6 by 10 this is 11*7=77 cells.
		field = new int[(width + 1) * (height + 1)];
		field_height = height;
		field_width = width;

		for (int x = 0; x < width; ++x)
			for (int y = 0; y < height; ++y)
				field[x + y * width] = 0;
		
		for (int x = 0; x < width; ++x)
			field[x + height * (width +1)] = -1;
		
		for (int y = 0; y < height; ++y)
			field[width + y * (width +1)] = -1;

		orient_array = new OrientItem[12];
		orient_array[0] = new OrientItem(1, width, orient0);
		// The first argument is how many orientation rows of the table are searched; rows 5 to 8
		// of the last three tables reach three rows below the anchor, so heights of 3 or less
		// search only the first four.
		orient_array[1] = new OrientItem(height > 4 ? 2 : 1, width, orient1);
		orient_array[2] = new OrientItem(4, width, orient2);
		orient_array[3] = new OrientItem(4, width, orient3);
		orient_array[4] = new OrientItem(4, width, orient4);
		orient_array[5] = new OrientItem(4, width, orient5);
		orient_array[6] = new OrientItem(4, width, orient6);
		orient_array[7] = new OrientItem(8, width, orient7);
		orient_array[8] = new OrientItem(8, width, orient8);
		orient_array[9] = new OrientItem(height > 3 ? 8 : 4, width, orient9);
		orient_array[10] = new OrientItem(height > 3 ? 8 : 4, width, orient10);
		orient_array[11] = new OrientItem(height > 3 ? 8 : 4, width, orient11);
	}
	
	public static void main(String[] args) {
		// With no argument the limit is 200.
		int limit = (args.length == 0) ? 200 : Integer.parseInt(args[0]);
		Pentos mypent = new Pentos(6, limit);
		System.out.println("Starting puzzle...");
		mypent.solve(0);
		System.out.println("Done!");
	}
	
		/**
		 * Each row of eight numbers is one orientation, read as four pairs; the second number of
		 * each pair is never negative, and is zero only when the first is positive.
		 */
		static final int[] orient0 = {
			0, 1, 1, 1, -1, 1, 0, 2,
		};

		static final int[] orient1 = {
			1, 0, 2, 0, 3, 0, 4, 0,
			0, 1, 0, 2, 0, 3, 0, 4,
		};

		static final int[] orient2 = {
			1, 0, 2, 0, 0, 1, 0, 2,
			1, 0, 2, 0, 2, 1, 2, 2,
			0, 1, 0, 2, 1, 2, 2, 2,
			0, 1, -2, 2, -1, 2, 0, 2,
		};

		static final int[] orient3 = {
			1, 0, 2, 0, 1, 1, 1, 2,
			0, 1, -1, 2, 1, 2, 0, 2,
			1, 1, 2, 1, 0, 1, 0, 2,
			-1, 1, -2, 1, 0, 1, 0, 2,
		};

		static final int[] orient4 = {
			1, 0, 2, 0, 0, 1, 2, 1,
			2, 0, 2, 1, 1, 1, 0, 1,
			1, 0, 1, 1, 1, 2, 0, 2,
			1, 0, 0, 1, 0, 2, 1, 2,
		};

		static final int[] orient5 = {
			0, 1, 1, 1, 2, 1, 2, 2,
			0, 1, -1, 1, -2, 1, -2, 2,
			1, 0, 1, 1, 1, 2, 2, 2,
			1, 0, 0, 1, 0, 2, -1, 2,
		};

		static final int[] orient6 = {
			1, 0, 0, 1, -1, 1, -1, 2,
			0, 1, -1, 1, -1, 2, -2, 2,
			0, 1, 1, 1, 1, 2, 2, 2,
			1, 0, 1, 1, 2, 1, 2, 2,
		};

		static final int[] orient7 = {
			1, 1, 1, 2, 0, 1, 0, 2,
			0, 1, -1, 1, 0, 2, -1, 2,
			1, 0, 2, 0, 0, 1, 1, 1,
			1, 0, 1, 1, 0, 1, 2, 1,
			1, 0, 1, 1, 0, 1, 1, 2,
			1, 0, 1, 1, 0, 1, 0, 2,
			1, 0, 1, 1, 0, 1, -1, 1,
			1, 0, 1, 1, 2, 1, 2, 0,
		};

		static final int[] orient8 = {
			0, 1, -1, 1, 0, 2, 1, 2,
			0, 1, -1, 1, -2, 1, -1, 2,
			1, 0, 1, 1, 1, 2, 2, 1,
			0, 1, 1, 1, -1, 1, -1, 2,
			0, 1, 1, 1, -1, 1, 1, 2,
			1, 0, -1, 1, 0, 1, 0, 2,
			0, 1, 1, 1, 1, 2, 2, 1,
			0, 1, 1, 1, 0, 2, -1, 2,
		};

		static final int[] orient9 = {
			1, 0, 0, 1, -1, 1, -2, 1,
			1, 0, 2, 0, 2, 1, 3, 1,
			1, 0, 2, 0, 0, 1, -1, 1,
			1, 1, 2, 1, 3, 1, 1, 0,
			0, 1, -1, 1, -1, 2, -1, 3,
			0, 1, 1, 1, 1, 2, 1, 3,
			0, 1, 0, 2, 1, 2, 1, 3,
			0, 1, 0, 2, -1, 2, -1, 3,
		};

		static final int[] orient10 = {
			1, 0, 2, 0, 3, 0, 2, 1,
			1, 0, 2, 0, 3, 0, 1, 1,
			-1, 1, 0, 1, 2, 1, 1, 1,
			-2, 1, -1, 1, 0, 1, 1, 1,
			0, 1, 0, 2, 0, 3, 1, 2,
			0, 1, 0, 2, 0, 3, 1, 1,
			0, 1, 0, 2, 0, 3, -1, 1,
			0, 1, 0, 2, 0, 3, -1, 2,
		};

		static final int[] orient11 = {
			1, 0, 2, 0, 3, 0, 3, 1,
			1, 0, 2, 0, 3, 0, 0, 1,
			1, 1, 2, 1, 3, 1, 0, 1,
			0, 1, -1, 1, -2, 1, -3, 1,
			0, 1, 0, 2, 0, 3, 1, 3,
			0, 1, 0, 2, 0, 3, 1, 0,
			1, 1, 1, 2, 1, 3, 1, 0,
			0, 1, 0, 2, 0, 3, -1, 3,
		};

}
