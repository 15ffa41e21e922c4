package org.valtenix.command;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import javax.swing.JComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.gui.components.helpers.PopupList;

/**
 * Builds and manages the items of a PopupList container, like the list of
 * undo/redo commands. When the container is rebuilt, the old items are
 * removed and each member adds its item to the list.
 */
public class UndoRedoContainerManager extends DefaultGroupContainerManager
{
  private static final Log LOG = LogFactory.getLog(UndoRedoContainerManager.class);

  public UndoRedoContainerManager()
  {
  }

  /**
   * Clears the list model rather than removing child components, since items live in the model.
   */
  @Override
  protected void clearContainer()
  {
    ((PopupList)getItemContainer()).getListModel().removeAll();
  }

  /**
   * Builds the GUI described by <i>members</i> into the container.
   */
  @Override
  public void rebuildPopupUsing(Collection members)
  {
    clearContainer();
    int position = 0;
    for(Iterator i = members.iterator(); i.hasNext();)
    {
      GroupMember currentMember = (GroupMember)i.next();
      // An empty list is passed because list items are never reused; each rebuild adds them again,
      // numbered from 0.
      currentMember.addComponentTo(getItemContainer(), getFactory(), getFaceId(), Collections.EMPTY_LIST, position++);
    }

    // Forces layout and repaint after the model changed.
    getItemContainer().invalidate();
    getItemContainer().repaint();
  }

  public void configure(JComponent container, MenuFactory factory, String faceId)
  {
    // The assert only runs with assertions enabled; otherwise a wrong container fails later with
    // ClassCastException.
    assert container instanceof PopupList : "Can operate only with PopupList";
    super.initialise(container, factory, faceId);
  }

  @Override
  public void configure(JComponent container, ButtonFactory factory, String faceId)
  {
    assert container instanceof PopupList : "Can operate only with PopupList";
    super.configure(container, factory, faceId);
  }
}
