// Stand-in for the maker's net.normelia.utility library, which can't be had (see README).
package net.normelia.utility.exception;

public class NormeliaException extends Exception {
    public NormeliaException(String message) {
        super(message);
    }
}
