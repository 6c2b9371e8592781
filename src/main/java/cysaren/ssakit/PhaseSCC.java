package cysaren.ssakit;

import cysaren.compiler.CompilationException;
import cysaren.util.Stack;
import cysaren.util.Vector;

/**
 * Detects strongly connected components in control flow graphs.
 */
public class PhaseSCC extends Phase {

  public static void apply (Flowgraph flowgraph)
    throws CompilationException
  {
    new PhaseSCC(flowgraph).run();
  }

  private PhaseSCC(Flowgraph flowgraph)
  {
    super(flowgraph);
    // The arrays are indexed by node index, so every index must stay below the node count read
    // here.
    int n = flowgraph.getNodeCount();
    dfsNum = new int[n];
    low = new int[n];
    visited = new boolean[n];
  }

  protected void visitFlowgraph()
    throws CompilationException
  {
    // Only nodes reachable from the entry are visited.
    depthFirstSearch(flowgraph.getEntryNode());
  }

  int dfsNextNumber;
  private int[] dfsNum;
  private int[] low;
  private boolean[] visited;

  Stack stack = new Stack();

  /**
   * Tarjan's algorithm: each component is reported when its root finishes, after all components
   * reachable from it.
   */
  void depthFirstSearch (Node node) {
    int idx = node.getIndex();
    Phase.assert_(!visited[idx]);
    // Start visiting node.
    visited[idx] = true;
    // Assign dfsnum and initialize low.
    int dfsnum = dfsNextNumber++;
    dfsNum[idx] = dfsnum;
    low[idx] = dfsnum;
    stack.push(node);
    // Depth-first search of control successors.
    int end = node.getSuccCount();
    for (int i = 0; i < end; i++) {
      Node succ = node.getSucc(i);
      int succidx = succ.getIndex();
      if (! visited[succidx]) {
        depthFirstSearch(succ);
        if (low[idx] > low[succidx])
          low[idx] = low[succidx];
      }
      // An edge to an earlier node still on the stack links back into the current component.
      if (dfsNum[succidx] < dfsNum[idx] && stack.contains(succ)) {
        low[idx] = Math.min(dfsNum[succidx], low[idx]);
      }
    }
    // If low equals dfsnum, node is the root of a component.
    if (low[idx] == dfsNum[idx]) {
      // Pop the nodes on the stack down to and including node into the
      // component.
      Node n;
      Vector scc = new Vector();
      do {
        n = (Node) stack.pop();
        scc.add(n);
      } while (n != node);
      visitSCC(node, scc);
    }
  }

  protected void visitSCC (Node node, Vector scc) {
    System.out.println("visitSCC(" + node + ", " + scc + ")");
  }
}
