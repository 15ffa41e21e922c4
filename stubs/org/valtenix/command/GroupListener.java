// Small stand-in for the outside Swing command framework (commands, groups, faces, menu and toolbar
// factories, loaded from XML definitions), which no registry serves; only the members the project calls.
package org.valtenix.command;

/**
 * Told when the members of a group change.
 */
public interface GroupListener
{
  void membersChanged(GroupEvent event);
}
