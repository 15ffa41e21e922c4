// Small stand-in for the outside Swing command framework (commands, groups, faces, menu and toolbar
// factories, loaded from XML definitions), which no registry serves; only the members the project calls.
package org.valtenix.command;

/**
 * AbstractVisitor under its short names: qq is the shallow mode, b(group) visits the children
 * as the mode allows.
 */
public abstract class p_2 extends AbstractVisitor
{
  public static final int qq = SHALLOW;
  public static final int qr = DEEP;

  protected p_2(int mode)
  {
    super(mode);
  }

  protected void b(CommandGroup group)
  {
    conditionallyVisitChildren(group);
  }
}
