/*
 * Listens to the "selected" property of each command it registers, and makes a command the group's
 * front command whenever that property turns true. Registration and unregistration add and remove
 * this listener along with the base group's own handling.
 */
package rus.sketchpad.gui.components.editors;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.valtenix.command.ExclusiveFrontableGroup;
import org.valtenix.command.Command;
import org.valtenix.command.ActionCommand;
import org.valtenix.command.CommandManager;

/**
 * Version of the standard group that in addition makes a command the front
 * command once it becomes selected.
 */
public class ExclusiveFrontableSingularGroup extends ExclusiveFrontableGroup
  implements PropertyChangeListener {

  public ExclusiveFrontableSingularGroup(CommandManager manager) {
    super(manager);
  }

  public ExclusiveFrontableSingularGroup(String uid) {
    super(uid);
  }

  public ExclusiveFrontableSingularGroup(CommandManager manager, String uid) {
    super(manager, uid);
  }

  @Override
  public void registerCommand(Command command) {
    super.registerCommand(command);
    // Only "selected" changes reach propertyChange, so other property updates never move the front
    // command.
    command.addPropertyChangeListener("selected", this);
  }

  @Override
  public void unregisterCommand(Command command) {
    super.unregisterCommand(command);
    command.removePropertyChangeListener("selected", this);
  }

  public void propertyChange(PropertyChangeEvent e) {
    if( Boolean.TRUE.equals(e.getNewValue())) {
      // A false or null new value is ignored, so deselecting a command leaves the current front
      // command in place.
      setFrontCommand((ActionCommand)e.getSource());
    }
  }
}
