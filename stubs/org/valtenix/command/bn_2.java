// Small stand-in for the outside Swing command framework (commands, groups, faces, menu and toolbar
// factories, loaded from XML definitions), which no registry serves; only the members the project calls.
package org.valtenix.command;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JRadioButtonMenuItem;

/**
 * DefaultMenuFactory under its short names: bC() makes check box items, bD() radio items.
 */
public class bn_2 extends DefaultMenuFactory
{
  public bn_2()
  {
  }

  public JCheckBoxMenuItem bC()
  {
    return super.createCheckBoxMenuItem();
  }

  public JRadioButtonMenuItem bD()
  {
    return super.createRadioButtonMenuItem();
  }

  public JCheckBoxMenuItem createCheckBoxMenuItem()
  {
    return bC();
  }

  public JRadioButtonMenuItem createRadioButtonMenuItem()
  {
    return bD();
  }
}
