// Small stand-in for the outside Swing command framework (commands, groups, faces, menu and toolbar
// factories, loaded from XML definitions), which no registry serves; only the members the project calls.
package org.valtenix.command;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;

/**
 * Frontable group whose toggle members exclude each other: selecting one deselects the others.
 */
public class ExclusiveFrontableGroup extends FrontableCommandGroup
{
  private final PropertyChangeListener exclusion = new PropertyChangeListener()
  {
    public void propertyChange(PropertyChangeEvent e)
    {
      if(Boolean.TRUE.equals(e.getNewValue()))
      {
        deselectOthers((Command)e.getSource());
      }
    }
  };

  public ExclusiveFrontableGroup(String id)
  {
    super(id);
  }

  public ExclusiveFrontableGroup(CommandManager manager)
  {
    super(manager);
  }

  public ExclusiveFrontableGroup(CommandManager manager, String id)
  {
    super(manager, id);
  }

  public void registerCommand(Command command)
  {
    boolean wasRegistered = isRegistered(command);
    super.registerCommand(command);
    if(!wasRegistered && command instanceof ToggleCommand)
    {
      command.addPropertyChangeListener("selected", exclusion);
      if(((ToggleCommand)command).isSelected())
      {
        deselectOthers(command);
      }
    }
  }

  public void unregisterCommand(Command command)
  {
    super.unregisterCommand(command);
    command.removePropertyChangeListener("selected", exclusion);
  }

  private void deselectOthers(Command selected)
  {
    for(Iterator i = getRegisteredCommands().iterator(); i.hasNext();)
    {
      Object other = i.next();
      if(other != selected && other instanceof ToggleCommand && ((ToggleCommand)other).isSelected())
      {
        ((ToggleCommand)other).setSelected(false);
      }
    }
  }
}
