// Small stand-in for the outside Swing command framework (commands, groups, faces, menu and toolbar
// factories, loaded from XML definitions), which no registry serves; only the members the project calls.
package org.valtenix.command;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;

/**
 * Creates the buttons that commands attach to.
 */
public interface ButtonFactory
{
  AbstractButton createButton();

  AbstractButton createToggleButton();

  JCheckBox createCheckBox();
}
