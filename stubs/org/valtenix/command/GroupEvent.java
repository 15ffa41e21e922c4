// Small stand-in for the outside Swing command framework (commands, groups, faces, menu and toolbar
// factories, loaded from XML definitions), which no registry serves; only the members the project calls.
package org.valtenix.command;

import java.util.EventObject;

/**
 * Tells group listeners that the members of a group have changed.
 */
public class GroupEvent extends EventObject
{
  public GroupEvent(CommandGroup group)
  {
    super(group);
  }

  public CommandGroup getGroup()
  {
    return (CommandGroup)getSource();
  }
}
