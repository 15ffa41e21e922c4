/*
 * Adapts a RawTextPane to EditorComponent, returning the pane itself as the component and asking
 * the pane for its keymap on every call.
 */
package rus.sketchpad.gui.components.editors;

import javax.swing.JComponent;
import javax.swing.text.Keymap;

import rus.sketchpad.gui.text.ui.RawTextPane;

public class RawTextPaneAdapter implements EditorComponent {
  private final RawTextPane component;

  public RawTextPaneAdapter(RawTextPane component) {
    this.component = component;
  }

  public JComponent getComponent() {
    return component;
  }

  public Keymap getKeymap() {
    return component.getKeymap();
  }
}
