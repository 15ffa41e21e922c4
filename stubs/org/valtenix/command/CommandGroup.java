// Small stand-in for the outside Swing command framework (commands, groups, faces, menu and toolbar
// factories, loaded from XML definitions), which no registry serves; only the members the project calls.
package org.valtenix.command;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

/**
 * A command that holds other commands: it becomes a menu bar, menu, popup menu or toolbar
 * holding its members. Members come from the definition file; commands added at run time go to
 * the group's expansion point.
 */
public class CommandGroup extends Command
{
  private final MemberList memberList = new MemberList(this);

  private GroupMemberFactory memberFactory;

  private final List groupListeners = new ArrayList();

  private final CommandManagerListener registrationListener = new CommandManagerListener()
  {
    public void commandRegistered(CommandManagerEvent e)
    {
      resolveLazyMembers(e.getCommand());
      memberList.commandRegistered(e);
    }
  };

  public CommandGroup()
  {
    super();
    init();
  }

  public CommandGroup(String id)
  {
    super(id);
    init();
  }

  public CommandGroup(CommandManager manager)
  {
    super(manager);
    init();
  }

  public CommandGroup(CommandManager manager, String id)
  {
    super(manager, id);
    init();
  }

  private void init()
  {
    getCommandManager().addCommandManagerListener(registrationListener);
  }

  MemberList getMemberList()
  {
    return memberList;
  }

  public GroupMemberFactory getMemberFactory()
  {
    return memberFactory != null ? memberFactory : getCommandManager().getGroupMemberFactory();
  }

  public void setMemberFactory(GroupMemberFactory factory)
  {
    this.memberFactory = factory;
  }

  /**
   * Whether the command may be a member of this group; a group can't contain itself.
   */
  public boolean isAllowableMember(Command command)
  {
    return command != this;
  }

  // ---- members ----

  /**
   * Adds a member read from a definition (used while loading).
   */
  void addDefinedMember(GroupMember member)
  {
    memberList.add(member);
  }

  private void resolveLazyMembers(Command command)
  {
    for(Iterator i = memberList.memberIterator(); i.hasNext();)
    {
      Object member = i.next();
      if(member instanceof LazyMember && ((LazyMember)member).isDependantOn(command))
      {
        ((LazyMember)member).commandRegistered(command);
      }
    }
  }

  /**
   * Called when a command has become a member and has been notified.
   */
  void memberAdded(Command command)
  {
  }

  public void add(Command command)
  {
    add(command, true);
  }

  /**
   * Adds the command at the expansion point; rebuild says whether built menus and toolbars are
   * rebuilt now.
   */
  public void add(Command command, boolean rebuild)
  {
    GroupMember member = getMemberFactory().createSimpleMember(this, command);
    memberList.insertOrGetExpansionPoint().add(member);
    memberAdded(command);
    if(rebuild)
    {
      rebuildAllPopups();
      fireMembersChanged();
    }
  }

  public void addSeparator()
  {
    addSeparator(true);
  }

  public void addSeparator(boolean rebuild)
  {
    memberList.insertOrGetExpansionPoint().add(getMemberFactory().createSeparatorMember());
    if(rebuild)
    {
      rebuildAllPopups();
      fireMembersChanged();
    }
  }

  public void remove(Command command)
  {
    remove(command, true);
  }

  public void remove(Command command, boolean rebuild)
  {
    memberList.insertOrGetExpansionPoint().remove(command);
    if(rebuild)
    {
      rebuildAllPopups();
      fireMembersChanged();
    }
  }

  /**
   * Removes every member added at run time.
   */
  public void reset()
  {
    reset(true);
  }

  public void reset(boolean rebuild)
  {
    memberList.insertOrGetExpansionPoint().clear();
    if(rebuild)
    {
      rebuildAllPopups();
      fireMembersChanged();
    }
  }

  public int getMemberCount()
  {
    return memberList.size();
  }

  public boolean isMember(Command command)
  {
    return memberList.isMember(command);
  }

  public boolean isDependantOn(Command command)
  {
    return memberList.isDependantOn(command);
  }

  protected void rebuildAllPopups()
  {
    memberList.rebuildAllPopups();
  }

  // ---- listeners ----

  public void addGroupListener(GroupListener listener)
  {
    if(!groupListeners.contains(listener))
    {
      groupListeners.add(listener);
    }
  }

  public void removeGroupListener(GroupListener listener)
  {
    groupListeners.remove(listener);
  }

  protected void fireMembersChanged()
  {
    GroupEvent event = new GroupEvent(this);
    Object[] current = groupListeners.toArray();
    for(int n = 0; n < current.length; n++)
    {
      ((GroupListener)current[n]).membersChanged(event);
    }
  }

  // ---- visitors ----

  public void acceptVisitor(GroupVisitor visitor)
  {
    visitor.visit(this);
  }

  public void visit(GroupVisitor visitor)
  {
    acceptVisitor(visitor);
  }

  public void visitChildren(GroupVisitor visitor)
  {
    memberList.acceptVisitor(visitor);
  }

  // ---- building ----

  public JMenuBar createMenuBar()
  {
    return createMenuBar(getMenuFactory());
  }

  public JMenuBar createMenuBar(MenuFactory factory)
  {
    JMenuBar menuBar = factory.createMenuBar();
    memberList.bindMembers(menuBar, factory, "menu");
    return menuBar;
  }

  public JPopupMenu createPopupMenu()
  {
    return createPopupMenu("popup", getMenuFactory());
  }

  public JPopupMenu createPopupMenu(String faceId)
  {
    return createPopupMenu(faceId, getMenuFactory());
  }

  public JPopupMenu createPopupMenu(String faceId, MenuFactory factory)
  {
    JPopupMenu popup = factory.createPopupMenu();
    memberList.bindMembers(popup, factory, faceId);
    return popup;
  }

  public JToolBar createToolBar()
  {
    return createToolBar(getCommandManager().getToolbarFactory());
  }

  public JToolBar createToolBar(DefaultToolbarFactory factory)
  {
    JToolBar toolBar = factory.createToolBar();
    toolBar.setName(getId());
    memberList.bindMembers(toolBar, factory, "toolbar");
    return toolBar;
  }

  /**
   * Binds the members into any container, as buttons.
   */
  public void bindTo(JComponent container, ButtonFactory factory, String faceId)
  {
    memberList.bindMembers(container, factory, faceId);
  }

  /**
   * A group in a menu is a submenu holding its members.
   */
  public JMenuItem createMenuItem(MenuFactory factory, String faceId)
  {
    JMenu menu = factory.createMenu();
    attach(menu, faceId);
    memberList.bindMembers(menu, factory, faceId);
    return menu;
  }

  /**
   * A group on a toolbar is a button that shows its members in a popup below it.
   */
  public AbstractButton createButton(ButtonFactory factory, String faceId)
  {
    final AbstractButton button = factory.createButton();
    attach(button, faceId);
    final JPopupMenu popup = createPopupMenu("popup", getMenuFactory());
    button.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        popup.show(button, 0, button.getHeight());
      }
    });
    return button;
  }
}
