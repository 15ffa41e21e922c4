// Small stand-in for the outside Swing command framework (commands, groups, faces, menu and toolbar
// factories, loaded from XML definitions), which no registry serves; only the members the project calls.
package org.valtenix.command.log;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Trace logger of the command framework, handing on to commons-logging.
 */
public class Logger
{
  private final Log log;

  public Logger(Class type)
  {
    log = LogFactory.getLog(type);
  }

  public void enter(String method)
  {
    if(log.isTraceEnabled()) log.trace("enter " + method);
  }

  public void exit(String method)
  {
    if(log.isTraceEnabled()) log.trace("exit " + method);
  }

  public void param(String name, Object value)
  {
    if(log.isTraceEnabled()) log.trace("param " + name + "=" + value);
  }

  public void param(String name, boolean value)
  {
    param(name, Boolean.valueOf(value));
  }

  public void returned(Object value)
  {
    if(log.isTraceEnabled()) log.trace("returned " + value);
  }

  public void debug(Object message)
  {
    log.debug(message);
  }

  public void info(Object message)
  {
    log.info(message);
  }

  public void info(Object message, Throwable t)
  {
    log.info(message, t);
  }

  public void warn(Object message)
  {
    log.warn(message);
  }

  public void warn(Object message, Throwable t)
  {
    log.warn(message, t);
  }

  public void error(Object message, Throwable t)
  {
    log.error(message, t);
  }
}
