// Small stand-in for the outside Swing command framework (commands, groups, faces, menu and toolbar
// factories, loaded from XML definitions), which no registry serves; only the members the project calls.
package org.valtenix.command;

import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;

/**
 * Shows the members of another group in place, instead of a submenu for it.
 */
public class InlineMember extends AbstractGroupMember implements GroupListener
{
  private final CommandGroup group;

  private final CommandGroup inlineGroup;

  public InlineMember(CommandGroup group, CommandGroup inlineGroup)
  {
    this.group = group;
    this.inlineGroup = inlineGroup;
  }

  public CommandGroup getInlineGroup()
  {
    return inlineGroup;
  }

  public void addComponentTo(JComponent container, Object factory, String faceId, List existingItems, int position)
  {
    int n = position;
    for(Iterator i = inlineGroup.getMemberList().memberIterator(); i.hasNext();)
    {
      ((GroupMember)i.next()).addComponentTo(container, factory, faceId, existingItems, n++);
    }
  }

  /**
   * The containing group is rebuilt when the inline group's members change.
   */
  public void membersChanged(GroupEvent event)
  {
    group.rebuildAllPopups();
  }

  public void addNotify()
  {
    inlineGroup.addGroupListener(this);
  }

  public void removeNotify()
  {
    inlineGroup.removeGroupListener(this);
  }

  public boolean isMemberFor(Command command)
  {
    return inlineGroup.equals(command);
  }

  public boolean isDependantOn(Command command)
  {
    return inlineGroup.equals(command) || inlineGroup.getMemberList().isDependantOn(command);
  }

  public void acceptVisitor(GroupVisitor visitor)
  {
    inlineGroup.getMemberList().acceptVisitor(visitor);
  }

  public String toString()
  {
    return getClass().getName() + "[" + inlineGroup.getId() + "]";
  }
}
