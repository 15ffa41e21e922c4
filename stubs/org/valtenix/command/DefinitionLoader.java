// Small stand-in for the outside Swing command framework (commands, groups, faces, menu and toolbar
// factories, loaded from XML definitions), which no registry serves; only the members the project calls.
package org.valtenix.command;

import java.awt.Event;
import java.awt.Toolkit;
import java.io.File;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import org.valtenix.command.log.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads a command definition document into a manager. The root element (any name) holds
 * command, action-command, group and toggle-group elements, each with an id; see Names for the
 * element and attribute names. Faces and properties of commands are kept as definitions that
 * commands created in code take up by id; groups are created here and get their members.
 */
class DefinitionLoader
{
  private static final Logger LOG = CommandManager.getLogger(DefinitionLoader.class);

  private final CommandManager manager;

  DefinitionLoader(CommandManager manager)
  {
    this.manager = manager;
  }

  void load(Element root) throws LoadException
  {
    Map groups = new LinkedHashMap();

    // First the definitions and the groups, so members may name groups defined later.
    for(Iterator i = children(root, null).iterator(); i.hasNext();)
    {
      Element element = (Element)i.next();
      String name = localName(element);
      String id = attribute(element, Names.ID_ATTRIBUTE);
      if(id == null)
      {
        continue;
      }
      if("command".equals(name) || Names.ACTION_COMMAND_ELEMENT.equals(name)
         || Names.GROUP.equals(name) || Names.TOGGLE_GROUP.equals(name))
      {
        readFaces(id, element);
        readProperties(id, element);
      }
      if(Names.GROUP.equals(name) || Names.TOGGLE_GROUP.equals(name))
      {
        CommandGroup group = createGroup(id, element);
        groups.put(group, element);
      }
    }

    for(Iterator i = groups.keySet().iterator(); i.hasNext();)
    {
      CommandGroup group = (CommandGroup)i.next();
      group.export();
    }

    for(Iterator i = groups.entrySet().iterator(); i.hasNext();)
    {
      Map.Entry entry = (Map.Entry)i.next();
      readMembers((CommandGroup)entry.getKey(), (Element)entry.getValue());
    }
  }

  // ---- groups ----

  private CommandGroup createGroup(String id, Element element) throws LoadException
  {
    String className = null;
    Element classElement = child(element, Names.CLASS_ELEMENT);
    if(classElement != null)
    {
      className = text(classElement);
    }

    CommandGroup group;
    if(className != null && className.length() > 0)
    {
      group = instantiate(className, id);
    }
    else if(Names.TOGGLE_GROUP.equals(localName(element)))
    {
      group = new ToggleCommandGroup(manager, id);
    }
    else
    {
      group = new CommandGroup(manager, id);
    }

    if(group instanceof ToggleCommandGroup)
    {
      ToggleCommandGroup toggles = (ToggleCommandGroup)group;
      toggles.setExclusive(!"false".equals(attribute(element, Names.EXCLUSIVE_ATTRIBUTE)));
      toggles.setEmptySelectionAllowed("true".equals(attribute(element, Names.ALOW_EMPTY_SELECTION_ATTRIBUTE)));
    }
    return group;
  }

  private CommandGroup instantiate(String className, String id) throws LoadException
  {
    try
    {
      Class type = Class.forName(className, true, CommandGroup.class.getClassLoader());
      try
      {
        Constructor constructor = type.getConstructor(new Class[] {CommandManager.class, String.class});
        return (CommandGroup)constructor.newInstance(new Object[] {manager, id});
      }
      catch(NoSuchMethodException e)
      {
        Constructor constructor = type.getConstructor(new Class[] {String.class});
        LOG.warn("Group class " + className + " has no (CommandManager, String) constructor");
        return (CommandGroup)constructor.newInstance(new Object[] {id});
      }
    }
    catch(Exception e)
    {
      throw new LoadException("Can't create group " + id + " of class " + className, e);
    }
  }

  private void readMembers(CommandGroup group, Element element)
  {
    Element members = child(element, Names.GROUP_MEMBERS);
    if(members == null)
    {
      return;
    }
    GroupMemberFactory factory = group.getMemberFactory();
    for(Iterator i = children(members, null).iterator(); i.hasNext();)
    {
      Element memberElement = (Element)i.next();
      String name = localName(memberElement);
      if(Names.SEPARATOR_ELEMENT.equals(name))
      {
        group.addDefinedMember(factory.createSeparatorMember());
      }
      else if(Names.GLUE_ELEMENT.equals(name))
      {
        group.addDefinedMember(factory.createGlueMember());
      }
      else if(Names.EXPANSION_ELEMENT.equals(name))
      {
        group.getMemberList().insertOrGetExpansionPoint();
      }
      else if(Names.GROUP_MEMBER.equals(name))
      {
        String commandId = attribute(memberElement, Names.COMMAND_ID_ATTRIBUTE);
        if(commandId == null)
        {
          LOG.warn("Member without " + Names.COMMAND_ID_ATTRIBUTE + " in group " + group.getId());
          continue;
        }
        boolean separator = "true".equals(attribute(memberElement, Names.SEPARATOR_ATTRIBUTE));
        boolean inline = "true".equals(attribute(memberElement, Names.INLINE_ATTRIBUTE));
        CommandGroup other = manager.getGroup(commandId);
        if(inline && other != null && other != group)
        {
          if(separator)
          {
            group.addDefinedMember(factory.createSeparatorMember());
          }
          group.addDefinedMember(factory.createInlineMember(group, other));
          if(separator)
          {
            group.addDefinedMember(factory.createSeparatorMember());
          }
        }
        else
        {
          group.addDefinedMember(factory.createLazyMember(group, commandId, separator));
        }
      }
    }
  }

  // ---- properties ----

  private void readProperties(String id, Element element)
  {
    for(Iterator i = children(element, Names.PROPERTY_ELEMENT).iterator(); i.hasNext();)
    {
      Element property = (Element)i.next();
      String name = attribute(property, Names.NAME_ATTRIBUTE);
      if(name == null)
      {
        continue;
      }
      String value = attribute(property, "value");
      if(value == null)
      {
        value = text(property);
      }
      manager.defineProperty(id, name, value);
    }
  }

  // ---- faces ----

  private void readFaces(String id, Element element)
  {
    for(Iterator i = children(element, Names.FACE_ELEMENT).iterator(); i.hasNext();)
    {
      Element faceElement = (Element)i.next();
      String locale = attribute(faceElement, Names.LOCALE_ATTRIBUTE);
      if(locale != null && !manager.getLocale().toString().startsWith(locale))
      {
        continue;
      }
      String name = attribute(faceElement, Names.NAME_ATTRIBUTE);
      if(name == null)
      {
        name = Face.DEFAULT;
      }
      Face face = new Face(manager, id, name);
      String extendsName = attribute(faceElement, Names.EXTENDS_ATTRIBUTE);
      if(extendsName != null)
      {
        face.setExtendsId(new FaceId(id, extendsName));
      }
      readFace(face, faceElement);
      manager.defineFace(face);
    }
  }

  private void readFace(Face face, Element faceElement)
  {
    Element textElement = child(faceElement, Names.TEXT_ELEMENT);
    if(textElement != null)
    {
      face.setText(localized(textElement));
      String mnemonic = attribute(textElement, Names.MNEMONIC_ATTRIBUTE);
      if(mnemonic != null && mnemonic.length() > 0)
      {
        // for letters and digits the key code is the upper case character
        face.setMnemonic(Integer.valueOf(Character.toUpperCase(mnemonic.charAt(0))));
      }
      String mnemonicIndex = attribute(textElement, Names.MNEMONIC_INDEX_ATTRIBUTE);
      if(mnemonicIndex != null)
      {
        face.setMnemonicIndex(Integer.valueOf(mnemonicIndex.trim()));
      }
      Integer horizontal = position(attribute(textElement, Names.HORIZONTAL_TEXT_POSITION_ATTRIBUTE));
      if(horizontal != null) face.setHorizontalTextPosition(horizontal);
      Integer vertical = position(attribute(textElement, Names.VERTICAL_TEXT_POSITION_ATTRIBUTE));
      if(vertical != null) face.setVerticalTextPosition(vertical);
    }

    Element description = child(faceElement, Names.DESCRIPTION_ELEMENT);
    if(description != null)
    {
      face.setDescription(localized(description));
    }
    Element longDescription = child(faceElement, Names.LONG_DESCRIPTION_ELEMENT);
    if(longDescription != null)
    {
      face.setLongDescription(localized(longDescription));
    }

    Element icon;
    if((icon = child(faceElement, Names.SMALL_ICON_ELEMENT)) != null) face.setIcon(icon(icon));
    if((icon = child(faceElement, Names.SELECTED_ICON_ELEMENT)) != null) face.setSelectedIcon(icon(icon));
    if((icon = child(faceElement, Names.ROLLOVER_ICON_ELEMENT)) != null) face.setRolloverIcon(icon(icon));
    if((icon = child(faceElement, Names.ROLLOVER_SELECTED_ICON_ELEMENT)) != null) face.setRolloverSelectedIcon(icon(icon));
    if((icon = child(faceElement, Names.PRESSED_ICON_ELEMENT)) != null) face.setPressedIcon(icon(icon));
    if((icon = child(faceElement, Names.DISABLED_ICON_ELEMENT)) != null) face.setDisabledIcon(icon(icon));

    Element gap = child(faceElement, Names.ICON_TEXT_GAP_ELEMENT);
    if(gap != null)
    {
      face.setIconTextGap(Integer.valueOf(text(gap)));
    }

    Element accelerator = child(faceElement, Names.ACCELERATOR_ELEMENT);
    if(accelerator != null)
    {
      face.setAccelerator(accelerator(accelerator));
    }

    face.setMenuTooltips("true".equals(attribute(faceElement, Names.MENU_TOOLTIPS_ATTRIBUTE)));

    for(Iterator i = children(faceElement, Names.CLIENT_PROPERTY_ELEMENT).iterator(); i.hasNext();)
    {
      Element property = (Element)i.next();
      String name = attribute(property, Names.NAME_ATTRIBUTE);
      if(name != null)
      {
        String value = attribute(property, "value");
        face.putClientProperty(name, value != null ? value : text(property));
      }
    }
  }

  private static Integer position(String value)
  {
    if(value == null) return null;
    if(Names.TEXT_POSITION_LEADING.equals(value)) return Integer.valueOf(SwingConstants.LEADING);
    if(Names.TEXT_POSITION_TRAILING.equals(value)) return Integer.valueOf(SwingConstants.TRAILING);
    if(Names.TEXT_POSITION_LEFT.equals(value)) return Integer.valueOf(SwingConstants.LEFT);
    if(Names.TEXT_POSITION_RIGHT.equals(value)) return Integer.valueOf(SwingConstants.RIGHT);
    if(Names.TEXT_POSITION_CENTRE.equals(value)) return Integer.valueOf(SwingConstants.CENTER);
    if(Names.TEXT_POSITION_TOP.equals(value)) return Integer.valueOf(SwingConstants.TOP);
    if(Names.TEXT_POSITION_BOTTOM.equals(value)) return Integer.valueOf(SwingConstants.BOTTOM);
    return null;
  }

  /**
   * The text of the element, looked up in the resource bundle when the element has an i18n
   * attribute (the key) or its text starts with "i18n:".
   */
  private String localized(Element element)
  {
    String key = attribute(element, Names.I18N_ATTRIBUTE);
    if(key != null && key.length() > 0 && !"true".equals(key) && !"false".equals(key))
    {
      return manager.lookup(key);
    }
    String value = text(element);
    if(value.startsWith(Names.I18N_ATTRIBUTE_PREFIX))
    {
      return manager.lookup(value.substring(Names.I18N_ATTRIBUTE_PREFIX.length()));
    }
    if("true".equals(key))
    {
      return manager.lookup(value);
    }
    return value;
  }

  private Icon icon(Element element)
  {
    String type = attribute(element, Names.TYPE_ATTRIBUTE);
    String path = attribute(element, "path");
    if(path == null)
    {
      path = text(element);
    }
    if(path.length() == 0)
    {
      return null;
    }
    URL url = null;
    try
    {
      if(Names.TYPE_FILE.equals(type))
      {
        url = new File(path).toURI().toURL();
      }
      else if(Names.TYPE_URL.equals(type))
      {
        url = new URL(path);
      }
      else
      {
        url = manager.getClassLoader().getResource(path.startsWith("/") ? path.substring(1) : path);
      }
    }
    catch(MalformedURLException e)
    {
      LOG.warn("Bad icon location " + path, e);
    }
    if(url == null)
    {
      LOG.warn("Icon not found: " + path);
      return null;
    }
    return new ImageIcon(url);
  }

  /**
   * An accelerator: keyStroke="control Z", or key="Z" with modifier children, where "default"
   * (or useDefaultModifier="true") is the platform's menu shortcut key.
   */
  private KeyStroke accelerator(Element element)
  {
    String stroke = attribute(element, Names.KEYSTROKE_ATTRIBUTE);
    if(stroke != null)
    {
      KeyStroke keyStroke = KeyStroke.getKeyStroke(stroke);
      if(keyStroke == null)
      {
        LOG.warn("Bad key stroke: " + stroke);
      }
      return keyStroke;
    }
    String key = attribute(element, Names.KEY_ATTRIBUTE);
    if(key == null)
    {
      return null;
    }
    int modifiers = 0;
    if("true".equals(attribute(element, Names.USE_DEFAULT_MODIFIER_ATTRIBUTE)))
    {
      modifiers |= defaultModifier();
    }
    for(Iterator i = children(element, Names.MODIFIER_ELEMENT).iterator(); i.hasNext();)
    {
      String value = attribute((Element)i.next(), Names.MODIFIER_VALUE_ATTRIBUTE);
      if(Names.MODIFIER_SHIFT_VALUE.equals(value)) modifiers |= Event.SHIFT_MASK;
      else if(Names.MODIFIER_CONTROL_VALUE.equals(value)) modifiers |= Event.CTRL_MASK;
      else if(Names.MODIFIER_META_VALUE.equals(value)) modifiers |= Event.META_MASK;
      else if(Names.MODIFIER_ALT_VALUE.equals(value)) modifiers |= Event.ALT_MASK;
      else if(Names.MODIFIER_DEFAULT_VALUE.equals(value)) modifiers |= defaultModifier();
    }
    KeyStroke base = KeyStroke.getKeyStroke(key.length() == 1 ? key.toUpperCase() : key);
    if(base == null)
    {
      LOG.warn("Bad accelerator key: " + key);
      return null;
    }
    return KeyStroke.getKeyStroke(base.getKeyCode(), modifiers);
  }

  private static int defaultModifier()
  {
    try
    {
      return Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
    }
    catch(Throwable e)
    {
      return Event.CTRL_MASK;
    }
  }

  // ---- DOM helpers ----

  private static String localName(Element element)
  {
    return element.getLocalName() != null ? element.getLocalName() : element.getTagName();
  }

  private static String attribute(Element element, String name)
  {
    return element.hasAttribute(name) ? element.getAttribute(name) : null;
  }

  private static String text(Element element)
  {
    return element.getTextContent() == null ? "" : element.getTextContent().trim();
  }

  private static List children(Element parent, String name)
  {
    List result = new ArrayList();
    NodeList nodes = parent.getChildNodes();
    for(int n = 0; n < nodes.getLength(); n++)
    {
      Node node = nodes.item(n);
      if(node.getNodeType() == Node.ELEMENT_NODE && (name == null || name.equals(localName((Element)node))))
      {
        result.add(node);
      }
    }
    return result;
  }

  private static Element child(Element parent, String name)
  {
    List list = children(parent, name);
    return list.isEmpty() ? null : (Element)list.get(0);
  }
}
