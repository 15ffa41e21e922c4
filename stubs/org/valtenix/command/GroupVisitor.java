// Small stand-in for the outside Swing command framework (commands, groups, faces, menu and toolbar
// factories, loaded from XML definitions), which no registry serves; only the members the project calls.
package org.valtenix.command;

/**
 * Visits the commands and groups of a group.
 */
public interface GroupVisitor
{
  void visit(ActionCommand command);

  void visit(CommandGroup group);

  void reset();
}
