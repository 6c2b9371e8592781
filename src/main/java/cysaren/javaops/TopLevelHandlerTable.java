/*
 * Handler table for the outermost level of a converted method. It has no enclosing catching
 * handler, so getOuterCatchingHandler returns null. Its outer handler is a PropagatingHandler that
 * is created on the first request and reused afterwards.
 */
package cysaren.javaops;

import cysaren.metajava.Code;
import cysaren.metajava.MetaclassLoaderException;

class TopLevelHandlerTable
    extends HandlerTable
{
    private final BytecodeConverter converter;
    private Handler outerHandler;

    public TopLevelHandlerTable(MethodConverter converter, Code snippet)
        throws MetaclassLoaderException
    {
        super(converter, snippet);
        this.converter = converter;
    }

    Handler getOuterHandler()
    {
        if (outerHandler == null) {
            outerHandler = new PropagatingHandler(converter);
        }

        return outerHandler;
    }

    Handler getOuterCatchingHandler()
    {
        return null;
    }
}
