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
 * Plain Swing menu factory.
 */
public class DefaultMenuFactory implements MenuFactory
{
  private static final DefaultMenuFactory INSTANCE = new DefaultMenuFactory();

  public static MenuFactory getInstance()
  {
    return INSTANCE;
  }

  public DefaultMenuFactory()
  {
  }

  public JMenuBar createMenuBar()
  {
    return new JMenuBar();
  }

  public JMenu createMenu()
  {
    return new JMenu();
  }

  public JPopupMenu createPopupMenu()
  {
    return new JPopupMenu();
  }

  public JMenuItem createMenuItem()
  {
    return new JMenuItem();
  }

  public JCheckBoxMenuItem createCheckBoxMenuItem()
  {
    return new JCheckBoxMenuItem();
  }

  public JRadioButtonMenuItem createRadioButtonMenuItem()
  {
    return new JRadioButtonMenuItem();
  }
}
