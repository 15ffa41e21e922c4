// Small stand-in for the outside Swing command framework (commands, groups, faces, menu and toolbar
// factories, loaded from XML definitions), which no registry serves; only the members the project calls.
package org.valtenix.command;

import java.awt.Insets;

import javax.swing.AbstractButton;

/**
 * DefaultToolbarFactory under its short names: dx() makes toggle buttons.
 */
public class bo_2 extends DefaultToolbarFactory
{
  public bo_2()
  {
  }

  public bo_2(Insets buttonMargin, boolean focusable, boolean configureNavigationKeys)
  {
    super(buttonMargin, focusable, configureNavigationKeys);
  }

  public AbstractButton dx()
  {
    return super.createToggleButton();
  }

  public AbstractButton createToggleButton()
  {
    return dx();
  }
}
