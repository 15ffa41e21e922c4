package rus.sketchpad.helpers.scripting;

/**
 * Failure to compile, evaluate or execute a script or an expression. Unchecked, because runtime
 * function lookups (Runtime.invoke) raise it where no checked exception may be declared.
 */
public class ScriptException extends RuntimeException {

  public ScriptException(String message) {
    super(message);
  }

  public ScriptException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * The message becomes cause.toString(), so the wrapped failure's class and text still show.
   */
  public ScriptException(Throwable cause) {
    super(cause);
  }
}
