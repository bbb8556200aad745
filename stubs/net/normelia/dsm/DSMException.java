// Stand-in for the maker's net.normelia.dsm library, which can't be had (see README).
package net.normelia.dsm;

public class DSMException extends Exception {
    public DSMException(String message) {
        super(message);
    }
}
