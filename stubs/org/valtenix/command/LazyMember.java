// Small stand-in for the outside Swing command framework (commands, groups, faces, menu and toolbar
// factories, loaded from XML definitions), which no registry serves; only the members the project calls.
package org.valtenix.command;

import java.util.List;

import javax.swing.JComponent;

/**
 * Member that names its command by id; it is resolved when the command is registered with the
 * manager, so a definition may list commands that are created later.
 */
class LazyMember extends AbstractGroupMember
{
  private final CommandGroup group;

  private final String commandId;

  private final boolean separatorBefore;

  private GroupMember delegate;

  private boolean notified;

  LazyMember(CommandGroup group, String commandId, boolean separatorBefore)
  {
    this.group = group;
    this.commandId = commandId;
    this.separatorBefore = separatorBefore;
  }

  public String getCommandId()
  {
    return commandId;
  }

  /**
   * Finds the command and makes the real member for it; true when resolved.
   */
  boolean resolve()
  {
    if(delegate == null)
    {
      Command command = group.getCommandManager().findCommand(commandId);
      if(command == null || command == group)
      {
        return false;
      }
      delegate = group.getMemberFactory().createSimpleMember(group, command);
      if(notified)
      {
        delegate.addNotify();
        group.memberAdded(command);
      }
    }
    return true;
  }

  /**
   * A command of this member's id was registered: resolves the member, or, when another
   * instance took the id, moves the member to the new command.
   */
  void commandRegistered(Command command)
  {
    if(delegate != null && !delegate.isMemberFor(command))
    {
      if(notified)
      {
        delegate.removeNotify();
      }
      delegate = null;
    }
    resolve();
  }

  public void addComponentTo(JComponent container, Object factory, String faceId, List existingItems, int position)
  {
    if(resolve())
    {
      if(separatorBefore)
      {
        SeparatorMember.addSeparator(container);
      }
      delegate.addComponentTo(container, factory, faceId, existingItems, position);
    }
  }

  public void addNotify()
  {
    notified = true;
    if(delegate != null)
    {
      delegate.addNotify();
      group.memberAdded(group.getCommandManager().findCommand(commandId));
    }
    else
    {
      resolve();
    }
  }

  public void removeNotify()
  {
    notified = false;
    if(delegate != null)
    {
      delegate.removeNotify();
    }
  }

  public boolean isMemberFor(Command command)
  {
    return resolve() && delegate.isMemberFor(command);
  }

  public boolean isDependantOn(Command command)
  {
    return commandId.equals(command.getId());
  }

  public void acceptVisitor(GroupVisitor visitor)
  {
    if(resolve())
    {
      delegate.acceptVisitor(visitor);
    }
  }

  public String toString()
  {
    return getClass().getName() + "[" + commandId + "]";
  }
}
