/*
 * Models the flowgraph's entry: a node with no ops or predecessors whose single successor is
 * start. It acts as the writer of each parameter variable, so parameters take part in renaming,
 * typing, storage allocation and emission like the results of an op. The parameter array is kept
 * as given, and setResult writes into it.
 */
package cysaren.ssakit;

import java.io.PrintWriter;
import java.util.Hashtable;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.CompilationException;
import cysaren.compiler.CompilerObject;
import cysaren.compiler.Emitter;
import cysaren.compiler.Label;
import cysaren.compiler.Type;
import cysaren.util.Vector;

public class EntryNode extends Node implements Writer
{
    private Node start;
    private Variable[] parameters;

    public EntryNode(Flowgraph flowgraph, Variable[] parameters)
    {
        super(flowgraph);
        this.parameters = parameters;
        initializeValueLinks();
    }
    
    public boolean isMergable()
    {
        return false;
    }

    public Label getLabel(Emitter emitter)
    {
        return null;
    }

    public int getSuccCount()
    {
        return 1;
    }

    public Node getSucc(int n)
    {
        CompilerObject.assert_(n == 0);
        return start;
    }

    public void setSucc(int n, Node node)
    {
        CompilerObject.assert_(n == 0);
        start = node;
    }

    /**
     * The entry can't have predecessors, so any attempt is rejected.
     */
    public int addPred(Node node)
    {
        throw new InvalidFlowgraph();
    }

    public int countOps()
    {
        return 0;
    }

    public Node getNode()
    {
        return this;
    }

    public Value[] getParameters()
    {
        return parameters;
    }

    public int getResultCount()
    {
        return parameters.length;
    }

    public Variable getResult(int n)
    {
        return parameters[n];
    }

    protected void setResult(int n, Variable var)
    {
        parameters[n] = var;
    }

    /**
     * Unlinks the old variable as writer before storing and linking the new one; an empty old slot
     * is tolerated.
     */
    public final void replaceResult(int n, Variable var)
    {
        Variable old = getResult(n);
        if (old != null)
            old.removeWriter(this);
        setResult(n, var);
        var.addWriter(this);
    }

    void initializeValueLinks()
    {
        for (int i = 0, n = getResultCount(); i < n; ++i)
            getResult(i).addWriter(this);
    }

    void collectAssignableVariables(Hashtable vars)
    {
        for (int i = 0, n = getResultCount(); i < n; ++i)
        {
            Variable var = getResult(i);
            // The table serves as a set keyed by variable; only assignable variables not yet
            // present are added.
            if (var instanceof AssignableVariable && vars.get(var) == null)
                vars.put(var, var);
        }
    }

    void renameVariables() throws VerificationException
    {
        // Each parameter's SSA definition, tagged with its position, is pushed before the base
        // renaming runs and popped afterwards, so the parameters are the current definitions
        // throughout that renaming.
        for (int i = 0, n = getResultCount(); i < n; ++i)
            getResult(i).pushSSADefIn(this, i);

        super.renameVariables();

        for (int i = 0, n = getResultCount(); i < n; ++i)
            getResult(i).popSSADef();
    }

    public void delete(Op op)
    {
        throw new InvalidFlowgraph("Entry nodes can not contain Ops");
    }

    public void emit(Emitter emitter, Node prev) throws CodeGenerationException
    {
        emitter.entry(getFlowgraph().getName(), Value.getLocations(parameters));
        // A jump is needed only when the linearization doesn't already place start right after the
        // entry.
        if (getLinearizationNext() != start)
            emitter.jump(start.getLabel(emitter));
    }

    void computeInitialTypes(Vector deferred) throws CompilationException
    {
        super.computeInitialTypes(deferred);

        // The i-th flowgraph parameter type goes to the i-th parameter, so the type array needs at
        // least as many entries as there are parameters.
        Type[] parameterTypes = getFlowgraph().getParameterTypes();
        for (int i = 0; i < parameters.length; ++i)
            parameters[i].setType(parameterTypes[i]);
    }

    public String getName()
    {
        return "<entry>";
    }

    int computeWeight(int predWeight, int whichPred)
    {
        // Passes predWeight unchanged to start together with the entry's slot in start's
        // predecessor list, ignores whichPred, and keeps start's result as its own weight.
        weight = start.computeWeight(predWeight, succPredIndex[0]);
        return weight;
    }

    public final void printTo(PrintWriter stream)
    {
        super.printTo(stream);
        stream.print("  parameters (");
        for (int i = 0; i < parameters.length; ++i)
        {
            if (i > 0)
                stream.print(", ");
            // A parameter's type is printed only when printTypes is on and the type is set.
            if (getFlowgraph().printTypes && parameters[i].getType() != null)
            {
                stream.print(parameters[i].getType());
                stream.print(" ");
            }
            stream.print(parameters[i]);
        }
        stream.println(")");
    }

    void insertPhi(AssignableVariable var)
    {
        throw new InvalidFlowgraph("phi operations can't appear in the entry node");
    }

    protected void initializeLocations(StorageAllocator allocator)
    {
        for (int i = 0; i < parameters.length; ++i)
        {
            Object v = parameters[i];
            // Only SSA parameters get a location from the allocator; others are skipped.
            if (v instanceof SSAVariable)
            {
                SSAVariable var = (SSAVariable)v;
                var.initializeLocation(allocator);
            }
        }
    }
}
