// Small stand-in for the outside Swing command framework (commands, groups, faces, menu and toolbar
// factories, loaded from XML definitions), which no registry serves; only the members the project calls.
package org.valtenix.command;

/**
 * Group of toggle commands; when exclusive, one toggle at a time is selected.
 */
public class ToggleCommandGroup extends CommandGroup
{
  private final ToggleGroupController controller = new ToggleGroupController(true, false);

  public ToggleCommandGroup()
  {
  }

  public ToggleCommandGroup(String id)
  {
    super(id);
  }

  public ToggleCommandGroup(CommandManager manager)
  {
    super(manager);
  }

  public ToggleCommandGroup(CommandManager manager, String id)
  {
    super(manager, id);
  }

  ToggleGroupController getController()
  {
    return controller;
  }

  public boolean isExclusive()
  {
    return controller.isExclusive();
  }

  public void setExclusive(boolean exclusive)
  {
    controller.setExclusive(exclusive);
  }

  public void setEmptySelectionAllowed(boolean allowed)
  {
    controller.setEmptySelectionAllowed(allowed);
  }
}
