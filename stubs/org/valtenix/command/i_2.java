// Small stand-in for the outside Swing command framework (commands, groups, faces, menu and toolbar
// factories, loaded from XML definitions), which no registry serves; only the members the project calls.
package org.valtenix.command;

/**
 * Group listener: told by a(GroupEvent) when the members of a group change.
 */
public interface i_2
{
  void a(GroupEvent event);
}
