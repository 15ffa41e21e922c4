// Small stand-in for the outside Swing command framework (commands, groups, faces, menu and toolbar
// factories, loaded from XML definitions), which no registry serves; only the members the project calls.
package org.valtenix.command;

/**
 * Older name of ExclusiveFrontableGroup, still named by older layout files.
 */
public class ExclusiveSpecialGroup extends ExclusiveFrontableGroup
{
  public ExclusiveSpecialGroup(String id)
  {
    super(id);
  }

  public ExclusiveSpecialGroup(CommandManager manager)
  {
    super(manager);
  }

  public ExclusiveSpecialGroup(CommandManager manager, String id)
  {
    super(manager, id);
  }
}
