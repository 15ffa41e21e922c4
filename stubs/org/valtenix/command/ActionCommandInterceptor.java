// Small stand-in for the outside Swing command framework (commands, groups, faces, menu and toolbar
// factories, loaded from XML definitions), which no registry serves; only the members the project calls.
package org.valtenix.command;

/**
 * Called around the execution of an action command; beforeExecute may stop it.
 */
public interface ActionCommandInterceptor
{
  boolean beforeExecute(ActionCommand command);

  void afterExecute(ActionCommand command);
}
