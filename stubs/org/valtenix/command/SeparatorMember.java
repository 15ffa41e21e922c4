// Small stand-in for the outside Swing command framework (commands, groups, faces, menu and toolbar
// factories, loaded from XML definitions), which no registry serves; only the members the project calls.
package org.valtenix.command;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

/**
 * A separator between group members.
 */
class SeparatorMember extends AbstractGroupMember
{
  public void addComponentTo(JComponent container, Object factory, String faceId, List existingItems, int position)
  {
    addSeparator(container);
  }

  static void addSeparator(JComponent container)
  {
    if(container instanceof JPopupMenu)
    {
      ((JPopupMenu)container).addSeparator();
    }
    else if(container instanceof JMenu)
    {
      ((JMenu)container).addSeparator();
    }
    else if(container instanceof JToolBar)
    {
      ((JToolBar)container).addSeparator();
    }
    else
    {
      container.add(new JSeparator(SwingConstants.VERTICAL));
    }
  }

  public String toString()
  {
    return "separator";
  }
}
