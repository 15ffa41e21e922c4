// Small stand-in for the outside Swing command framework (commands, groups, faces, menu and toolbar
// factories, loaded from XML definitions), which no registry serves; only the members the project calls.
package org.valtenix.command;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JSeparator;
import javax.swing.JToolBar;

/**
 * Builds group members into a menu, popup menu, menu bar, toolbar or panel. Items already
 * attached to a member's command are reused; separators at either end or next to each other
 * are dropped.
 */
public class DefaultGroupContainerManager implements GroupContainerManager
{
  private JComponent container;

  private Object factory;

  private String faceId;

  public void initialise(JComponent container, MenuFactory factory, String faceId)
  {
    this.container = container;
    this.factory = factory;
    this.faceId = faceId;
  }

  public void configure(JComponent container, ButtonFactory factory, String faceId)
  {
    this.container = container;
    this.factory = factory;
    this.faceId = faceId;
  }

  /**
   * The component the items go into: the popup of a menu, else the container itself.
   */
  protected JComponent getItemContainer()
  {
    if(container instanceof JMenu)
    {
      return ((JMenu)container).getPopupMenu();
    }
    return container;
  }

  protected JComponent getContainer()
  {
    return container;
  }

  protected Object getFactory()
  {
    return factory;
  }

  protected String getFaceId()
  {
    return faceId;
  }

  protected void clearContainer()
  {
    getItemContainer().removeAll();
  }

  public void rebuildPopupUsing(Collection members)
  {
    JComponent items = getItemContainer();
    List existing = new ArrayList();
    Component[] components = items.getComponents();
    for(int n = 0; n < components.length; n++)
    {
      if(components[n] instanceof AbstractButton)
      {
        existing.add(components[n]);
      }
    }

    clearContainer();

    int position = 0;
    for(Iterator i = members.iterator(); i.hasNext();)
    {
      GroupMember member = (GroupMember)i.next();
      member.addComponentTo(items, factory, faceId, existing, position);
      position += member instanceof ExpansionGroupMember ? ((ExpansionGroupMember)member).size() : 1;
    }

    removeExtraSeparators(items);

    items.revalidate();
    items.repaint();
  }

  private static boolean isSeparator(Component c)
  {
    return c instanceof JSeparator || c instanceof JToolBar.Separator;
  }

  private static void removeExtraSeparators(JComponent items)
  {
    Component[] components = items.getComponents();
    boolean lastWasSeparator = true;
    for(int n = 0; n < components.length; n++)
    {
      if(isSeparator(components[n]))
      {
        if(lastWasSeparator)
        {
          items.remove(components[n]);
        }
        lastWasSeparator = true;
      }
      else
      {
        lastWasSeparator = false;
      }
    }
    components = items.getComponents();
    for(int n = components.length - 1; n >= 0 && isSeparator(components[n]); n--)
    {
      items.remove(components[n]);
    }
  }
}
