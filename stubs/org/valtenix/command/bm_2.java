// Small stand-in for the outside Swing command framework (commands, groups, faces, menu and toolbar
// factories, loaded from XML definitions), which no registry serves; only the members the project calls.
package org.valtenix.command;

/**
 * Group visitor under its short names: a(ActionCommand), a(CommandGroup) and reset().
 */
public interface bm_2 extends GroupVisitor
{
  void a(ActionCommand command);

  void a(CommandGroup group);

  void reset();

  default void visit(ActionCommand command)
  {
    a(command);
  }

  default void visit(CommandGroup group)
  {
    a(group);
  }
}
