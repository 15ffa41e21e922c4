// Small stand-in for the outside Swing command framework (commands, groups, faces, menu and toolbar
// factories, loaded from XML definitions), which no registry serves; only the members the project calls.
package org.valtenix.command;

import java.util.List;

import javax.swing.Box;
import javax.swing.JComponent;

/**
 * Glue that pushes the following members to the far end of a toolbar or menu bar.
 */
class GlueMember extends AbstractGroupMember
{
  public void addComponentTo(JComponent container, Object factory, String faceId, List existingItems, int position)
  {
    container.add(Box.createGlue());
  }

  public String toString()
  {
    return "glue";
  }
}
