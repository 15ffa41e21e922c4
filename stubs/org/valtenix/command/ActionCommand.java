// Small stand-in for the outside Swing command framework (commands, groups, faces, menu and toolbar
// factories, loaded from XML definitions), which no registry serves; only the members the project calls.
package org.valtenix.command;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;

/**
 * Command that runs handleExecute when one of its buttons or menu items is pressed or execute
 * is called. Hints carry the context of one execution: the invoking component under
 * "org.valtenix.command.invoker" and the event modifiers under "org.valtenix.command.modifiers".
 */
public abstract class ActionCommand extends Command
{
  public static final String HINT_INVOKER = "org.valtenix.command.invoker";
  public static final String HINT_MODIFIERS = "org.valtenix.command.modifiers";
  public static final String HINT_ACTION_EVENT = "org.valtenix.command.ActionEvent";

  private final Map hints = new HashMap();

  private final List interceptors = new ArrayList();

  private final List hintListeners = new ArrayList();

  private final ActionListener buttonListener = new ActionListener()
  {
    public void actionPerformed(ActionEvent e)
    {
      Map eventHints = new HashMap();
      eventHints.put(HINT_INVOKER, e.getSource());
      eventHints.put(HINT_MODIFIERS, Integer.valueOf(e.getModifiers()));
      eventHints.put(HINT_ACTION_EVENT, e);
      execute(eventHints);
    }
  };

  public ActionCommand()
  {
  }

  public ActionCommand(String id)
  {
    super(id);
  }

  public ActionCommand(CommandManager manager)
  {
    super(manager);
  }

  public ActionCommand(CommandManager manager, String id)
  {
    super(manager, id);
  }

  /**
   * The work of the command.
   */
  protected abstract void handleExecute();

  public void execute()
  {
    execute(null);
  }

  /**
   * Runs the command with the given hints added: each interceptor may stop it in beforeExecute;
   * the hints are cleared when it has run.
   */
  public void execute(Map extraHints)
  {
    if(!isEnabled())
    {
      return;
    }
    if(extraHints != null)
    {
      for(Iterator i = extraHints.entrySet().iterator(); i.hasNext();)
      {
        Map.Entry entry = (Map.Entry)i.next();
        putHint(entry.getKey(), entry.getValue());
      }
    }
    try
    {
      Object[] current = interceptors.toArray();
      for(int n = 0; n < current.length; n++)
      {
        if(!((ActionCommandInterceptor)current[n]).beforeExecute(this))
        {
          return;
        }
      }
      handleExecute();
      for(int n = 0; n < current.length; n++)
      {
        ((ActionCommandInterceptor)current[n]).afterExecute(this);
      }
    }
    finally
    {
      clearHints();
    }
  }

  public void addInterceptor(ActionCommandInterceptor interceptor)
  {
    if(!interceptors.contains(interceptor))
    {
      interceptors.add(interceptor);
    }
  }

  public void removeInterceptor(ActionCommandInterceptor interceptor)
  {
    interceptors.remove(interceptor);
  }

  // ---- hints ----

  public void putHint(Object name, Object value)
  {
    Object old = hints.put(name, value);
    if(old != value)
    {
      fireHintChanged(name, old, value);
    }
  }

  public Object getHint(Object name)
  {
    return hints.get(name);
  }

  public Object getHint(Object name, Object defaultValue)
  {
    Object value = hints.get(name);
    return value == null ? defaultValue : value;
  }

  public Map getHints()
  {
    return new HashMap(hints);
  }

  public void removeHint(Object name)
  {
    if(hints.containsKey(name))
    {
      Object old = hints.remove(name);
      fireHintChanged(name, old, null);
    }
  }

  public void clearHints()
  {
    Object[] names = hints.keySet().toArray();
    for(int n = 0; n < names.length; n++)
    {
      removeHint(names[n]);
    }
  }

  public void addHintChangeListener(HintChangeListener l)
  {
    hintListeners.add(l);
  }

  public void removeHintChangeListener(HintChangeListener l)
  {
    hintListeners.remove(l);
  }

  protected void fireHintChanged(Object name, Object oldValue, Object newValue)
  {
    Object[] current = hintListeners.toArray();
    for(int n = 0; n < current.length; n++)
    {
      ((HintChangeListener)current[n]).hintChanged(name, oldValue, newValue);
    }
  }

  // ---- buttons ----

  protected void buttonAttached(AbstractButton button)
  {
    button.removeActionListener(buttonListener);
    button.addActionListener(buttonListener);
  }

  protected void buttonDetached(AbstractButton button)
  {
    button.removeActionListener(buttonListener);
  }
}
