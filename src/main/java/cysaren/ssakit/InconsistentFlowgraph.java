/*
 * Unchecked internal compiler error for an inconsistent flowgraph; messages prefix "in " or append
 * ": " and text to the object's string.
 */
package cysaren.ssakit;

import cysaren.compiler.CompilerObject;
import cysaren.compiler.InternalCompilerError;

public class InconsistentFlowgraph extends InternalCompilerError
{
  public InconsistentFlowgraph (CompilerObject object)
  {
    super("in " + object);
  }

  public InconsistentFlowgraph (CompilerObject object, String message)
  {
    super(object + ": " + message);
  }

  public InconsistentFlowgraph (String message)
  {
    super(message);
  }
}
