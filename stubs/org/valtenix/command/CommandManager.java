// Small stand-in for the outside Swing command framework (commands, groups, faces, menu and toolbar
// factories, loaded from XML definitions), which no registry serves; only the members the project calls.
package org.valtenix.command;

import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.xml.parsers.DocumentBuilderFactory;

import org.jdom.output.XMLOutputter;
import org.valtenix.command.log.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import controller.KeyBindingLoader;
import controller.KeyboardDispatcher;

/**
 * Holds the commands and groups by id, the face and property definitions read from definition
 * files, the factories that make menus, toolbars, buttons and group members, and the keyboard
 * dispatcher that runs commands from keys.
 */
public class CommandManager
{
  private static final Logger LOG = new Logger(CommandManager.class);

  private static CommandManager defaultInstance;

  /**
   * The object whose class loader finds the icons named by definition files.
   */
  private final Object context;

  private final Map commands = new HashMap();

  private final Map faceDefinitions = new HashMap();

  private final Map propertyDefinitions = new HashMap();

  private final List listeners = new ArrayList();

  private GroupMemberFactory groupMemberFactory = new DefaultGroupMemberFactory();

  private DefaultToolbarFactory toolbarFactory = new DefaultToolbarFactory();

  private ButtonFactory buttonFactory = toolbarFactory;

  private MenuFactory menuFactory = new DefaultMenuFactory();

  private FaceRenderer faceRenderer = new FaceRenderer();

  private ResourceBundle resourceBundle;

  private Locale locale = Locale.getDefault();

  private KeyboardDispatcher keyboardDispatcher;

  private Component keyboardComponent;

  public static Logger getLogger(Class type)
  {
    return new Logger(type);
  }

  /**
   * The manager of commands made without one.
   */
  public static synchronized CommandManager defaultInstance()
  {
    if(defaultInstance == null)
    {
      defaultInstance = new CommandManager();
    }
    return defaultInstance;
  }

  public CommandManager()
  {
    this((Object)null);
  }

  public CommandManager(Object context)
  {
    this.context = context;
  }

  /**
   * A new empty manager with the factories, renderer and resource bundle of the template.
   */
  public CommandManager(CommandManager template)
  {
    this.context = template.context;
    this.groupMemberFactory = template.groupMemberFactory;
    this.toolbarFactory = template.toolbarFactory;
    this.buttonFactory = template.buttonFactory;
    this.menuFactory = template.menuFactory;
    this.faceRenderer = template.faceRenderer;
    this.resourceBundle = template.resourceBundle;
    this.locale = template.locale;
  }

  public static Logger logger()
  {
    return LOG;
  }

  // ---- factories ----

  public GroupMemberFactory getGroupMemberFactory()
  {
    return groupMemberFactory;
  }

  public void setGroupMemberFactory(GroupMemberFactory factory)
  {
    this.groupMemberFactory = factory;
  }

  public DefaultToolbarFactory getToolbarFactory()
  {
    return toolbarFactory;
  }

  public void setToolbarFactory(DefaultToolbarFactory factory)
  {
    this.toolbarFactory = factory;
  }

  public ButtonFactory getButtonFactory()
  {
    return buttonFactory;
  }

  public void setButtonFactory(ButtonFactory factory)
  {
    this.buttonFactory = factory;
  }

  public MenuFactory getMenuFactory()
  {
    return menuFactory;
  }

  public void setMenuFactory(MenuFactory factory)
  {
    this.menuFactory = factory;
  }

  public FaceRenderer getFaceRenderer()
  {
    return faceRenderer;
  }

  public void setFaceRenderer(FaceRenderer renderer)
  {
    this.faceRenderer = renderer;
  }

  public ResourceBundle getResourceBundle()
  {
    return resourceBundle;
  }

  public void setResourceBundle(ResourceBundle bundle)
  {
    this.resourceBundle = bundle;
  }

  public Locale getLocale()
  {
    return locale;
  }

  public void setLocale(Locale locale)
  {
    this.locale = locale;
  }

  ClassLoader getClassLoader()
  {
    ClassLoader loader = context == null ? null : context.getClass().getClassLoader();
    if(loader == null)
    {
      loader = Thread.currentThread().getContextClassLoader();
    }
    return loader != null ? loader : CommandManager.class.getClassLoader();
  }

  // ---- commands ----

  public void registerCommand(Command command)
  {
    if(command.getId() == null)
    {
      throw new IllegalArgumentException("Anonymous commands can't be registered");
    }
    commands.put(command.getId(), command);
    CommandManagerEvent event = new CommandManagerEvent(this, command);
    Object[] current = listeners.toArray();
    for(int n = 0; n < current.length; n++)
    {
      ((CommandManagerListener)current[n]).commandRegistered(event);
    }
  }

  public void unregisterCommand(Command command)
  {
    if(command.getId() != null && commands.get(command.getId()) == command)
    {
      commands.remove(command.getId());
    }
  }

  public void addCommandManagerListener(CommandManagerListener l)
  {
    listeners.add(l);
  }

  public void removeCommandManagerListener(CommandManagerListener l)
  {
    listeners.remove(l);
  }

  /**
   * The command or group registered under the id, or null.
   */
  public Command findCommand(String id)
  {
    return id == null ? null : (Command)commands.get(id);
  }

  public boolean isCommandRegistered(String id)
  {
    return commands.containsKey(id);
  }

  /**
   * The action command registered under the id, or null.
   */
  public ActionCommand getCommand(String id)
  {
    Command command = findCommand(id);
    return command instanceof ActionCommand ? (ActionCommand)command : null;
  }

  public ActionCommand getActionCommand(String id)
  {
    return getCommand(id);
  }

  /**
   * The group registered under the id, or null.
   */
  public CommandGroup getGroup(String id)
  {
    Command command = findCommand(id);
    return command instanceof CommandGroup ? (CommandGroup)command : null;
  }

  public CommandGroup getCommandGroup(String id)
  {
    return getGroup(id);
  }

  public boolean isGroup(String id)
  {
    return getGroup(id) != null;
  }

  // ---- definitions ----

  static Object faceKey(String commandId, String faceName)
  {
    return new FaceId(commandId, faceName);
  }

  /**
   * The face of the given name defined for the command id by a definition file, or null.
   */
  Face getFaceDefinition(String commandId, String faceName)
  {
    return (Face)faceDefinitions.get(faceKey(commandId, faceName));
  }

  void defineFace(Face face)
  {
    faceDefinitions.put(faceKey(face.getId().getCommandId(), face.getName()), face);
  }

  /**
   * The face named by the id: that of the registered command, else the defined one.
   */
  public Face getFace(FaceId id)
  {
    Command command = findCommand(id.getCommandId());
    if(command != null)
    {
      return command.getFace(id.getName());
    }
    return getFaceDefinition(id.getCommandId(), id.getName());
  }

  String getDefinedProperty(String commandId, String name)
  {
    Map properties = (Map)propertyDefinitions.get(commandId);
    return properties == null ? null : (String)properties.get(name);
  }

  void defineProperty(String commandId, String name, String value)
  {
    Map properties = (Map)propertyDefinitions.get(commandId);
    if(properties == null)
    {
      properties = new HashMap();
      propertyDefinitions.put(commandId, properties);
    }
    properties.put(name, value);
  }

  // ---- loading ----

  public void load(URL url) throws LoadException
  {
    if(url == null)
    {
      throw new LoadException("Command definition URL is null");
    }
    try
    {
      InputStream in = url.openStream();
      try
      {
        load(in);
      }
      finally
      {
        in.close();
      }
    }
    catch(IOException e)
    {
      throw new LoadException("Can't read " + url, e);
    }
  }

  public void load(InputStream in) throws LoadException
  {
    try
    {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      load(factory.newDocumentBuilder().parse(in));
    }
    catch(LoadException e)
    {
      throw e;
    }
    catch(Exception e)
    {
      throw new LoadException("Can't parse command definitions", e);
    }
  }

  public void load(Document document) throws LoadException
  {
    load(document.getDocumentElement());
  }

  public void load(Element root) throws LoadException
  {
    new DefinitionLoader(this).load(root);
  }

  /**
   * Loads definitions given as a JDOM element (a definition document or a layout).
   */
  public void load(org.jdom.Element root) throws LoadException
  {
    // handed over as text: JDOM's own DOM output reaches into JDK internals
    String text = new XMLOutputter().outputString(root);
    try
    {
      load(new ByteArrayInputStream(text.getBytes("UTF-8")));
    }
    catch(UnsupportedEncodingException e)
    {
      throw new LoadException(e);
    }
  }

  /**
   * Loads the definitions of the document for the given locale.
   */
  public void load(Document document, Locale locale) throws LoadException
  {
    if(locale != null)
    {
      this.locale = locale;
    }
    load(document);
  }

  // ---- keyboard ----

  /**
   * Builds the keyboard dispatcher from the key bindings.
   */
  public void loadKeybinding(KeyBindingLoader keyBindings)
  {
    setKeyboardDispatcher(keyBindings.createProcessor(this));
  }

  public KeyboardDispatcher getKeyboardDispatcher()
  {
    return keyboardDispatcher;
  }

  public void setKeyboardDispatcher(KeyboardDispatcher dispatcher)
  {
    if(keyboardDispatcher != null && keyboardComponent != null)
    {
      keyboardDispatcher.detach();
    }
    this.keyboardDispatcher = dispatcher;
    if(dispatcher != null && keyboardComponent != null)
    {
      dispatcher.attach(keyboardComponent);
    }
  }

  /**
   * Lets the keyboard dispatcher take the keys of the component.
   */
  public void attach(Component component)
  {
    detach();
    keyboardComponent = component;
    if(keyboardDispatcher != null && component != null)
    {
      keyboardDispatcher.attach(component);
    }
  }

  public void detach()
  {
    if(keyboardDispatcher != null && keyboardComponent != null)
    {
      keyboardDispatcher.detach();
    }
    keyboardComponent = null;
  }

  /**
   * Text of a definition: "i18n:key" values and i18n keys are looked up in the resource bundle.
   */
  String lookup(String key)
  {
    if(resourceBundle != null)
    {
      try
      {
        return resourceBundle.getString(key);
      }
      catch(java.util.MissingResourceException e)
      {
        LOG.warn("No resource for key " + key);
      }
    }
    return key;
  }
}
