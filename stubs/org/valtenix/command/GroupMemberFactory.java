// Small stand-in for the outside Swing command framework (commands, groups, faces, menu and toolbar
// factories, loaded from XML definitions), which no registry serves; only the members the project calls.
package org.valtenix.command;

/**
 * Makes the members of groups and the managers of the containers groups are built into.
 */
public interface GroupMemberFactory
{
  GroupMember createGlueMember();

  GroupMember createSeparatorMember();

  GroupMember createSimpleMember(CommandGroup group, Command command);

  /**
   * A member for the command of the given id, resolved when that command is registered.
   *
   * @param isSeparator true when a separator goes before the member
   */
  GroupMember createLazyMember(CommandGroup group, String id, boolean isSeparator);

  GroupMember createInlineMember(CommandGroup group, CommandGroup otherGroup);

  ExpansionGroupMember createExpansionMember(String id);

  GroupContainerManager createContainerManager();
}
