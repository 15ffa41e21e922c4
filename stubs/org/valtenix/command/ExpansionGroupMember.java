// Small stand-in for the outside Swing command framework (commands, groups, faces, menu and toolbar
// factories, loaded from XML definitions), which no registry serves; only the members the project calls.
package org.valtenix.command;

/**
 * The place in a group where members added at run time go.
 */
public interface ExpansionGroupMember extends GroupMember
{
  String getId();

  /**
   * Number of members in the expansion point.
   */
  int size();

  void add(GroupMember member);

  void remove(Command command);

  void clear();
}
