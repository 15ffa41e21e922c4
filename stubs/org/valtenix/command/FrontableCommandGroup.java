// Small stand-in for the outside Swing command framework (commands, groups, faces, menu and toolbar
// factories, loaded from XML definitions), which no registry serves; only the members the project calls.
package org.valtenix.command;

import java.util.ArrayList;
import java.util.List;

import rus.sketchpad.gui.components.BaseDropDownButton;

/**
 * Group shown as a drop down button whose front button runs the member command last run; the
 * first registered member is the front command until another one runs.
 */
public class FrontableCommandGroup extends SpecialCommandGroup
{
  private final List registered = new ArrayList();

  private final ActionCommandInterceptor frontUpdater = new ActionCommandInterceptor()
  {
    public boolean beforeExecute(ActionCommand command)
    {
      return true;
    }

    public void afterExecute(ActionCommand command)
    {
      if(registered.contains(command))
      {
        setFrontCommand(command);
      }
    }
  };

  public FrontableCommandGroup(String id)
  {
    super(id);
  }

  public FrontableCommandGroup(CommandManager manager)
  {
    super(manager);
  }

  public FrontableCommandGroup(CommandManager manager, String id)
  {
    super(manager, id);
  }

  public void registerCommand(Command command)
  {
    if(registered.contains(command))
    {
      return;
    }
    registered.add(command);
    if(command instanceof ActionCommand)
    {
      ((ActionCommand)command).addInterceptor(frontUpdater);
      if(getFrontCommand() == null)
      {
        setFrontCommand((ActionCommand)command);
      }
    }
  }

  public void unregisterCommand(Command command)
  {
    if(!registered.remove(command))
    {
      return;
    }
    if(command instanceof ActionCommand)
    {
      ((ActionCommand)command).removeInterceptor(frontUpdater);
    }
    if(getFrontCommand() == command)
    {
      ActionCommand next = null;
      for(int n = 0; n < registered.size() && next == null; n++)
      {
        if(registered.get(n) instanceof ActionCommand) next = (ActionCommand)registered.get(n);
      }
      if(next != null)
      {
        setFrontCommand(next);
      }
      else
      {
        setFrontCommand(null);
      }
    }
  }

  protected boolean isRegistered(Command command)
  {
    return registered.contains(command);
  }

  protected List getRegisteredCommands()
  {
    return new ArrayList(registered);
  }

  void memberAdded(Command command)
  {
    if(command != null && !registered.contains(command))
    {
      registerCommand(command);
    }
  }

  public void setFrontCommand(ActionCommand command)
  {
    super.setFrontCommand(command);
  }

  /**
   * Creates a drop down button and lets the toolbar factory configure it.
   */
  public BaseDropDownButton createDropDownButton(DefaultToolbarFactory toolbarFactory)
  {
    BaseDropDownButton button = createDropDownButton();
    toolbarFactory.configureButton(button);
    return button;
  }

  public void reset(boolean rebuild)
  {
    Object[] old = registered.toArray();
    super.reset(rebuild);
    // members added at run time are gone; those still in the group stay registered
    for(int n = 0; n < old.length; n++)
    {
      Command command = (Command)old[n];
      if(!isMember(command))
      {
        unregisterCommand(command);
      }
    }
  }
}
