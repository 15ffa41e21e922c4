// Small stand-in for the outside Swing command framework (commands, groups, faces, menu and toolbar
// factories, loaded from XML definitions), which no registry serves; only the members the project calls.
package org.valtenix.command;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;

import org.valtenix.command.log.Logger;

/**
 * Base of commands and groups: an id, faces, properties, an enabled state and the buttons and
 * menu items it is attached to.
 */
public abstract class Command
{
  protected final Logger internalLog = CommandManager.getLogger(getClass());

  protected final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

  private final CommandManager commandManager;

  private final String id;

  private boolean enabled = true;

  private final Map faces = new HashMap();

  private final Map properties = new HashMap();

  private final WeakSet buttons = new WeakSet();

  protected Command()
  {
    this(CommandManager.defaultInstance(), null);
  }

  protected Command(String id)
  {
    this(CommandManager.defaultInstance(), id);
  }

  protected Command(CommandManager manager)
  {
    this(manager, null);
  }

  protected Command(CommandManager manager, String id)
  {
    if(manager == null)
    {
      throw new NullPointerException("CommandManager can't be null");
    }
    this.commandManager = manager;
    this.id = id;
  }

  public String getId()
  {
    return id;
  }

  /**
   * A command without an id can't be exported or found by id.
   */
  public boolean isAnonymous()
  {
    return id == null;
  }

  public CommandManager getCommandManager()
  {
    return commandManager;
  }

  /**
   * Registers this command with its manager, so groups and lookups by id can find it.
   */
  public void export()
  {
    if(isAnonymous())
    {
      throw new IllegalStateException("Anonymous commands can't be exported");
    }
    commandManager.registerCommand(this);
  }

  // ---- enabled state ----

  public boolean isEnabled()
  {
    return enabled;
  }

  public void setEnabled(boolean enabled)
  {
    boolean old = this.enabled;
    this.enabled = enabled;
    for(Iterator i = buttonIterator(); i.hasNext();)
    {
      ((AbstractButton)i.next()).setEnabled(enabled);
    }
    if(old != enabled)
    {
      pcs.firePropertyChange("enabled", old, enabled);
    }
  }

  // ---- properties ----

  public String getProperty(String name)
  {
    String value = (String)properties.get(name);
    if(value == null && id != null)
    {
      value = commandManager.getDefinedProperty(id, name);
    }
    return value;
  }

  public String getProperty(String name, String defaultValue)
  {
    String value = getProperty(name);
    return value == null ? defaultValue : value;
  }

  public void setProperty(String name, String value)
  {
    String old = getProperty(name);
    properties.put(name, value);
    pcs.firePropertyChange(name, old, value);
  }

  public void addPropertyChangeListener(PropertyChangeListener l)
  {
    pcs.addPropertyChangeListener(l);
  }

  public void addPropertyChangeListener(String name, PropertyChangeListener l)
  {
    pcs.addPropertyChangeListener(name, l);
  }

  public void removePropertyChangeListener(PropertyChangeListener l)
  {
    pcs.removePropertyChangeListener(l);
  }

  public void removePropertyChangeListener(String name, PropertyChangeListener l)
  {
    pcs.removePropertyChangeListener(name, l);
  }

  // ---- faces ----

  /**
   * The named face of this command, from the command itself or from the manager's definitions;
   * null when there is none.
   */
  public Face getFace(String name)
  {
    return getFace(name, false);
  }

  /**
   * The named face; with create, a face is made when there is none.
   */
  public Face getFace(String name, boolean create)
  {
    if(name == null) name = Face.DEFAULT;
    Face face = (Face)faces.get(name);
    if(face == null)
    {
      Face template = id == null ? null : commandManager.getFaceDefinition(id, name);
      if(template != null)
      {
        face = template.copyFor(this);
        faces.put(name, face);
      }
      else if(create)
      {
        face = new Face(this, name);
        faces.put(name, face);
      }
    }
    return face;
  }

  public Face getDefaultFace()
  {
    return getFace(Face.DEFAULT, false);
  }

  public Face getDefaultFace(boolean create)
  {
    return getFace(Face.DEFAULT, create);
  }

  /**
   * The face used for the given face name: the face itself, else the default face, else a new
   * default face.
   */
  protected Face resolveFace(String name)
  {
    Face face = getFace(name);
    if(face == null)
    {
      face = getFace(Face.DEFAULT, true);
    }
    return face;
  }

  /**
   * Reapplies the changed face to the buttons that show it.
   */
  void faceChanged(Face face)
  {
    for(Iterator i = buttonIterator(); i.hasNext();)
    {
      configureButtonAppearance((AbstractButton)i.next());
    }
  }

  // ---- buttons ----

  public ButtonFactory getButtonFactory()
  {
    return commandManager.getButtonFactory();
  }

  public MenuFactory getMenuFactory()
  {
    return commandManager.getMenuFactory();
  }

  public AbstractButton createButton()
  {
    return createButton(getButtonFactory(), "button");
  }

  public AbstractButton createButton(String faceId)
  {
    return createButton(getButtonFactory(), faceId);
  }

  public AbstractButton createButton(ButtonFactory factory)
  {
    return createButton(factory, "button");
  }

  public AbstractButton createButton(ButtonFactory factory, String faceId)
  {
    AbstractButton button = factory.createButton();
    attach(button, faceId);
    return button;
  }

  public JMenuItem createMenuItem()
  {
    return createMenuItem(getMenuFactory(), "menu");
  }

  public JMenuItem createMenuItem(String faceId)
  {
    return createMenuItem(getMenuFactory(), faceId);
  }

  public JMenuItem createMenuItem(MenuFactory factory)
  {
    return createMenuItem(factory, "menu");
  }

  public JMenuItem createMenuItem(MenuFactory factory, String faceId)
  {
    JMenuItem item = factory.createMenuItem();
    attach(item, faceId);
    return item;
  }

  /**
   * Binds the button to this command, showing the named face.
   */
  public void attach(AbstractButton button, String faceId)
  {
    RenderContext context = RenderContext.get(button);
    Command previous = context.getCommand();
    if(previous != null && previous != this)
    {
      previous.detach(button);
    }
    context.setCommand(this, faceId == null ? Face.DEFAULT : faceId);
    buttons.add(button);
    buttonAttached(button);
    configureButtonAppearance(button);
    configureButtonStates(button);
  }

  public void detach(AbstractButton button)
  {
    if(buttons.remove(button))
    {
      buttonDetached(button);
      RenderContext context = RenderContext.get(button);
      if(context.getCommand() == this)
      {
        context.setCommand(null, null);
      }
    }
  }

  public boolean isAttachedTo(AbstractButton button)
  {
    return buttons.contains(button);
  }

  /**
   * Iterates over the buttons and menu items this command is attached to.
   */
  public Iterator buttonIterator()
  {
    return buttons.iterator();
  }

  protected void buttonAttached(AbstractButton button)
  {
  }

  protected void buttonDetached(AbstractButton button)
  {
  }

  /**
   * Applies the face of the button's render context: text, icons, description, accelerator.
   */
  public void configureButtonAppearance(AbstractButton button)
  {
    commandManager.getFaceRenderer().render(button, RenderContext.get(button));
  }

  protected void configureButtonStates(AbstractButton button)
  {
    button.setEnabled(isEnabled());
  }

  // ---- groups ----

  /**
   * Called when this command is added to a group.
   */
  public void addNotify(CommandGroup group)
  {
  }

  public void removeNotify(CommandGroup group)
  {
  }

  public String toString()
  {
    return getClass().getName() + "[" + id + "]";
  }
}
