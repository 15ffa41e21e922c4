/*
 * Callback that refreshes a piece of user interface when asked.
 */
package rus.sketchpad.gui.components.editors;

public interface UpdatableUi {
  public void updateUI();
}
