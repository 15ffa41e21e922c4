/*
 * Wraps an Action so every event first passes through a Modifier2, which may replace the event or
 * suppress it.
 */
package rus.sketchpad.gui.components.editors;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class ModifiedAction extends AbstractAction {
  private final Action modifiedAction;
  private final Modifier2 modifier;

  public ModifiedAction(Action modifiedAction, Modifier2 modifier) {
    this.modifiedAction = modifiedAction;
    this.modifier = modifier;
  }

  public void actionPerformed(ActionEvent e) {

    ActionEvent arg = modifier.modifiedActionPerformed(e);

    // A null from the modifier drops the event; otherwise the wrapped action receives the returned
    // one.
    if (null != arg) {
      modifiedAction.actionPerformed(arg);
    }

  }

  public interface Modifier2 {
    public ActionEvent modifiedActionPerformed(ActionEvent actionEvent);
  }
}
