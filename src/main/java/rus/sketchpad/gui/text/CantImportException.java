/*
 * A checked exception holding a message and, through the second constructor, a cause.
 */
package rus.sketchpad.gui.text;

public class CantImportException extends Exception {
    public CantImportException(String message) {
        super(message);
    }

    public CantImportException(String message, Throwable e) {
        super(message, e);
    }
}
