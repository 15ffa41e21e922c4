// Small stand-in for the outside Swing command framework (commands, groups, faces, menu and toolbar
// factories, loaded from XML definitions), which no registry serves; only the members the project calls.
package org.valtenix.command;

import java.util.EventObject;

public class CommandManagerEvent extends EventObject
{
  private final Command command;

  public CommandManagerEvent(CommandManager source, Command command)
  {
    super(source);
    this.command = command;
  }

  public Command getCommand()
  {
    return command;
  }

  public CommandManager getCommandManager()
  {
    return (CommandManager)getSource();
  }
}
