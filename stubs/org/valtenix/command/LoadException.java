// Small stand-in for the outside Swing command framework (commands, groups, faces, menu and toolbar
// factories, loaded from XML definitions), which no registry serves; only the members the project calls.
package org.valtenix.command;

/**
 * Thrown when a command definition document can't be read.
 */
public class LoadException extends Exception
{
  public LoadException(String message)
  {
    super(message);
  }

  public LoadException(String message, Throwable cause)
  {
    super(message, cause);
  }

  public LoadException(Throwable cause)
  {
    super(cause);
  }
}
