/*
 * Places one command into a group's container and picks the component type from the factory passed
 * to addComponentTo. A menu factory produces a menu item. A button factory paired with a
 * SpecialCommandGroup command produces a drop-down button that the group creates. Any other button
 * factory produces an ordinary button. Menu items and ordinary buttons are taken from the
 * existing-items list when one is already attached to the command; otherwise a new one is created.
 * The add and remove notifications and the visitor are all passed through to the wrapped command.
 */
package org.valtenix.command;

import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.gui.commands.ToolbarFactoryEx;
import rus.sketchpad.gui.components.BaseDropDownButton;

public class SpecialGroupMember extends AbstractGroupMember
{
  private static final Log LOG = LogFactory.getLog(SpecialGroupMember.class);

  private Command command;

  private CommandGroup group;

  protected SpecialGroupMember(CommandGroup group, Command command)
  {
    this.group = group;
    this.command = command;

    // The fields are assigned before the check, so the exception message can describe both the
    // command and the group.
    if(!group.isAllowableMember(command))
    {
      throw new IllegalArgumentException("Command: " + command + " is not allowed in group: " + group);
    }
  }

  public void addComponentTo(JComponent container, Object factory, String faceId, List existingItems, int position)
  {
    if(factory instanceof MenuFactory)
    {
      JMenuItem menuItem = findExistingMenu(command, existingItems);

      if(menuItem == null)
      {
        menuItem = command.createMenuItem((MenuFactory)factory, faceId);
        // Only newly created items get the group context and appearance set; an item reused from
        // existingItems keeps the settings it already has.
        RenderContext.get(menuItem).setGroupContext(group, position);
        command.configureButtonAppearance(menuItem);
      }

      container.add(menuItem);
    }

    else if(factory instanceof ButtonFactory && command instanceof SpecialCommandGroup)
    {
      SpecialCommandGroup specialCommandGroup = (SpecialCommandGroup)this.command;
      // A ToolbarFactoryEx also gets to configure the new button; any other button factory gets
      // the button exactly as the group creates it.
      if (factory instanceof ToolbarFactoryEx)
      {
        ToolbarFactoryEx toolbar = (ToolbarFactoryEx)factory;
        BaseDropDownButton btn = specialCommandGroup.createDropDownButton(toolbar);

        btn.addToContainer(container);
      }
      else
      {
        BaseDropDownButton btn = specialCommandGroup.createDropDownButton();
        btn.addToContainer(container);
      }
    }
    else if(factory instanceof ButtonFactory)
    {
      AbstractButton button = findExistingButton(command, existingItems);

      if(button == null)
      {
        button = command.createButton((ButtonFactory)factory, faceId);
        RenderContext.get(button).setGroupContext(group, position);
        command.configureButtonAppearance(button);
      }

      container.add(button);
    }
  }

  protected JMenuItem findExistingMenu(Command command, List existingItems)
  {
    for(Iterator i = existingItems.iterator(); i.hasNext();)
    {
      AbstractButton item = (AbstractButton)i.next();

      if((item instanceof JMenuItem) && command.isAttachedTo(item))
      {
        // The match is removed from the caller's list, so a later search in the same rebuild
        // cannot claim the same item a second time; the first match is the one returned.
        i.remove();

        return (JMenuItem)item;
      }
    }

    // got here...no existing component found.
    return null;
  }

  protected AbstractButton findExistingButton(Command command, List existingItems)
  {
    for(Iterator i = existingItems.iterator(); i.hasNext();)
    {
      AbstractButton item = (AbstractButton)i.next();

      // JMenuItem is a subclass of AbstractButton, so menu items are excluded explicitly to keep a
      // menu item from being reused as a button.
      if(!(item instanceof JMenuItem) && command.isAttachedTo(item))
      {
        i.remove();

        return item;
      }
    }

    // got here...no existing component found.
    return null;
  }

  @Override
  public void addNotify()
  {
    command.addNotify(group);
  }

  @Override
  public void removeNotify()
  {
    command.removeNotify(group);
  }

  public boolean isMemberFor(Command command)
  {
    return this.command.equals(command);
  }

  /**
   * Unlike isMemberFor, which uses equals, this compares ids, so a different command object with
   * the same id still counts as a dependency.
   */
  public boolean isDependantOn(Command command)
  {
    return command.getId().equals(this.command.getId());
  }

  public void acceptVisitor(GroupVisitor visitor)
  {
    // Any command that is not an ActionCommand is cast to CommandGroup and visited as one.
    if(command instanceof ActionCommand)
    {
      visitor.visit((ActionCommand)command);
    }
    else
    {
      visitor.visit((CommandGroup)command);
    }
  }

  @Override
  public String toString()
  {
    return getClass().getName() + "[" + command.getId() + "]";
  }
}
