package cysaren.util.getopt;

/**
 *  This error signifies an internal problem with the options package.
 *
 */
public class InternalOptionError
       extends Error {

    /**
     * Raised for faulty option definitions or calls, not for bad user command lines.
     */
    public InternalOptionError(String message) {
        super(message);
    }
}
