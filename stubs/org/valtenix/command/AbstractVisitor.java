// Small stand-in for the outside Swing command framework (commands, groups, faces, menu and toolbar
// factories, loaded from XML definitions), which no registry serves; only the members the project calls.
package org.valtenix.command;

/**
 * Visitor that goes into the children of a group either only at the group it starts from
 * (SHALLOW) or at every level (DEEP).
 */
public abstract class AbstractVisitor implements GroupVisitor
{
  public static final int SHALLOW = 0;
  public static final int DEEP = 1;

  private final int mode;

  private int depth = 0;

  protected AbstractVisitor(int mode)
  {
    this.mode = mode;
  }

  public int getMode()
  {
    return mode;
  }

  /**
   * Visits the children of the group when the mode allows it: always for DEEP, only for the
   * starting group for SHALLOW.
   */
  protected void conditionallyVisitChildren(CommandGroup group)
  {
    if(mode == DEEP || depth == 0)
    {
      depth++;
      try
      {
        group.visitChildren(this);
      }
      finally
      {
        depth--;
      }
    }
  }

  public void reset()
  {
  }
}
