/*
 * Exposes an editing widget as a Swing component together with its text keymap.
 */
package rus.sketchpad.gui.components.editors;

import javax.swing.JComponent;
import javax.swing.text.Keymap;

public interface EditorComponent {
  JComponent getComponent();

  Keymap getKeymap();
}
