package cysaren.tests;

/**
 * Pentomino puzzle solver
 *
 * This program solves the pentomino puzzle on a 60 cell field and
 * halts after 200 solutions have been printed.
 */
public class pento {

	/**
	 * Row-major grid with stride field_width+1; the last column of each row and the row below the
	 * box hold -1, so the search treats them as filled.
	 */
	private final int[] field;
	private int field_height;
	private int field_width;

	private OrientItem[] orient_array;
	/**
	 * Equals the number of pieces already placed whenever solve is entered.
	 */
	private int	lastpiece;
	private int solution_count;
	private long start_time;

	// Orientation arrays hold x,y offset pairs of the four cells placed
	// next to the origin square, four pairs per orientation

	static final int[] orient0 =
	{ 0,1,  1,1,  -1,1, 0,2 };

	/**
	 * Every pair has y > 0, or y == 0 and x > 0, so the origin is always the piece's first cell in
	 * row-major order.
	 */
	static final int[] orient1 =
	{ 1,0, 2,0, 3,0, 4,0, 0,1, 0,2, 0,3, 0,4 };

	static final int[] orient2 =
	{ 1,0, 2,0, 0,1, 0,2, 1,0, 2,0, 2,1, 2,2,
	  0,1, 0,2, 1,2, 2,2, 0,1, -2,2, -1,2, 0,2 };

	static final int[] orient3 =
	{ 1,0, 2,0, 1,1, 1,2, 0,1, -1,2, 1,2, 0,2,
	  1,1, 2,1, 0,1, 0,2, -1,1, -2,1, 0,1, 0,2 };

	static final int[] orient4 =
	{ 1,0, 2,0, 0,1, 2,1, 2,0, 2,1, 1,1, 0,1,
	  1,0, 1,1, 1,2, 0,2, 1,0, 0,1, 0,2, 1,2 };

	static final int[] orient5 =
	{ 0,1, 1,1, 2,1, 2,2, 0,1, -1,1, -2,1, -2,2,
	  1,0, 1,1, 1,2, 2,2, 1,0, 0,1, 0,2, -1,2 };

	static final int[] orient6 =
	{ 1,0, 0,1, -1,1, -1,2, 0,1, -1,1, -1,2, -2,2,
	  0,1, 1,1, 1,2, 2,2, 1,0, 1,1, 2,1, 2,2 };

	static final int[] orient7 =
	{ 1,1, 1,2, 0,1, 0,2, 0,1, -1,1, 0,2, -1,2,
	  1,0, 2,0, 0,1, 1,1, 1,0, 1,1, 0,1, 2,1,
	  1,0, 1,1, 0,1, 1,2, 1,0, 1,1, 0,1, 0,2,
	  1,0, 1,1, 0,1, -1,1, 1,0, 1,1, 2,1, 2,0 };

	static final int[] orient8 =
	{ 0,1, -1,1, 0,2, 1,2, 0,1, -1,1, -2,1, -1,2,
	  1,0, 1,1, 1,2, 2,1, 0,1, 1,1, -1,1, -1,2,
	  0,1, 1,1, -1,1, 1,2, 1,0, -1,1, 0,1, 0,2,
	  0,1, 1,1, 1,2, 2,1, 0,1, 1,1, 0,2, -1,2 };

	static final int[] orient9 =
	{ 1,0, 0,1, -1,1, -2,1, 1,0, 2,0, 2,1, 3,1,
	  1,0, 2,0, 0,1, -1,1, 1,1, 2,1, 3,1, 1,0,
	  0,1, -1,1, -1,2, -1,3, 0,1, 1,1, 1,2, 1,3,
	  0,1, 0,2, 1,2, 1,3, 0,1, 0,2, -1,2, -1,3 };

	static final int[] orient10 =
	{ 1,0, 2,0, 3,0, 2,1, 1,0, 2,0, 3,0, 1,1,
	  -1,1, 0,1, 2,1, 1,1, -2,1, -1,1, 0,1, 1,1,
	  0,1, 0,2, 0,3, 1,2, 0,1, 0,2, 0,3, 1,1,
	  0,1, 0,2, 0,3, -1,1, 0,1, 0,2, 0,3, -1,2 };

	static final int[] orient11 =
	{ 1,0, 2,0, 3,0, 3,1, 1,0, 2,0, 3,0, 0,1,
	  1,1, 2,1, 3,1, 0,1, 0,1, -1,1, -2,1, -3,1,
	  0,1, 0,2, 0,3, 1,3, 0,1, 0,2, 0,3, 1,0,
	  1,1, 1,2, 1,3, 1,0, 0,1, 0,2, 0,3, -1,3 };

	/**
	 * Print a solution
	 */
	public void print(){
		StringBuffer buffer = new StringBuffer(field_width + 2);
		// A field value v prints as key.charAt(v + 1): -1 as '#', 0 as a space, and pieces 1..12
		// as letters.
		String key = "# XIVTUSWPRZYL";

		long new_time = System.currentTimeMillis();

		for (int j = 0; j < field_width + 2; j++)
		    buffer.append('#');

		solution_count++;
		// The 200th solution ends the process with status 1 before it is printed.
		if(solution_count == 200) System.exit(1);

		// The time shown is the mean milliseconds per solution since construction.
		System.out.println(new StringBuffer("Solution #").append(solution_count).append(' ').append("time ").append((new_time - start_time)/solution_count).toString() );
		System.out.println(buffer);

		for (int i = 0; i < field_height; i++)
		{
			for (int j = 0; j < field_width; j++) {
			       buffer.setCharAt(j+1,key.charAt(field[j+i*(field_width+1)]+1));
			}
		    System.out.println(buffer);
		}

		// Printing the rows overwrote the inner positions, so refill them to print the bottom
		// border.
		for (int i=1; i < field_width+1; i++) {
			buffer.setCharAt(i, '#');
		}

		System.out.println(buffer);
	}
	/**
	 * Attempt to place all the shapes into the field.
	 * This is a recursive function that tries every free piece in every
	 * orientation at the first empty square and backs up as needed.
	 * When all pieces are placed the solution is printed.
	 */
	public void solve(int squarenum) {
		if (lastpiece == 12) {
			this.print();
			return;
		}
		// All cells before the first empty one are filled and offsets only point forward, so that
		// cell must be the next piece's origin. If its right and lower neighbours are both taken,
		// no piece can cover it.
		lastpiece++;

		// Peek in the current square and if not free, try the next square

		while(field[squarenum] != 0) squarenum++;

		// Only try pieces if the square to the right or below is free

		if(field[squarenum+1] == 0 || field[squarenum+field_width+1] == 0){
			for(int piece=0; piece < 12; piece++) {
				if (!orient_array[piece].free) continue;
				int temp =0;

				int pnum = piece + 1;
				int num_orient = orient_array[piece].num_orients;
				for(int orient_num=0; orient_num<num_orient; orient_num++) {
					int[] ptr = orient_array[piece].orient_list;
					int z1 = ptr[temp++] + squarenum;
					int z2 = ptr[temp++] + squarenum;
					int z3 = ptr[temp++] + squarenum;
					int z4 = ptr[temp++] + squarenum;
					// A filled cell or a -1 border cell rejects this orientation.
					if (field[z1] != 0 || field[z2] != 0 || field[z3] != 0 || field[z4] != 0)
						continue;

					field[z1] = field[z2] = field[z3] = field[z4] = field[squarenum] = pnum;
					orient_array[piece].free = false;

					solve(squarenum);

					// Undo the placement so later orientations and pieces see the field unchanged.
					orient_array[piece].free = true;
					field[z1] = field[z2] = field[z3] = field[z4] = field[squarenum] = 0;
				}
			}
		}
		lastpiece--;
	}

	/**
	 * Creates the field array
	 */
	public pento(int box_height){
	    // box_height should divide 60 or cells are lost; 6 gives a width of 10 and a 77-cell
	    // array.
	    int box_width = 60 / box_height;

		this.start_time = System.currentTimeMillis();
		this.lastpiece = 0;
		this.solution_count = 0;
		this.field = new int[(box_width + 1) * (box_height + 1)];
		this.field_height = box_height;
		this.field_width = box_width;

		for (int i=0; i < box_width; i++) {
			for (int j=0; j < box_height; j++) {
				field[i+j*box_width] = 0;
			}
		}
		for (int i=0; i < box_width; i++)
			field[i + box_height * (box_width+1)] = -1;
		for (int i=0; i < box_height; i++)
			field[box_width + i * (box_width+1)] = -1;

        orient_array = new OrientItem[12];

        orient_array[0] = new OrientItem(1,               box_width,orient0);
		orient_array[1] = new OrientItem(box_height > 4 ? 2 : 1,
                                                box_width, orient1);
		orient_array[2] = new OrientItem(4, box_width, orient2);
		orient_array[3] = new OrientItem(4, box_width, orient3);
		orient_array[4] = new OrientItem(4, box_width, orient4);
		orient_array[5] = new OrientItem(4, box_width, orient5);
		orient_array[6] = new OrientItem(4, box_width, orient6);
		orient_array[7] = new OrientItem(8, box_width, orient7);
		orient_array[8] = new OrientItem(8, box_width, orient8);
		// The last four orientations span four rows, so only the first four, two rows high, are
		// kept for boxes of at most three rows.
		orient_array[9] = new OrientItem(box_height > 3 ? 8 : 4,
						box_width, orient9);
		orient_array[10] = new OrientItem(box_height > 3 ? 8 : 4,
						box_width, orient10);
		orient_array[11] = new OrientItem(box_height > 3 ? 8 : 4,
						box_width, orient11);
    }

	/**
	 * Main entry point for the puzzle solver
	 * @param args Command line parameters
	 */
	public static void main(String[] args) {
		pento mypent = new pento(6);

		System.out.println("Starting puzzle...");
		mypent.solve(0);
        System.out.println("Done!");
	}
}
