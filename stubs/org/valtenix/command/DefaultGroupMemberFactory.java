// Small stand-in for the outside Swing command framework (commands, groups, faces, menu and toolbar
// factories, loaded from XML definitions), which no registry serves; only the members the project calls.
package org.valtenix.command;

/**
 * The standard members: commands as menu items and buttons (special groups as drop down
 * buttons), separators, glue, inline groups and the expansion point.
 */
public class DefaultGroupMemberFactory implements GroupMemberFactory
{
  public GroupMember createGlueMember()
  {
    return new GlueMember();
  }

  public GroupMember createSeparatorMember()
  {
    return new SeparatorMember();
  }

  public GroupMember createSimpleMember(CommandGroup group, Command command)
  {
    return new SpecialGroupMember(group, command);
  }

  public GroupMember createLazyMember(CommandGroup group, String id, boolean isSeparator)
  {
    return new LazyMember(group, id, isSeparator);
  }

  public GroupMember createInlineMember(CommandGroup group, CommandGroup otherGroup)
  {
    return new InlineMember(group, otherGroup);
  }

  public ExpansionGroupMember createExpansionMember(String id)
  {
    return new ExpansionMember(id);
  }

  public GroupContainerManager createContainerManager()
  {
    return new DefaultGroupContainerManager();
  }
}
