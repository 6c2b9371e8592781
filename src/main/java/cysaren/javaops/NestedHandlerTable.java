package cysaren.javaops;

import cysaren.metajava.Code;
import cysaren.metajava.MetaclassLoaderException;

/** A {@link HandlerTable} representing inlining inside
 * try-clauses.  */
class NestedHandlerTable extends HandlerTable
{
    private HandlerTable outerHandlers;
    private final int outerPC;

    /** Constructs a NestedHandlerTable.  {@code converter} and
     * {@code code} correspond to those of an ordinary HandlerTable.
     * {@code outerHandlers} is the handler table of the enclosing code.
     * {@code outerPC} is the program counter at which handlers are
     * looked up in {@code outerHandlers}.  */
    public NestedHandlerTable(MethodInliner converter, Code code,
			      HandlerTable outerHandlers, int outerPC)
	throws MetaclassLoaderException {
	super(converter, code);
	this.outerHandlers = outerHandlers;
	this.outerPC = outerPC;
    }

    /**
     * The enclosing handlers are always looked up at the single fixed outerPC, whatever the
     * position inside the inlined code, so nested code shares the handlers that cover its call
     * site.
     */
    Handler getOuterHandler() { return outerHandlers.getHandler(outerPC); }
    Handler getOuterCatchingHandler() {
	return outerHandlers.getCatchingHandler(outerPC);
    }
}
