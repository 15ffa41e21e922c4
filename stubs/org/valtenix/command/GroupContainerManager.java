// Small stand-in for the outside Swing command framework (commands, groups, faces, menu and toolbar
// factories, loaded from XML definitions), which no registry serves; only the members the project calls.
package org.valtenix.command;

import java.util.Collection;

import javax.swing.JComponent;

/**
 * Builds the members of a group into one container (menu, popup, toolbar ...) and rebuilds it
 * when the members change.
 */
public interface GroupContainerManager
{
  void initialise(JComponent container, MenuFactory factory, String faceId);

  void configure(JComponent container, ButtonFactory factory, String faceId);

  void rebuildPopupUsing(Collection members);
}
