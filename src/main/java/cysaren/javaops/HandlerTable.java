package cysaren.javaops;

import java.util.Enumeration;

import cysaren.compiler.InternalCompilerError;
import cysaren.metajava.Code;
import cysaren.metajava.ExceptionHandler;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.ssakit.Node;
import cysaren.util.EmptyEnumeration;
import cysaren.util.Vector;

import java.util.Comparator;
import java.util.Arrays;

/* The purpose of this class is to efficiently create a data
   structure which allows us to quickly find the innermost exception
   handler for a particular pc.
*/
abstract class HandlerTable {
    // Records the exception handler for each opcode in the original
    // bytecodes.  For a given bytecode the current inner handler is
    // stored.  If null is present, this indicates that no exception
    // handler is active.
    private Handler[] handlerByPC;

    // Will contain a list of all the handlers created.
    private Vector allHandlers;

    // This represents a 'marker' in the map.  The marker represents
    // either the start or end of a region covered by an exception
    // handler.  Markers are sorted in order to produce the table.
    // This class is abstract; we define two subclasses below, one for
    // starts and one for ends.  The sort order is important.  Here
    // are the rules:
    // 1. If two markers have the same pc, then the end marker must
    // come before the start marker.  This ensures that if one handler
    // ends at the same point another begins, we first finish
    // processing the ending and then start the beginning.
    // 2. Two start markers with the same pc are ordered in the reverse
    // order of the exception handler array, so the earlier handler is
    // pushed last.
    // 3. Two end markers with the same pc are ordered in the same
    // order.  This ensures that the last handler to start will be the
    // first to end.
    private abstract class Marker {
	ExceptionHandler handler;
	int index;
	Marker(ExceptionHandler handler, int index) {
	    this.handler = handler;
	    this.index = index;
	}
	abstract int getPC();
    }

    private final class StartMarker extends Marker {
	StartMarker(ExceptionHandler handler, int index) {
	    super(handler, index);
	}

	int getPC() {
	    return handler.getStartPC();
	}
    }

    private final class EndMarker extends Marker {
	EndMarker(ExceptionHandler handler, int index){
	    super(handler, index);
	}

	int getPC() {
	    return handler.getEndPC();
	}
    }

    public HandlerTable(BytecodeConverter converter, Code code)
	    throws MetaclassLoaderException {
	if(code == null)
	    throw new InternalCompilerError
		("missing Code attribute during conversion");
	buildHandlerTable(converter, code);
    }

    /**
     * When no catching handler applies, the outer handler is used.
     */
    public Handler getHandler(int pc) {
	Handler handler = getCatchingHandler(pc);
	return handler == null ? getOuterHandler() : handler;
    }

    Node getPendingExceptionNode(int pc) {
	return getHandler(pc).getPendingExceptionNode();
    }

    public Handler getCatchingHandler(int pc) {
	if(handlerByPC == null)
	    return getOuterCatchingHandler();
	// pc must lie in 0 to codeLength-1.
	Handler handler = handlerByPC[pc];
	if(handler == null)
	    return getOuterCatchingHandler();
	return handler;
    }

    abstract Handler getOuterHandler();

    abstract Handler getOuterCatchingHandler();

    private void buildHandlerTable(BytecodeConverter converter, Code code)
	    throws MetaclassLoaderException {
	ExceptionHandler[] handlers = code.getExceptionHandlers();
	// With no handlers, handlerByPC stays null and every pc maps to the outer catching handler.
	if(handlers.length == 0)
	    return;

	this.handlerByPC = new Handler[code.getCodeLength()];
	this.allHandlers = new Vector();

	if(handlers.length == 1) {
	    // Treat this simple case specially.
	    ExceptionHandler eh = handlers[0];
	    Handler handler = new CatchingHandler(converter, eh,
						      null);
	    // Covers startPC up to, but not including, endPC.
	    for(int pc = eh.getStartPC(), n = eh.getEndPC();
		pc < n;
		pc++)
		handlerByPC[pc] = handler;
	    allHandlers.add(handler);
	    return;
	}

	Marker[] markers = new Marker[handlers.length * 2];
	for(int i = 0, j = 0; i < handlers.length; i++, j += 2) {
	    markers[j] = new StartMarker(handlers[i], i);
	    markers[j + 1] = new EndMarker(handlers[i], i);
	}
	// Sorted under the rules above, so ends come before starts at the same pc and nested handlers
	// pop in order.
	Arrays.sort(markers, compareMarkers);

	// List representing the top of an "exception handler stack".
	// It will be null if there are no handlers active.
	Handler top = null;

	// Current pc.  Entries below it in handlerByPC have been set.
	int pc = 0;
	for(int i = 0; i < markers.length; i++) {
	    Marker m = markers[i];
	    // Mark all entries before this marker.
	    for(; pc < m.getPC(); pc++)
		handlerByPC[pc] = top;
	    if(m instanceof StartMarker) {
		// New handler starts.
		top = new CatchingHandler(converter, m.handler, top);
		// The new handler is linked above the current one, making it the innermost.
		allHandlers.add(top);
	    }
	    else {
		// Handler ends.
		top = removeHandler(m.handler, top);
	    }
	}

	// Every start must be matched by an end. Entries from the last marker to the end of the code
	// stay null.
	if(top != null) throw new Error("unmatched markers");
    }

    private Handler removeHandler(ExceptionHandler handler,
				       Handler top) {
	// A handler that ends while others sit above it is spliced out. For a stack A, B, C with A on
	// top, ending B rebuilds A over C. The rebuilt copies are separate objects, so each is
	// recorded in allHandlers.
	if(top == null)
	    throw new Error("unmatched markers");
	if(top.getExceptionHandler() == handler)
	    return top.getNext();
	Handler newtop = top.clone(removeHandler(handler, top.getNext()));
	allHandlers.add(newtop);
	return newtop;
     }

    public Enumeration enumerateHandlers() {
	if(allHandlers == null)
	    return EmptyEnumeration.ENUMERATION;
	return allHandlers.elements();
    }

    /**
     * Example: handlers 0 and 1 both start at pc 4. Start 1 sorts first, so handler 0 is pushed
     * last and sits on top.
     */
    private static final Comparator compareMarkers = new Comparator() {
	public int compare(Object object1, Object object2) {
	    Marker m1 = (Marker)object1;
	    Marker m2 = (Marker)object2;
	    int pc1 = m1.getPC();
	    int pc2 = m2.getPC();
	    if(pc1 < pc2) return -1;
	    if(pc1 > pc2) return 1;
	    if(m1 instanceof StartMarker) {
		if(m2 instanceof StartMarker)
		    return m1.index < m2.index ? 1 : -1;
		return 1;
	    }
	    if(m2 instanceof StartMarker) {
		return -1;
	    }
	    return m1.index < m2.index ? -1 : 1;
	}
    };
}
