// Small stand-in for the outside Swing command framework (commands, groups, faces, menu and toolbar
// factories, loaded from XML definitions), which no registry serves; only the members the project calls.
package org.valtenix.command;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;

/**
 * Expansion point: holds the members added at run time and builds them in order.
 */
public class ExpansionMember extends AbstractGroupMember implements ExpansionGroupMember
{
  private final String id;

  private final List members = new ArrayList();

  private boolean notified;

  public ExpansionMember(String id)
  {
    this.id = id;
  }

  public String getId()
  {
    return id;
  }

  public int size()
  {
    return members.size();
  }

  public void add(GroupMember member)
  {
    members.add(member);
    if(notified)
    {
      member.addNotify();
    }
  }

  public void remove(Command command)
  {
    for(Iterator i = members.iterator(); i.hasNext();)
    {
      GroupMember member = (GroupMember)i.next();
      if(member.isMemberFor(command))
      {
        i.remove();
        member.removeNotify();
      }
    }
  }

  public void clear()
  {
    List old = new ArrayList(members);
    members.clear();
    for(Iterator i = old.iterator(); i.hasNext();)
    {
      ((GroupMember)i.next()).removeNotify();
    }
  }

  public void addComponentTo(JComponent container, Object factory, String faceId, List existingItems, int position)
  {
    int n = position;
    for(Iterator i = new ArrayList(members).iterator(); i.hasNext();)
    {
      ((GroupMember)i.next()).addComponentTo(container, factory, faceId, existingItems, n++);
    }
  }

  public void addNotify()
  {
    notified = true;
    for(Iterator i = members.iterator(); i.hasNext();)
    {
      ((GroupMember)i.next()).addNotify();
    }
  }

  public void removeNotify()
  {
    notified = false;
    for(Iterator i = members.iterator(); i.hasNext();)
    {
      ((GroupMember)i.next()).removeNotify();
    }
  }

  public boolean isMemberFor(Command command)
  {
    for(Iterator i = members.iterator(); i.hasNext();)
    {
      if(((GroupMember)i.next()).isMemberFor(command)) return true;
    }
    return false;
  }

  public boolean isDependantOn(Command command)
  {
    for(Iterator i = members.iterator(); i.hasNext();)
    {
      if(((GroupMember)i.next()).isDependantOn(command)) return true;
    }
    return false;
  }

  public void acceptVisitor(GroupVisitor visitor)
  {
    for(Iterator i = new ArrayList(members).iterator(); i.hasNext();)
    {
      ((GroupMember)i.next()).acceptVisitor(visitor);
    }
  }

  public String toString()
  {
    return getClass().getName() + "[" + id + ", " + members.size() + "]";
  }
}
