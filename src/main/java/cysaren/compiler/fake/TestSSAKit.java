/*
 * Builds small hand-made control-flow graphs on the fake target and runs them through the SSA
 * pipeline, printing the annotated graph and then the pseudo-assembly. main compiles only the
 * figure5 graph; compile fixes the order of the passes. Each builder returns a fresh graph whose
 * blocks hold fake ops.
 */
package cysaren.compiler.fake;

import java.io.PrintWriter;

import cysaren.compiler.CompilationException;
import cysaren.compiler.TargetMachine;
import cysaren.compiler.Type;
import cysaren.ssakit.AssignableVariable;
import cysaren.ssakit.Block;
import cysaren.ssakit.BottomUpLinearization;
import cysaren.ssakit.CommonSubexpressionElimination;
import cysaren.ssakit.Copy;
import cysaren.ssakit.CopyElimination;
import cysaren.ssakit.Flowgraph;
import cysaren.ssakit.Goto;
import cysaren.ssakit.LoadImmediates;
import cysaren.ssakit.Return;
import cysaren.ssakit.SSADeconstruction;
import cysaren.ssakit.SimpleSSAVariable;
import cysaren.ssakit.UnboundedColoringAllocator;
import cysaren.ssakit.Value;
import cysaren.ssakit.ValuePartition;
import cysaren.ssakit.Variable;

public class TestSSAKit
{
	/**
	 * Autoflush is on, so each println appears at once, in step with the emitter's own System.out
	 * lines.
	 */
	static PrintWriter out =
			new PrintWriter (System.out, true);
    
	public static void main (String[] argv)
		throws CompilationException
	{
		compile (figure5(), FakeMachine.TARGET);
	}
	
	/**
	 * Passes run in a fixed order: SSA form is built first, the partition is made after immediates
	 * are loaded and then drives CSE, and SSA is undone before a frame exists. The frame and
	 * parameter slots are in place before the allocator and the emitter run.
	 */
	public static void compile (Flowgraph flowgraph, TargetMachine target)
		throws CompilationException
	{
		flowgraph.convertToSSA();
		
		// remove trivial copies
		CopyElimination.apply (flowgraph);
		
		// set potential types now [values are the same forever]
		flowgraph.computeTypes();
		
		// allocate immediate values
		LoadImmediates.apply (flowgraph, target);
		
		// partition values
		ValuePartition partition = new ValuePartition (flowgraph);
		
		// perform common subexpression elimination
		CommonSubexpressionElimination.apply (flowgraph, partition);
		
		// turn values back into variables
		SSADeconstruction.apply (flowgraph);
		
		// create frame for register allocation
		flowgraph.setFrame (target.newFrame());
		// Follows setFrame so the parameters are placed in the frame just set.
		flowgraph.allocateParameters();
		
		// perform [currently infinite-register] allocation
		UnboundedColoringAllocator.apply (flowgraph);
		
		// linearize code
		flowgraph.setLinearization (new BottomUpLinearization(flowgraph));
		
		flowgraph.printPredecessors = true;
		flowgraph.printLocations = true;
		flowgraph.printTo (out);
		flowgraph.emit (target);
	}

    /**
     * A 13-block graph with five int parameters P to T and one int result; b[0] stays null so that
     * indexes match the names node1 to node13.
     */
    static Flowgraph figure5() {
	Variable I = new AssignableVariable ("I");
	Variable J = new AssignableVariable ("J");
	Variable K = new AssignableVariable ("K");
	Variable L = new AssignableVariable ("L");

	Variable P = new AssignableVariable ("P");
	Variable Q = new AssignableVariable ("Q");
	Variable R = new AssignableVariable ("R");
	Variable S = new AssignableVariable ("S");
	Variable T = new AssignableVariable ("T");

	// c1, c2, c4 and c6 are each assigned once, while I, J, K and L are assigned in several
	// blocks.
	Variable c1 = new SimpleSSAVariable ("c1");
	Variable c2 = new SimpleSSAVariable ("c2");
	Variable c4 = new SimpleSSAVariable ("c4");
	Variable c6 = new SimpleSSAVariable ("c6");

	Flowgraph flowgraph = new Flowgraph ("figure 5",
			new Type[] {FakeIntType.INT, FakeIntType.INT,
				FakeIntType.INT, FakeIntType.INT, FakeIntType.INT},
			new Variable[] {P, Q, R, S, T}, new Type[] {FakeIntType.INT});

	Block[] b = new Block[14];
	for (int i = 1; i < b.length; i++)
	    b[i] = new Block (flowgraph, "node" + i);

        flowgraph.setStart(b[1]);
       	b[1].append (new FakeLoadConstant (I, 1));
	b[1].append (new FakeLoadConstant (J, 1));
	b[1].append (new FakeLoadConstant (K, 1));
	b[1].append (new FakeLoadConstant (L, 1));
	b[1].append (new Goto (b[2]));

	// node2 branches on P to node3 or node7; node3 branches on Q to node4 or node5, which rejoin
	// at node6; node6 and node7 rejoin at node8.
	b[2].append (new IfNotZero (P, b[3], b[7]));
	b[3].append (new Copy (J, I));
	b[3].append (new IfNotZero (Q, b[4], b[5]));
	b[4].append (new FakeLoadConstant (L, 2));
	b[4].append (new Goto (b[6]));
	b[5].append (new FakeLoadConstant (L, 3));
	b[5].append (new Goto (b[6]));
	b[6].append (new FakeLoadConstant (c1, 1));
	b[6].append (new FakeBinaryOp (K, "+", K, c1));
	b[6].append (new Goto (b[8]));
	b[7].append (new FakeLoadConstant (c2, 2));
	b[7].append (new FakeBinaryOp (K, "+", K, c2));
	b[7].append (new Goto (b[8]));
	// Each of I, J, K and L reaches this call from more than one definition.
	Value[] b8values = new Value[] {I, J, K, L};
	b[8].append (new ProcedureCall ("print", b8values));
	b[8].append (new Goto (b[9]));
	// node9 to node11 repeat while S is zero; node12 returns to node2 while T is zero, and
	// otherwise node13 returns L.
	b[9].append (new IfNotZero (R, b[10], b[11]));
	b[10].append (new FakeLoadConstant (c4, 4));
	b[10].append (new FakeBinaryOp (L, "+", L, c4));
	b[10].append (new Goto (b[11]));
	b[11].append (new IfNotZero (S, b[12], b[9]));
	b[12].append (new FakeLoadConstant (c6, 6));
	b[12].append (new FakeBinaryOp (I, "+", I, c6));
	b[12].append (new IfNotZero (T, b[13], b[2]));
	b[13].append (new Return(new Value[] {L}));

	return flowgraph;
    }

    /**
     * A graph with no parameters or results: pc_14 sets stack1 to 1 and tests it, and pc_7 sets it
     * to 2 and jumps back, so pc_14 is reached from both pc_0 and pc_7.
     */
    static Flowgraph loopbug() {
	Flowgraph flowgraph = new Flowgraph ("loop bug", new Type[0],
		new Variable[0], new Type[0]);

	Block pc_0 = new Block (flowgraph, "pc_0");
	Block pc_7 = new Block (flowgraph, "pc_7");
	Block pc_14 = new Block (flowgraph, "pc_14");
	Block pc_19 = new Block (flowgraph, "pc_19");

	Variable stack1 = new AssignableVariable ("stack1");

	flowgraph.setStart(pc_0);
	pc_0.append (new Goto(pc_14));
	pc_14.append (new FakeLoadConstant (stack1, 1));
	pc_14.append (new IfNotZero (stack1, pc_7, pc_19));
	pc_7.append (new FakeLoadConstant (stack1, 2));
	pc_7.append (new Goto(pc_14));
	pc_19.append (new Return (new Value[0]));

	return flowgraph;
    }

	/**
	 * A diamond with no parameters: arg is loaded as 0, so b1 goes to b3 at run time; both arms
	 * subtract a constant from result, and b4 copies result into arg before returning nothing.
	 */
	static Flowgraph switchbug()
	{
		Flowgraph flowgraph =
				new Flowgraph ("switch bug",
						new Type[0], new Variable[0],
						new Type[0]);

        Variable result = new AssignableVariable ("result");
        Variable arg = new AssignableVariable ("arg");
        Variable c2 = new AssignableVariable ("c2");
        Variable c3 = new AssignableVariable ("c3");

        Block b1 = new Block (flowgraph, "b1");
        Block b2 = new Block (flowgraph, "b2");
        Block b3 = new Block (flowgraph, "b3");
        Block b4 = new Block (flowgraph, "b4");

        flowgraph.setStart(b1);
        b1.append (new FakeLoadConstant(c2, 2));
        b1.append (new FakeLoadConstant(c3, 3));
        b1.append (new FakeLoadConstant(result, 1));
        b1.append (new FakeLoadConstant(arg, 0));
        b1.append (new IfNotZero(arg, b2, b3));
        b2.append (new FakeBinaryOp (result, "-", result, c2));
	b2.append (new Goto (b4));
        b3.append (new FakeBinaryOp (result, "-", result, c3));
	b3.append (new Goto (b4));
        b4.append (new Copy (arg, result));
	b4.append (new Return (new Value[0]));

	return flowgraph;
    }
}
