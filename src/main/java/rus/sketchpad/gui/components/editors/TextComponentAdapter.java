/*
 * Adapts any JTextComponent to EditorComponent, returning the text component itself as the
 * component and asking it for its keymap on every call.
 */
package rus.sketchpad.gui.components.editors;

import javax.swing.JComponent;
import javax.swing.text.JTextComponent;
import javax.swing.text.Keymap;

public class TextComponentAdapter implements EditorComponent {
  private final JTextComponent component;

  public TextComponentAdapter(JTextComponent component) {
    this.component = component;
  }

  public JComponent getComponent() {
    return component;
  }

  public Keymap getKeymap() {
    return component.getKeymap();
  }
}
