// Small stand-in for the outside Swing command framework (commands, groups, faces, menu and toolbar
// factories, loaded from XML definitions), which no registry serves; only the members the project calls.
package org.valtenix.command;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * Creates the menus and menu items that commands and groups attach to.
 */
public interface MenuFactory
{
  JMenuBar createMenuBar();

  JMenu createMenu();

  JPopupMenu createPopupMenu();

  JMenuItem createMenuItem();

  JCheckBoxMenuItem createCheckBoxMenuItem();

  JRadioButtonMenuItem createRadioButtonMenuItem();
}
