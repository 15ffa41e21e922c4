// Small stand-in for the outside Swing command framework (commands, groups, faces, menu and toolbar
// factories, loaded from XML definitions), which no registry serves; only the members the project calls.
package org.valtenix.command;

/**
 * Hint listener under its short name: a(hintName, oldValue, newValue).
 */
public abstract class bg_2 implements HintChangeListener
{
  public abstract void a(Object hintName, Object oldValue, Object newValue);

  public void hintChanged(Object hintName, Object oldValue, Object newValue)
  {
    a(hintName, oldValue, newValue);
  }
}
