// Small stand-in for the outside Swing command framework (commands, groups, faces, menu and toolbar
// factories, loaded from XML definitions), which no registry serves; only the members the project calls.
package org.valtenix.command;

import javax.swing.AbstractButton;

/**
 * The render context of a button, kept as its client property.
 */
public class RenderContext extends aa_2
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
}
