package rus.sketchpad.helpers.expressions.analyze.util;

/**
 * Thrown when the value of a cursor that stands beyond one of its ends is asked for.
 */
public class IteratorOutOfRangeException extends IllegalStateException {

    /**
     * As an IllegalStateException this is unchecked, and catching either type catches it.
     */
    public IteratorOutOfRangeException() {
        super("Iterator is out of range");
    }

    public IteratorOutOfRangeException(String message) {
        super(message);
    }
}
