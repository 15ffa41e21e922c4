// Small stand-in for the outside Swing command framework (commands, groups, faces, menu and toolbar
// factories, loaded from XML definitions), which no registry serves; only the members the project calls.
package org.valtenix.command;

import javax.swing.AbstractButton;

/**
 * What a button shows, kept as its client property: the command, the face name, and the group
 * and position it has when it was built as a group member.
 */
public class RenderContext
{
  private static final String KEY = "org.valtenix.command.RenderContext";

  public static RenderContext get(AbstractButton button)
  {
    RenderContext context = (RenderContext)button.getClientProperty(KEY);
    if(context == null)
    {
      context = new RenderContext();
      button.putClientProperty(KEY, context);
    }
    return context;
  }

  private Command command;

  private String faceName;

  private CommandGroup group;

  private int position = -1;

  public Command getCommand()
  {
    return command;
  }

  public String getFaceName()
  {
    return faceName;
  }

  void setCommand(Command command, String faceName)
  {
    this.command = command;
    this.faceName = faceName;
  }

  /**
   * The face shown: the named face of the command, else its default face.
   */
  public Face getFace()
  {
    return command == null ? null : command.resolveFace(faceName);
  }

  public CommandGroup getGroup()
  {
    return group;
  }

  public int getPosition()
  {
    return position;
  }

  public void setGroupContext(CommandGroup group, int position)
  {
    this.group = group;
    this.position = position;
  }

  public boolean isFirstMemeber()
  {
    return group != null && position == 0;
  }

  public boolean isLastMember()
  {
    return group != null && position == group.getMemberCount() - 1;
  }
}
