// Small stand-in for the outside Swing command framework (commands, groups, faces, menu and toolbar
// factories, loaded from XML definitions), which no registry serves; only the members the project calls.
package org.valtenix.command;

import java.awt.Insets;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

/**
 * Makes toolbars and toolbar buttons with a common margin and focus setting.
 */
public class DefaultToolbarFactory implements ButtonFactory
{
  private final Insets insets;

  private final boolean focusable;

  /**
   * True when a toolbar of buttons should get arrow key navigation between its buttons.
   */
  private final boolean configureNavigationKeys;

  public DefaultToolbarFactory()
  {
    this(new Insets(2, 2, 2, 2), false, true);
  }

  public DefaultToolbarFactory(Insets insets, boolean focusable, boolean configureNavigationKeys)
  {
    this.insets = insets;
    this.focusable = focusable;
    this.configureNavigationKeys = configureNavigationKeys;
  }

  public Insets getInsets()
  {
    return insets;
  }

  public boolean isFocusable()
  {
    return focusable;
  }

  public boolean isConfigureNavigationKeys()
  {
    return configureNavigationKeys;
  }

  public JToolBar createToolBar()
  {
    JToolBar toolBar = new JToolBar();
    toolBar.setRollover(true);
    toolBar.setFocusable(focusable);
    return toolBar;
  }

  public AbstractButton createButton()
  {
    JButton button = new JButton();
    configureButton(button);
    return button;
  }

  public AbstractButton createToggleButton()
  {
    JToggleButton button = new JToggleButton();
    configureButton(button);
    return button;
  }

  public JCheckBox createCheckBox()
  {
    JCheckBox box = new JCheckBox();
    box.setFocusable(focusable);
    return box;
  }

  public void configureButton(AbstractButton button)
  {
    if(insets != null)
    {
      button.setMargin(insets);
    }
    button.setFocusable(focusable);
  }
}
