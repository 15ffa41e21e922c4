package org.valtenix.command;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import javax.swing.JComponent;

import org.valtenix.command.log.Logger;

/**
 * Manages the list of group members for CommandGroup. Also is performs initial
 * GUI configutation.
 *
 */
class MemberList implements CommandManagerListener
{
 static final String CVS_ID =
   "$Id: MemberList.java,v 1.15 2006/02/26 00:59:06 cvsuser Exp $";

  private Logger logger;

  private CommandGroup group;

  /**
   * Insertion order is kept; every rebuild walks members in this order, so it is also the
   * on-screen order.
   */
  private ArrayList members = new ArrayList();

  /**
   * Weakly held, so a bound container that is no longer referenced elsewhere drops out and is not
   * rebuilt.
   */
  private WeakSet containers = new WeakSet();

  /**
   * Created at most once, on the first call to insertOrGetExpansionPoint.
   */
  private ExpansionGroupMember expansionPoint;

  /**
   * Construcs a new MemberList for the specified CommandGroup
   *
   * @param group the CommandGroup that this MemberList belongs to.
   */
  public MemberList(CommandGroup group)
  {
    logger = CommandManager.getLogger(getClass());

    this.group = group;
  }

  /**
   * The bind method populates the <i>container</i> with the list of menu items
   * from this group.
   *
   */
  protected void bindMembers(JComponent container,
                            MenuFactory factory,
                            String faceId)
  {
    // The manager is stored on the container before it is built, so later rebuilds can find it
    // again.
    GroupContainerManager builder = createContainerManager(container);

    builder.initialise(container, factory, faceId);

    builder.rebuildPopupUsing(members);

    // register the container so that it can be rebuilt on command events...
    containers.add(container);
  }

  protected void bindMembers(JComponent container,
                            ButtonFactory factory,
                            String faceId)
  {
    GroupContainerManager builder = createContainerManager(container);

    builder.configure(container, factory, faceId);

    builder.rebuildPopupUsing(members);

    // register the container so that it can be rebuilt on command events...
    containers.add(container);
  }

  private GroupContainerManager createContainerManager(JComponent container)
  {
    GroupContainerManager builder =
      group.getMemberFactory().createContainerManager();

    // rebuildAllPopups reads this same key back; the two strings must stay identical or containers
    // are silently skipped.
    container.putClientProperty("org.valtenix.command.GroupContainerManager",
                                builder);

    return builder;

  }

  public void commandRegistered(CommandManagerEvent e)
  {
    // Only groups that reference the new command are rebuilt, so a late-registered command appears
    // in menus already built.
    if(isDependantOn(e.getCommand()))
    {
      rebuildAllPopups();
    }
  }

  /**
   * Rebuilds all popups.
   */
  protected void rebuildAllPopups()
  {
    logger.enter("rebuildAllPopups");

    for(Iterator i = containers.iterator(); i.hasNext();)
    {
      JComponent container = (JComponent)i.next();

      GroupContainerManager manager =
      (GroupContainerManager)container.getClientProperty(
                                "org.valtenix.command.GroupContainerManager");

      logger.debug("builder: " + manager);

      // A container whose client property was cleared or replaced by something else is skipped
      // rather than failing.
      if(manager != null)
      {
        manager.rebuildPopupUsing(members);
      }
    }

    logger.exit("rebuildAllPopups");
  }

  /**
   * Returns <code>true</code> if this memberlist contains a member that either
   * directly represents the command or is inline member group that contains
   * the command recursively.
   */
  public boolean containsDirectlyOrInline(Command command)
  {
    logger.enter("containsDirectlyOrInline");

    for(Iterator i = members.iterator(); i.hasNext();)
    {
      GroupMember currentMember = (GroupMember)i.next();

      // isDependantOn also matches members that reach the command through an inline group, unlike
      // containsDirectMemberFor.
      if(currentMember.isDependantOn(command))
      {
        logger.exit("containsDirectlyOrInline()");
        logger.returned(Boolean.TRUE);
        return true;
      }
    }

    logger.returned(Boolean.FALSE);
    logger.exit("containsDirectlyOrInline");

    return false;
  }

  /**
   * Returns <code>true</code> if this memberlist contains a member that
   * represents the command.
   */
  public boolean containsDirectMemberFor(Command command)
  {
    logger.enter("containsDirectMemberFor");

    for(Iterator i = members.iterator(); i.hasNext();)
    {
      GroupMember currentMember = (GroupMember)i.next();

      if(currentMember.isMemberFor(command))
      {
        logger.exit("containsDirectMemberFor");
        logger.returned(Boolean.TRUE);
        return true;
      }
    }

    logger.returned(Boolean.FALSE);
    logger.exit("containsDirectMemberFor");

    return false;
  }

  /**
   * Same test as containsDirectlyOrInline without logging; used on every registration event.
   */
  public boolean isDependantOn(Command command)
  {
    for(int n = 0; n < members.size(); n++)
    {
      GroupMember currentMember = (GroupMember)members.get(n);

      if(currentMember.isDependantOn(command))
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Adds the specified member to the list.
   */
  public void add(GroupMember member)
  {
    // ArrayList.add always returns true, so duplicates are kept and addNotify runs once per add.
    if(members.add(member))
    {
      member.addNotify();
    }
  }

  public ExpansionGroupMember insertOrGetExpansionPoint()
  {

    if(expansionPoint == null)
    {
      // Goes through add so the expansion point gets addNotify like any other member.
      expansionPoint = group.getMemberFactory().createExpansionMember("default");

      add(expansionPoint);
    }

    return expansionPoint;
  }

  /**
   * Returns the number of members.
   */
  public int size()
  {
    int size = members.size();

    if(expansionPoint != null)
    {
      // The expansion point counts as one entry in members; it is replaced by its own members, so
      // an empty expansion point lowers the count by one. Example: 3 members with an expansion
      // point of 4 gives 3 + 4 - 1 = 6.
      size += expansionPoint.size() - 1;
    }

    return size;
  }

  public void acceptVisitor(GroupVisitor visitor)
  {
    for(Iterator i = members.iterator(); i.hasNext();)
    {
      GroupMember currentMember = (GroupMember)i.next();

      currentMember.acceptVisitor(visitor);
    }
  }

  /**
   * Returns an unmodifiable iterator over the members
   */
  public Iterator memberIterator()
  {
    // Calling remove on the returned iterator throws UnsupportedOperationException.
    return Collections.unmodifiableList(members).iterator();
  }

  /**
   * @return true if one of the members is a member for the command
   */
  public boolean isMember(Command command)
  {
    for(Iterator i = members.iterator(); i.hasNext();)
    {
      GroupMember member = (GroupMember)i.next();

      if(member.isMemberFor(command))
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Only the first member matching the command decides the answer, even if a later one is inline.
   */
  public boolean isInlineMember(CommandGroup command)
  {
    for(Iterator i = members.iterator(); i.hasNext();)
    {
      GroupMember member = (GroupMember)i.next();

      if(member.isMemberFor(command))
      {
        return member instanceof InlineMember;
      }
    }

    return false;
  }
}
