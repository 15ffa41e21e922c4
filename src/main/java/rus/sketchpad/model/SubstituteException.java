package rus.sketchpad.model;

import rus.sketchpad.global.ResourceHelper;

/**
 * Unchecked, so substitution failures propagate without throws clauses.
 */
public class SubstituteException extends RuntimeException {

    /**
     * Creates an exception when object doesn't accept subst object of another class
     */
    public SubstituteException(ICanvasObject iCanvasObject, ICanvasObject substitute, ICanvasObject object, ClassCastException e) {
        // The ClassCastException is kept as the cause so the original cast failure stays in the
        // stack trace.
        this("Can't substitute object " + substitute + " to object " + object + " in " + iCanvasObject + ": incompatible types", e);
    }

    /**
     * Creates an exception when object requires subst object of another class
     */
    public SubstituteException(ICanvasObject iCanvasObject, ICanvasObject substitute, ICanvasObject object) {
        // This message is localized through a resource key, while the cast-failure constructor
        // builds English text directly.
        this(ResourceHelper.formatMessage("error.substitute.types-mismatch",
                substitute, object, iCanvasObject));
    }

    public SubstituteException() {
    }

    public SubstituteException(String message) {
        super(message);
    }

    public SubstituteException(String message, Throwable cause) {
        super(message, cause);
    }

    public SubstituteException(Throwable cause) {
        super(cause);
    }

}
