// Small stand-in for the outside Swing command framework (commands, groups, faces, menu and toolbar
// factories, loaded from XML definitions), which no registry serves; only the members the project calls.
package org.valtenix.command;

/**
 * Group member that needs no notification and stands for no command.
 */
public abstract class AbstractGroupMember implements GroupMember
{
  public void addNotify()
  {
  }

  public void removeNotify()
  {
  }

  public boolean isMemberFor(Command command)
  {
    return false;
  }

  public boolean isDependantOn(Command command)
  {
    return false;
  }

  public void acceptVisitor(GroupVisitor visitor)
  {
  }
}
