package cysaren.metajava.standalone;

import java.io.DataInput;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassCircularityException;
import cysaren.metajava.MetaclassFormatException;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.Signature;
import cysaren.metajava.common.CommonWorld;

/**
 *  An independent metaclass loader
 */
public final class StandaloneWorld extends CommonWorld implements Signature
{
    private ClassSource[] classSources;
    private LayoutPolicy layoutPolicy;

    /**
     *  Constructor
     *
     *  @param  classpath   the CLASSPATH for finding classes
     *  @param layoutPolicy the layout policy for the new classes
     */
    public StandaloneWorld(String[] classpath, LayoutPolicy layoutPolicy) {
    	this.layoutPolicy = layoutPolicy;

    	// Entries for which forFile returns null are dropped. The survivors keep classpath order,
    	// which is also the search order; the running JDK's runtime image is searched last.
    	ClassSource[] v = new ClassSource[classpath.length + 1];
    	int n = 0;

    	for (int i = 0 ; i < classpath.length ; i++) {
    	    ClassSource source = ClassSource.forFile(classpath[i]);
    	    if (source != null) v[n++] = source;
    	}

    	ClassSource image = RuntimeImageClassSource.forRuntimeImage();
    	if (image != null) v[n++] = image;

    	classSources = new ClassSource[n];
    	System.arraycopy(v, 0, classSources, 0, n);
    }

    /**
     *  Constructor
     *
     *  @param  classpath   the CLASSPATH for finding classes (as a String)
     *  @param layoutPolicy the layout policy for the new classes
     */
    public StandaloneWorld(String classpath, LayoutPolicy layoutPolicy) {
    	this(splitPath(classpath), layoutPolicy);
    }

    /**
     *  Constructor.  Initialized the CLASSPATH from the java.class.path property
     *
     *  @param layoutPolicy the layout policy for the new classes
     */
    public StandaloneWorld(LayoutPolicy layoutPolicy) {
    	// If java.class.path is unset, the current directory is used.
    	this(System.getProperty("java.class.path", "."), layoutPolicy);
    }

    /**
     *  Constructor.  Initialized the CLASSPATH from the java.class.path 
     *  property
     */
    public StandaloneWorld() {
    	// Null layout policy; toString then omits it.
    	this(null);
    }

    /**
     *  Get the layout policy for this world
     *
     *  @return the layout policy
     */
    public LayoutPolicy getLayoutPolicy() {
    	return layoutPolicy;
    }

    /**
     *  Split a CLASSPATH set by String into an array of Strings
     *
     *  @param      path the CLASSPATH for finding classes
     *  @return the split CLASSPATH strings
     */
    private static String[] splitPath(String path) {
    	// Splits on the platform separator. With ":" the path "a::b" gives ["a", "", "b"], and an
    	// empty path gives one empty entry.
    	String sep = System.getProperty("path.separator");

    	int count = 1;

    	for (int pos = 0 ; ;) {
    	    int nextpos = path.indexOf(sep, pos);
    	    if (nextpos == -1) break;
    	    pos = nextpos + 1;
    	    count++;
    	}

    	// The first pass counts separators so the array can be sized exactly: n separators give
    	// n+1 entries.
    	String[] result = new String[count];

    	for (int pos = 0, i = 0 ; ;) {
    	    int nextpos = path.indexOf(sep, pos);
    	    if (nextpos == -1) {
    	    	result[i] = path.substring(pos);
    	    	break;
    	    }

    	    result[i] = path.substring(pos, nextpos);
    	    pos = nextpos + sep.length();
    	    i++;
    	}

    	return result;
    }

    /*
     *  class loading
     */

    /*  Hashtable mapping Strings to metaclasses    */
    private Hashtable  classes = new Hashtable();

    /**
     *  Load and define a class, given an input stream containing a
     *  classfile.  The constant pool entries are not resolved.
     *
     *  @param      stream the classfile data stream
     *
     *  @return the class
     *  @exception  MetaclassLoaderException if a syntax error or circularity is detected
     */
    public synchronized Metaclass loadClass(DataInput stream) 
    	throws MetaclassLoaderException 
    {
    	try {
    	    StandaloneMetaclass c = StandaloneMetaclass.readClassfile(this, stream);
    	    // Registered under the name read from the classfile, replacing any earlier class of
    	    // that name.
    	    classes.put(c.getName(), c);
    	    return c;
    	} catch (IOException e) {
    	    throw new MetaclassLoaderException(e.toString());
    	}
    }

    /*  Names of the classes currently being loaded    */
    private Hashtable loadingClasses = new Hashtable();

    /**
     *  Find a class by name.
     *
     *  @param      name the full dotted class name
     *  @return the metaclass
     */
    public synchronized Metaclass loadClass(String name) 
    	throws MetaclassLoaderException 
    {
    	// Served from the cache first. A name is only searched for if no class by that name has
    	// been loaded yet.
    	Object cached = classes.get(name);
    	if (cached != null) return (Metaclass) cached;

    	//  check for class circularity loading problem 
    	if (loadingClasses.get(name) != null) 
    	{
    	    throw new MetaclassCircularityException(name);
    	}

    	loadingClasses.put(name, this);

    	try {
    	    // search CLASSPATH
    	    for (int i = 0 ; ; i++) {
        		// Every source has been tried without finding the class.
        		if (i >= classSources.length) {
        		   throw new MetaclassFormatException("class " + name + " not found");
        		}

        		DataInput stream = classSources[i].findClass(name);
        		if (stream == null) {
        		    continue;
        		}

        		try {
        		    Metaclass c = loadClass(stream);
        		    // The first source that has the file wins. A name mismatch fails the load
        		    // instead of trying the next source; the class is already cached under its own
        		    // name by then.
        		    if (!name.equals(c.getName())) {
        		        throw new MetaclassFormatException("wrong name: expected " + name + ", is " + c.getName());
        		    }
        		    return c;
        		} finally {
        		    if (stream instanceof InputStream) {
        		        try {
        		            ((InputStream) stream).close();
        		        } catch (IOException e) {
        		            throw new MetaclassLoaderException(name + ": " + e.getMessage());
        		        }
        		    }
        		}
    	    }
    	} finally {
    	    // Cleared on success and on failure, so a failed name can be requested again.
    	    loadingClasses.remove(name);
    	}
    }

    /*
     *  Main program entry point for testing
     */
    public static void main(String args[]) {
    	new StandaloneWorld().runMain(args);
    }

    /**
     *  Get a string representation of this object
     *
     *  @return the string representation
     */
    public String toString() {
    	if (getLayoutPolicy() == null) {
    	    return "StandaloneWorld";
    	} else {
    	    return "StandaloneWorld" + "(" + getLayoutPolicy() + ")";
    	}
    }
}
