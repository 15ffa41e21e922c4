/*
 * Unchecked exception used to break out of processing. fillInStackTrace returns this without
 * capturing a stack, which makes throwing cheap and lets the shared instance be reused.
 */
package rus.sketchpad.helpers;

public final class StopProcessingException extends RuntimeException {
    public static final StopProcessingException SHARED_INSTANCE = new StopProcessingException();

    public StopProcessingException() {
    }

    public StopProcessingException( final String message ) {
        super( message );
    }

    public synchronized Throwable fillInStackTrace() {
        return this;
    }
}
