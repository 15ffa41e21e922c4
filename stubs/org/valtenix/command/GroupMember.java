// Small stand-in for the outside Swing command framework (commands, groups, faces, menu and toolbar
// factories, loaded from XML definitions), which no registry serves; only the members the project calls.
package org.valtenix.command;

import java.util.List;

import javax.swing.JComponent;

/**
 * One entry of a group: a command, a separator, glue, an inline group or the expansion point.
 */
public interface GroupMember
{
  /**
   * Adds this member's component(s) to the container, reusing one of existingItems where one
   * is attached to the same command.
   *
   * @param factory a MenuFactory or a ButtonFactory
   */
  void addComponentTo(JComponent container, Object factory, String faceId, List existingItems, int position);

  void addNotify();

  void removeNotify();

  boolean isMemberFor(Command command);

  boolean isDependantOn(Command command);

  void acceptVisitor(GroupVisitor visitor);
}
