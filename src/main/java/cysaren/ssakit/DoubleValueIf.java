/*
 * Base for conditional branches that compare two values. The values are exposed as sources 0 and 1
 * and printed as first value, branch name, second value, such as a < b when getName returns <.
 */
package cysaren.ssakit;

import java.io.PrintWriter;

import cysaren.compiler.CompilerObject;

public abstract class DoubleValueIf extends IfThenElse
{
    protected Value value1;
    protected Value value2;

    public DoubleValueIf(Value value1,
                         Value value2,
                         Node thenNode,
                         Node elseNode)
    {
        super(thenNode, elseNode);
        this.value1 = value1;
        this.value2 = value2;
    }

    public int getSourceCount()
    {
        return 2;
    }

    public Value getSource(int n)
    {
        // Only indexes 0 and 1 pass the assertion.
        CompilerObject.assert_(n >= 0 && n <= 1);
        return (n == 0 ? value1 : value2);
    }

    protected void setSource(int n, Value value)
    {
        CompilerObject.assert_(n >= 0 && n <= 1);
        if (n == 0)
            value1 = value;
        else
            value2 = value;
    }
        
    protected void printCondition(PrintWriter stream)
    {
        value1.printTo(stream);
        stream.print(" ");
        stream.print(getName());
        stream.print(" ");
        value2.printTo(stream);
    }
}
