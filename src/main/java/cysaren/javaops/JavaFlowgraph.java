/*
 * Builds the SSA flowgraph for a single Java method and runs it through optimization and,
 * optionally, code generation. The public constructors derive the parameter types, parameter
 * variables and return types from the method and hand them to the Flowgraph superclass.
 * MethodConverter then fills in the graph. compile converts the graph to SSA and applies passes
 * gated by the optimization level. It then deconstructs SSA and, when a machine is supplied,
 * allocates registers against a frame built from getProperties. The compileMethod helpers combine
 * construction and compile, and the dependency callbacks forward to the recorder fixed at
 * construction.
 */
package cysaren.javaops;

import java.io.PrintWriter;

import cysaren.compiler.CompilationException;
import cysaren.compiler.CompilerObject;
import cysaren.compiler.CompilerOptions;
import cysaren.compiler.Frame;
import cysaren.compiler.Optimization;
import cysaren.compiler.java.DependencyRecorder;
import cysaren.compiler.java.JavaMachine;
import cysaren.compiler.java.MethodProperties;
import cysaren.compiler.java.NullDependencyRecorder;
import cysaren.metajava.Code;
import cysaren.metajava.JavaType;
import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.Method;
import cysaren.metajava.World;
import cysaren.ssakit.AssignableVariable;
import cysaren.ssakit.Block;
import cysaren.ssakit.BottomUpLinearization;
import cysaren.ssakit.BranchOp;
import cysaren.ssakit.CombineBlocks;
import cysaren.ssakit.CommonSubexpressionElimination;
import cysaren.ssakit.DeadCodeElimination;
import cysaren.ssakit.DeadPhiElimination;
import cysaren.ssakit.EmptyEdgeDeletion;
import cysaren.ssakit.Flowgraph;
import cysaren.ssakit.LoadImmediates;
import cysaren.ssakit.Node;
import cysaren.ssakit.Reader;
import cysaren.ssakit.SSADeconstruction;
import cysaren.ssakit.SimpleAllocator;
import cysaren.ssakit.SimpleLinearization;
import cysaren.ssakit.SimpleSSAVariable;
import cysaren.ssakit.UnboundedColoringAllocator;
import cysaren.ssakit.UnreachableCodeElimination;
import cysaren.ssakit.ValuePartition;
import cysaren.ssakit.Variable;
import cysaren.ssakit.Verification;
import cysaren.util.Vector;

/**A Flowgraph class representing the internal structure of a Java method.
  */

public class JavaFlowgraph extends Flowgraph
                           implements Optimization {

  private Method method;
  private CompilerOptions options;
  /**
   * The parameter variable holding "this", or null for a static method; propagateCheckElimination
   * starts from it.
   */
  private Variable receiver;
  /**
   * When false, every block and variable factory below gives an empty name instead of the
   * requested one.
   */
  boolean debugNames;
  /**
   * Receives every useSignature, useImplementation and usePackageAccess call made on this
   * flowgraph.
   */
  private DependencyRecorder dependencies;

  /**
   * Uses NullDependencyRecorder.RECORDER, so dependency calls go to that shared recorder.
   */
  public JavaFlowgraph(Method method, CompilerOptions options)
      throws CompilationException {
    this(method, options, NullDependencyRecorder.RECORDER);
  }

  public JavaFlowgraph(Method method, CompilerOptions options,
                       DependencyRecorder dependencies)
      throws CompilationException {
    // The arrays are built by static helpers because they must exist before the superclass
    // constructor runs.
    this(method, options, dependencies, constructParameterTypes(method),
         constructParameters(method), constructReturnTypes(method));
  }

  private JavaFlowgraph(Method method, CompilerOptions options,
                       DependencyRecorder dependencies,
                       JavaType[] parameterTypes,
                       Variable[] parameterVariables,
                       JavaType[] returnTypes)
      throws CompilationException {

    // The flowgraph is named as defining class, a dot, then the method name.
    super(method.getDefiningClass()+"."+method.getName(), parameterTypes,
          parameterVariables, returnTypes, options.useMemoryTiming());

    // A native method passes this assertion only when it is also abstract.
    CompilerObject.assert_(!method.isNative() || method.isAbstract());

    // A method without a Code attribute cannot be converted and fails with
    // MetaclassLoaderException.
    Code code = method.getCode();
    if (code == null)
      throw new MetaclassLoaderException(method+": no Code attribute");

    // If we are compiling a particularly large method, skip the
    // consistency checks.
    if (code.getCodeLength() >= options.getConsistencyCheckThreshold())
        skipConsistencyChecks = true;

    this.method = method;
    this.dependencies = dependencies;
    this.options = options;
    this.debugNames = options.useDebugNames();

    // constructParameters always puts "this" first for instance methods, so slot 0 is the
    // receiver.
    receiver = method.isStatic() ? null : parameterVariables[0];

    // Inlining is limited both by a threshold scaled to this method's bytecode length and by the
    // configured maximum depth.
    MethodConverter.convert(this, method, parameterVariables,
	    getInliningThreshold(options, code), options.getMaximumDepth());
  }

  /**
   * At or above this bytecode length, getInliningThreshold returns 0.
   */
  private static final int INLINING_THRESHOLD_CUTOFF = 10000;

  /**
   * Keeps the full threshold for methods up to four times the threshold in length, returns 0 from
   * the cutoff on, and decays logarithmically in between. If min reaches the cutoff, every length
   * falls into one of the first two branches, so the logarithms never see a non-positive argument.
   */
  private static int getInliningThreshold(CompilerOptions options, Code code) {
    int intercept = options.getInliningThreshold();
    int min = intercept * 4;
    int max = INLINING_THRESHOLD_CUTOFF;
    int codeLength = code.getCodeLength();
    if (codeLength <= min)
      return intercept;
    else if (codeLength >= max)
      return 0;
    // Example: threshold 50 gives min 200. For length 1200, log(1000)/log(9800) ≈ 0.752, so aval ≈
    // 0.248 and the result is (int)(12.4 + 0.5) = 12.
    double aval = 1.0 - (Math.log(codeLength-min) / Math.log(max-min));
    // Adding 0.5 before truncation rounds the non-negative product to the nearest integer.
    return (int) (intercept * aval + 0.5);
  }

  /**
   * Instance methods get the defining class as an extra first type, matching the receiver slot in
   * constructParameters. Each declared parameter type is widened through promoteType.
   */
  private static JavaType[] constructParameterTypes(Method method)
      throws MetaclassLoaderException {

    JavaType[] params = method.getParameterTypes();
    JavaType[] types;
    int n = 0;

    if (method.isStatic())
      types = new JavaType[params.length];
    else
      types = new JavaType[params.length+1];

    if (!method.isStatic())
      types[n++] = method.getDefiningClass();

    for (int i = 0; i < params.length; i++) {
      types[n++] = params[i].promoteType();
    }
    return types;
  }

  /**
   * Names are fixed as "this" and "param0", "param1" and so on, regardless of debugNames, because
   * no instance exists yet.
   */
  private static Variable[] constructParameters(Method method)
      throws MetaclassLoaderException {
    JavaType[] types = method.getParameterTypes();
    int count = types.length;
    int n = 0;
    if (!method.isStatic())
      count++;
    Variable[] vars = new Variable[count];
    if (!method.isStatic())
      vars[n++] = new SimpleSSAVariable("this");
    for (int i = 0; i < types.length; i++)
      vars[n++] = new SimpleSSAVariable("param"+i);
    return vars;
  }

  /**
   * A void method yields an empty array; any other method yields one promoted type.
   */
  private static JavaType[] constructReturnTypes(Method method)
      throws MetaclassLoaderException {
    JavaType type = method.getReturnType().promoteType();
    if (type == JavaType.VOID)
      return new JavaType[0];
    else
      return new JavaType[] { type };
  }

  public CompilerOptions getOptions() {
    return options;
  }

  /**
   * Spread check-elimination information from the receiver variable
   */
  public void propagateCheckElimination() {

    // Static methods have no receiver, so there is nothing to propagate.
    if (receiver == null)
      return;

    // All NullCheckOp readers are gathered before any is notified, so the callbacks never run
    // during the walk over the receiver's reader list.
    Vector uses = null;
    for (int i = receiver.getReaderCount()-1; i >= 0; i--) {
      Reader reader = receiver.getReader(i);
      if (reader instanceof NullCheckOp) {
        if (uses == null) uses = new Vector();
        uses.add(reader);
      }
    }
    if (uses != null) {
      for (int i = 0, n = uses.size(); i < n; i++) {
        ((NullCheckOp)uses.get(i)).valueIsNotNull(receiver);
      }
    }
  }

  public Method getMethod() {
    return method;
  }

  public World getWorld() {
    return method.getDefiningClass().getWorld();
  }

  /**
   * Always false for this flowgraph type.
   */
  public boolean useAccurateTracebacks() { return false; }

  public final Block newBlock(String name) {
    return new Block(this, debugNames ? name : "");
  }

  public final Block newBlock(String name, int pc) {
    // With debugNames on, the bytecode pc is appended after an underscore, for example "loop" and
    // 12 give "loop_12".
    return new Block(this, debugNames ? name+"_"+pc : "");
  }

  public final AssignableVariable newVariable(String name) {
    return new AssignableVariable(debugNames ? name : "");
  }

  public final AssignableVariable newVariable(String name, int index) {
    // The index is appended directly, for example "local" and 3 give "local3".
    return new AssignableVariable(debugNames ? name+index : "");
  }

  public SimpleSSAVariable newSSAVariable(String name) {
    return new SimpleSSAVariable(debugNames ? name : "");
  }

  public SimpleSSAVariable newSSAVariable(String name, int index) {
    return new SimpleSSAVariable(debugNames ? name+index : "");
  }

  public void useSignature(Metaclass c) {
    dependencies.useSignature(c);
  }

  public void useImplementation(Metaclass c) {
    dependencies.useImplementation(c);
  }

  public void usePackageAccess(Metaclass from, Metaclass to) {
    dependencies.usePackageAccess(from, to);
  }

  /**
   * Wraps System.out with auto-flush enabled and is shared by every instance.
   */
  static PrintWriter out = new PrintWriter(System.out, true);

  static final boolean printHandles = true;

  /**
   * Records dependencies to the null recorder; use the four-argument form to capture them.
   */
  public static JavaFlowgraph compileMethod(Method method,
                                            JavaMachine machine,
                                            CompilerOptions options)
      throws CompilationException {
    JavaFlowgraph flowgraph = new JavaFlowgraph(method, options);
    flowgraph.compile(machine);
    return flowgraph;
  }

  public static JavaFlowgraph compileMethod(Method method,
                                            JavaMachine machine,
                                            CompilerOptions options,
                                            DependencyRecorder dependencies)
      throws CompilationException {
    JavaFlowgraph flowgraph = new JavaFlowgraph(method, options, dependencies);
    flowgraph.compile(machine);
    return flowgraph;
  }

  /**
   * Order matters here. SSA conversion precedes all passes, computeTypes precedes Verification,
   * and SSA deconstruction precedes register allocation and linearization.
   */
  public void compile(JavaMachine machine) throws CompilationException {

    int optimization = options.getOptimizationLevel();

    convertToSSA();
    // The counts are taken before any pass runs so they can be compared with the post-optimization
    // counts recorded at the end.
    recordCount(countOps(), "operation");
    recordCount(getNodeCount(), "node");

    // Clean up any obviously dead code
    DeadCodeElimination.apply(this);

    if (optimization >= 1)
      FuseComparisons.apply(this);

    if (optimization >= 2)
      LogicalNotDetection.apply(this);

    computeTypes();
    Verification.apply(this);

    DeadPhiElimination.apply(this);

    // Handle dereferencing happens only for machines that use handles. A null machine skips it
    // even when optimizing.
    if (machine != null && machine.usesHandles()) {
      HandleDereferencing.apply(this, machine.retainHandles());
      if (optimization >= 1)
        RescheduleDereferencing.apply(this);
    }

    if (optimization >= 1)
      CheckElimination.apply(this);

    if (optimization >= 1)
      CastElimination.apply(this);

    // SimpleFactPropagation is applied twice in succession at level 2 and above, followed by
    // another dead-phi sweep.
    if (optimization >= 2) {
      SimpleFactPropagation.apply(this);
      SimpleFactPropagation.apply(this);
      DeadPhiElimination.apply(this);
    }

    if (optimization >= 1) {
      ConstantFieldDetection.apply(this);
      // The partition is built after ConstantFieldDetection and consumed by common-subexpression
      // elimination.
      ValuePartition partition = new ValuePartition(this);
      // - Now do commoning
      CommonSubexpressionElimination.apply(this, partition);
      // - Look to see if any pairs of blocks should be combined
      CombineBlocks.apply(this);
    }

    if (optimization >= 1) {
      BoundsCheckElimination.apply(this);
      LoopInvariantMotion.apply(this);
    }

    // A second check-elimination round at level 2 runs after the bounds-check and loop-invariant
    // passes have reshaped the graph.
    if (optimization >= 2)
      CheckElimination.apply(this);

    if (optimization >= 4)
      DeadLoopElimination.apply(this);

    UnreachableCodeElimination.apply(this);
    DeadPhiElimination.apply(this);

    SSADeconstruction.apply(this);

    // With a null machine, no frame or register allocation is done, but the graph is still
    // deconstructed and linearized.
    if (machine != null) {  // which means, doing full code generation
      LoadImmediates.apply(this, machine);
      // getProperties scans block branches, so the frame is built only after all graph-changing
      // passes.
      Frame frame = machine.newFrame(getProperties());      
      setFrame(frame);

      // Parameters are allocated before the general allocator runs; level 0 uses the simple
      // allocator instead of coloring.
      allocateParameters();
      if (optimization >= 1)
        UnboundedColoringAllocator.apply(this);
      else
        SimpleAllocator.apply(this);
    }

    if (optimization >= 1)
      // Remove empty edges
      EmptyEdgeDeletion.apply(this);

    if (optimization == 0)
      setLinearization(new SimpleLinearization(this));
    else
      setLinearization(new BottomUpLinearization(this));

    // The live node count is used here, unlike the raw node count recorded before optimization.
    recordCount(getLiveNodeCount(), "post-optimization node");
    recordCount(countOps(), "post-optimization operation");
  }

  /**
   * The work is timed, and the timer is closed in finally even when the assertion or a lookup
   * throws.
   */
  public MethodProperties getProperties() {
    beginTimer("computing method properties");
    try {
      MethodProperties mp = new MethodProperties();
      mp.isSynchronized = method.isSynchronized();
      mp.isStatic = method.isStatic();
      mp.className = method.getDefiningClass().getName();

      Code code = method.getCode();
      mp.maxLocals = code.getMaxLocals();
      JavaType[] parameterTypes = (JavaType[]) getParameterTypes();
      int parameterCount = 0;
      // Long and double parameters count as their VM word size, so maxLocals must hold at least
      // the total of parameter words.
      for (int i = 0; i < parameterTypes.length; i++)
        parameterCount += parameterTypes[i].vmWords();
      CompilerObject.assert_(mp.maxLocals >= parameterCount);
      mp.maxStack = code.getMaxStack();

      // The flags start at leaf, non-allocating and non-throwing. Only branches implementing
      // PropertySetter can change them.
      mp.isLeafNode = true;
      mp.allocatesObjects = false;
      mp.throwsExceptions = false;
      mp.catchesExceptions = false;
      mp.maxMultiNewArrayDimensions = 0;

      int n = getNodeCount();
      for (int i = 0; i < n; i++) {
        Node node = getNode(i);
        // Null entries and non-block nodes in the node table are skipped.
        if (node == null || !(node instanceof Block)) continue;
        BranchOp branch = ((Block) node).getBranch();
        if (branch instanceof PropertySetter)
          ((PropertySetter) branch).setProperties(mp);
      }
      return mp;
    } finally {
      endTimer("computing method properties");
    }
  }
}
