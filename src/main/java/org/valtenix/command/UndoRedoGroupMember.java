/*
 * Group member that adds its ActionCommand as an item in a PopupList model, not as a Swing
 * component. Group add and remove notifications go to the command, and the visitor always receives
 * it as an ActionCommand.
 */
package org.valtenix.command;

import java.util.List;

import javax.swing.JComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.gui.components.helpers.PopupList;

/**
 * Populates the container for undo/redo commands when the CommandGroup is
 * made up of ActionCommand objects.
 *
 */
public class UndoRedoGroupMember implements GroupMember
{
  private static final Log LOG = LogFactory.getLog(UndoRedoGroupMember.class);

  private ActionCommand command;

  private CommandGroup group;

  protected UndoRedoGroupMember(CommandGroup group, ActionCommand command)
  {
    this.group = group;
    this.command = command;

    if(!group.isAllowableMember(command))
    {
      throw new IllegalArgumentException("Command: " + command + " is not allowed in group: " + group);
    }
  }

  public void addComponentTo(JComponent container, Object factory, String faceId, List existingItems, int position)
  {
    // The container must be a PopupList. Factory, faceId, existingItems and position are all
    // ignored, and the item is added directly to the list model.
    PopupList list = (PopupList) container;
    list.getListModel().addItem(command);
  }

  public void addNotify()
  {
    command.addNotify(group);
  }

  public void removeNotify()
  {
    command.removeNotify(group);
  }

  public boolean isMemberFor(Command command)
  {
    return this.command.equals(command);
  }

  public boolean isDependantOn(Command command)
  {
    // Dependency is judged by equal ids, while membership (isMemberFor) uses equals.
    return this.command.getId().equals(command.getId());
  }

  public void acceptVisitor(GroupVisitor visitor)
  {
    visitor.visit(this.command);
  }

  @Override
  public String toString()
  {
    return getClass().getName() + "[" + command.getId() + "]";
  }
}
