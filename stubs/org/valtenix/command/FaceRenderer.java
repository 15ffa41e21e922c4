// Small stand-in for the outside Swing command framework (commands, groups, faces, menu and toolbar
// factories, loaded from XML definitions), which no registry serves; only the members the project calls.
package org.valtenix.command;

import java.util.Iterator;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import richtext.NamesResolver;
import richtext.ObjectFormatter;
import rus.sketchpad.gui.text.TexRendering;
import rus.sketchpad.view.ObjectFormatters;

/**
 * Puts the face of a button's render context on the button: renderButton renders buttons,
 * renderMenuItem menu items, applyFace sets the values both share.
 */
public class FaceRenderer
{
  private static final String TEX_RENDERING = "FaceRenderer.tex-rendering";

  public FaceRenderer()
  {
  }

  /**
   * Renders a button or a menu item.
   */
  public void render(AbstractButton button, RenderContext context)
  {
    if(context.getFace() == null)
    {
      return;
    }
    if(button instanceof JMenuItem)
    {
      renderMenuItem((JMenuItem)button, context);
    }
    else
    {
      renderButton(button, context);
    }
  }

  public void renderButton(AbstractButton button, RenderContext context)
  {
    Face face = context.getFace();
    applyFace(button, face);
    // On buttons an icon stands in for the text unless the face says otherwise.
    if(face.getIcon() != null && !"false".equals(face.getClientProperty("icon-overwrites-text")))
    {
      button.setText(null);
    }
    button.setToolTipText(face.getDescription());
  }

  public void renderMenuItem(JMenuItem item, RenderContext context)
  {
    Face face = context.getFace();
    applyFace(item, face);
    if(!(item instanceof JMenu))
    {
      item.setAccelerator(face.getAccelerator());
    }
    item.setToolTipText(face.isMenuTooltips() ? face.getDescription() : null);
  }

  /**
   * Sets text, mnemonic, icons, text gap and positions and the client properties of the face.
   */
  protected void applyFace(AbstractButton button, Face face)
  {
    button.setText(face.getText());
    Integer mnemonic = face.getMnemonic();
    button.setMnemonic(mnemonic == null ? 0 : mnemonic.intValue());
    Integer index = face.getMnemonicIndex();
    if(index != null && face.getText() != null && index.intValue() < face.getText().length())
    {
      button.setDisplayedMnemonicIndex(index.intValue());
    }
    Icon icon = face.getIcon();
    button.setIcon(icon);
    button.setSelectedIcon(face.getSelectedIcon());
    button.setRolloverIcon(face.getRolloverIcon());
    button.setRolloverSelectedIcon(face.getRolloverSelectedIcon());
    button.setPressedIcon(face.getPressedIcon());
    button.setDisabledIcon(face.getDisabledIcon());
    if(face.getIconTextGap() != null)
    {
      button.setIconTextGap(face.getIconTextGap().intValue());
    }
    if(face.getHorizontalTextPosition() != null)
    {
      button.setHorizontalTextPosition(face.getHorizontalTextPosition().intValue());
    }
    if(face.getVerticalTextPosition() != null)
    {
      button.setVerticalTextPosition(face.getVerticalTextPosition().intValue());
    }
    for(Iterator i = face.getClientPropertyNames().iterator(); i.hasNext();)
    {
      String name = (String)i.next();
      button.putClientProperty(name, face.getClientProperty(name));
    }
    // A text that names objects (undo steps) carries <formula> markup: it is drawn by the
    // program's text rendering, with the face's names resolver and object formatter.
    if(face.getClientProperty("namesResolver") != null)
    {
      ObjectFormatters.setNamesResolver(button, (NamesResolver)face.getClientProperty("namesResolver"));
    }
    if(face.getClientProperty("objectFormatter") != null)
    {
      ObjectFormatters.setObjectFormatter(button, (ObjectFormatter)face.getClientProperty("objectFormatter"));
    }
    if(face.getText() != null && face.getText().indexOf("<formula") >= 0 && button.getClientProperty(TEX_RENDERING) == null)
    {
      button.putClientProperty(TEX_RENDERING, Boolean.TRUE);
      TexRendering.enable(button);
    }
  }
}
