package rus.sketchpad.gui.components;

/**
 * Implemented by components that can show whether their value is valid.
 */
public interface Validatable {
  /**
   * Called with false to show that the component's current value is invalid.
   */
  void setValid(boolean valid);
}
