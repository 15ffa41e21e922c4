// Small stand-in for the outside Swing command framework (commands, groups, faces, menu and toolbar
// factories, loaded from XML definitions), which no registry serves; only the members the project calls.
package org.valtenix.command;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.KeyStroke;

/**
 * The look of a command in one context (default, menu, toolbar, popup ...): text, mnemonic,
 * description, icons, accelerator and client properties. A value a face does not set is taken
 * from the face it extends, and a face that names no parent extends the command's default face.
 */
public class Face
{
  public static final String DEFAULT = "default";

  private final String commandId;

  private final String name;

  /**
   * Command this face belongs to; null for a face template loaded from a definition file.
   */
  private Command owner;

  private CommandManager manager;

  private FaceId extendsId;

  private String text;
  private Integer mnemonic;
  private Integer mnemonicIndex;
  private String description;
  private String longDescription;
  private Icon icon;
  private Icon selectedIcon;
  private Icon rolloverIcon;
  private Icon rolloverSelectedIcon;
  private Icon pressedIcon;
  private Icon disabledIcon;
  private Integer iconTextGap;
  private Integer horizontalTextPosition;
  private Integer verticalTextPosition;
  private KeyStroke accelerator;
  private boolean menuTooltips;

  private final Map clientProperties = new LinkedHashMap();

  public Face(CommandManager manager, String commandId, String name)
  {
    this.manager = manager;
    this.commandId = commandId;
    this.name = name == null ? DEFAULT : name;
  }

  Face(Command owner, String name)
  {
    this(owner.getCommandManager(), owner.getId(), name);
    this.owner = owner;
  }

  /**
   * Copies a template face (from a definition file) for the given command.
   */
  Face copyFor(Command command)
  {
    Face copy = new Face(command, name);
    copy.extendsId = extendsId;
    copy.text = text;
    copy.mnemonic = mnemonic;
    copy.mnemonicIndex = mnemonicIndex;
    copy.description = description;
    copy.longDescription = longDescription;
    copy.icon = icon;
    copy.selectedIcon = selectedIcon;
    copy.rolloverIcon = rolloverIcon;
    copy.rolloverSelectedIcon = rolloverSelectedIcon;
    copy.pressedIcon = pressedIcon;
    copy.disabledIcon = disabledIcon;
    copy.iconTextGap = iconTextGap;
    copy.horizontalTextPosition = horizontalTextPosition;
    copy.verticalTextPosition = verticalTextPosition;
    copy.accelerator = accelerator;
    copy.menuTooltips = menuTooltips;
    copy.clientProperties.putAll(clientProperties);
    return copy;
  }

  public String getName()
  {
    return name;
  }

  public FaceId getId()
  {
    return new FaceId(commandId, name);
  }

  public Command getCommand()
  {
    return owner;
  }

  public FaceId getExtendsId()
  {
    return extendsId;
  }

  public void setExtendsId(FaceId extendsId)
  {
    this.extendsId = extendsId;
    changed();
  }

  /**
   * The face values are inherited from: the named face, or else the owner's default face.
   */
  protected Face getParent()
  {
    Face parent = null;
    if(extendsId != null)
    {
      if(owner != null && eq(extendsId.getCommandId(), commandId))
      {
        parent = owner.getFace(extendsId.getName());
      }
      else if(manager != null)
      {
        parent = manager.getFace(extendsId);
      }
    }
    else if(owner != null && !DEFAULT.equals(name))
    {
      parent = owner.getFace(DEFAULT);
    }
    return parent == this ? null : parent;
  }

  private static boolean eq(Object a, Object b)
  {
    return a == null ? b == null : a.equals(b);
  }

  protected void changed()
  {
    if(owner != null)
    {
      owner.faceChanged(this);
    }
  }

  public String getText()
  {
    if(text != null) return text;
    Face p = getParent();
    return p == null ? null : p.getText();
  }

  /**
   * A doubled first underscore stands for one underscore (callers double it so that it is not
   * taken for a mnemonic mark): "x__1" is shown as "x_1".
   */
  public void setText(String text)
  {
    int mark = text == null ? -1 : text.indexOf('_');
    if(mark >= 0 && text.startsWith("__", mark))
    {
      text = text.substring(0, mark) + text.substring(mark + 1);
    }
    this.text = text;
    changed();
  }

  public Integer getMnemonic()
  {
    if(mnemonic != null || text != null) return mnemonic;
    Face p = getParent();
    return p == null ? null : p.getMnemonic();
  }

  public void setMnemonic(Integer mnemonic)
  {
    this.mnemonic = mnemonic;
    changed();
  }

  public Integer getMnemonicIndex()
  {
    if(mnemonicIndex != null || text != null) return mnemonicIndex;
    Face p = getParent();
    return p == null ? null : p.getMnemonicIndex();
  }

  public void setMnemonicIndex(Integer mnemonicIndex)
  {
    this.mnemonicIndex = mnemonicIndex;
    changed();
  }

  public String getDescription()
  {
    if(description != null) return description;
    Face p = getParent();
    return p == null ? null : p.getDescription();
  }

  public void setDescription(String description)
  {
    this.description = description;
    changed();
  }

  public String getLongDescription()
  {
    if(longDescription != null) return longDescription;
    Face p = getParent();
    return p == null ? null : p.getLongDescription();
  }

  public void setLongDescription(String longDescription)
  {
    this.longDescription = longDescription;
    changed();
  }

  public Icon getIcon()
  {
    if(icon != null) return icon;
    Face p = getParent();
    return p == null ? null : p.getIcon();
  }

  public void setIcon(Icon icon)
  {
    this.icon = icon;
    changed();
  }

  public Icon getSelectedIcon()
  {
    if(selectedIcon != null) return selectedIcon;
    Face p = getParent();
    return p == null ? null : p.getSelectedIcon();
  }

  public void setSelectedIcon(Icon icon)
  {
    this.selectedIcon = icon;
    changed();
  }

  public Icon getRolloverIcon()
  {
    if(rolloverIcon != null) return rolloverIcon;
    Face p = getParent();
    return p == null ? null : p.getRolloverIcon();
  }

  public void setRolloverIcon(Icon icon)
  {
    this.rolloverIcon = icon;
    changed();
  }

  public Icon getRolloverSelectedIcon()
  {
    if(rolloverSelectedIcon != null) return rolloverSelectedIcon;
    Face p = getParent();
    return p == null ? null : p.getRolloverSelectedIcon();
  }

  public void setRolloverSelectedIcon(Icon icon)
  {
    this.rolloverSelectedIcon = icon;
    changed();
  }

  public Icon getPressedIcon()
  {
    if(pressedIcon != null) return pressedIcon;
    Face p = getParent();
    return p == null ? null : p.getPressedIcon();
  }

  public void setPressedIcon(Icon icon)
  {
    this.pressedIcon = icon;
    changed();
  }

  public Icon getDisabledIcon()
  {
    if(disabledIcon != null) return disabledIcon;
    Face p = getParent();
    return p == null ? null : p.getDisabledIcon();
  }

  public void setDisabledIcon(Icon icon)
  {
    this.disabledIcon = icon;
    changed();
  }

  public Integer getIconTextGap()
  {
    if(iconTextGap != null) return iconTextGap;
    Face p = getParent();
    return p == null ? null : p.getIconTextGap();
  }

  public void setIconTextGap(Integer gap)
  {
    this.iconTextGap = gap;
    changed();
  }

  public Integer getHorizontalTextPosition()
  {
    if(horizontalTextPosition != null) return horizontalTextPosition;
    Face p = getParent();
    return p == null ? null : p.getHorizontalTextPosition();
  }

  public void setHorizontalTextPosition(Integer position)
  {
    this.horizontalTextPosition = position;
    changed();
  }

  public Integer getVerticalTextPosition()
  {
    if(verticalTextPosition != null) return verticalTextPosition;
    Face p = getParent();
    return p == null ? null : p.getVerticalTextPosition();
  }

  public void setVerticalTextPosition(Integer position)
  {
    this.verticalTextPosition = position;
    changed();
  }

  public KeyStroke getAccelerator()
  {
    if(accelerator != null) return accelerator;
    Face p = getParent();
    return p == null ? null : p.getAccelerator();
  }

  public void setAccelerator(KeyStroke accelerator)
  {
    this.accelerator = accelerator;
    changed();
  }

  public boolean isMenuTooltips()
  {
    return menuTooltips;
  }

  public void setMenuTooltips(boolean menuTooltips)
  {
    this.menuTooltips = menuTooltips;
  }

  /**
   * Client property of this face or, when it has none, of the face it extends.
   */
  public Object getClientProperty(String key)
  {
    if(clientProperties.containsKey(key)) return clientProperties.get(key);
    Face p = getParent();
    return p == null ? null : p.getClientProperty(key);
  }

  public void putClientProperty(String key, Object value)
  {
    clientProperties.put(key, value);
    changed();
  }

  /**
   * Names of the client properties of this face and the faces it extends.
   */
  public List<String> getClientPropertyNames()
  {
    List<String> names = new ArrayList<String>();
    Face p = getParent();
    if(p != null)
    {
      names.addAll(p.getClientPropertyNames());
    }
    for(Iterator i = clientProperties.keySet().iterator(); i.hasNext();)
    {
      String key = (String)i.next();
      if(!names.contains(key)) names.add(key);
    }
    return names;
  }

  public String toString()
  {
    return "Face[" + getId() + ", text=" + getText() + "]";
  }
}
