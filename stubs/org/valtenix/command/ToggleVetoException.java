// Small stand-in for the outside Swing command framework (commands, groups, faces, menu and toolbar
// factories, loaded from XML definitions), which no registry serves; only the members the project calls.
package org.valtenix.command;

/**
 * Thrown by a toggle's selection handler to refuse a change of its selected state.
 */
public class ToggleVetoException extends RuntimeException
{
  public ToggleVetoException()
  {
  }

  public ToggleVetoException(String message)
  {
    super(message);
  }
}
