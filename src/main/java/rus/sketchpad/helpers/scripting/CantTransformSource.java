/*
 * Checked exception ScriptSource throws when converting, renaming or scanning a source for
 * identifiers fails; parse failures become its cause.
 */
package rus.sketchpad.helpers.scripting;

public class CantTransformSource extends Exception {
  public CantTransformSource() {
    super();
  }

  public CantTransformSource(String message) {
    super(message);
  }

  public CantTransformSource(String message, Throwable cause) {
    super(message, cause);
  }

  public CantTransformSource(Throwable cause) {
    super(cause);
  }
}
