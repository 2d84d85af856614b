/*
 * Unchecked exception carrying only a message for sweep failures.
 */
package triangulation.sweep;

/**
 * Triangulation exception.
 *
 */
public class SweepException extends RuntimeException {

    public SweepException(String message) {
        super(message);
    }

}
