// Small stand-in for the outside Swing command framework (commands, groups, faces, menu and toolbar
// factories, loaded from XML definitions), which no registry serves; only the members the project calls.
package org.valtenix.command;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps the selection of the toggles of one toggle group: in an exclusive group selecting one
 * toggle deselects the others, and the last selected toggle can't be deselected unless empty
 * selection is allowed.
 */
class ToggleGroupController
{
  private final List toggles = new ArrayList();

  private boolean exclusive;

  private boolean emptySelectionAllowed;

  ToggleGroupController(boolean exclusive, boolean emptySelectionAllowed)
  {
    this.exclusive = exclusive;
    this.emptySelectionAllowed = emptySelectionAllowed;
  }

  public void setExclusive(boolean exclusive)
  {
    this.exclusive = exclusive;
  }

  public boolean isExclusive()
  {
    return exclusive;
  }

  public void setEmptySelectionAllowed(boolean allowed)
  {
    this.emptySelectionAllowed = allowed;
  }

  public void add(ToggleCommand toggle)
  {
    if(!toggles.contains(toggle))
    {
      toggles.add(toggle);
    }
    if(exclusive && toggle.isSelected())
    {
      deselectOthers(toggle);
    }
  }

  public void remove(ToggleCommand toggle)
  {
    toggles.remove(toggle);
  }

  public void handleSelectionRequest(ToggleCommand toggle, boolean selected)
  {
    try
    {
      if(!exclusive)
      {
        toggle.attemptSelection(selected);
      }
      else if(selected)
      {
        toggle.attemptSelection(true);
        deselectOthers(toggle);
      }
      else if(emptySelectionAllowed)
      {
        toggle.attemptSelection(false);
      }
      else
      {
        // the selected toggle of an exclusive group stays selected; resync its buttons.
        toggle.applySelection(toggle.isSelected());
      }
    }
    catch(ToggleVetoException e)
    {
      toggle.applySelection(toggle.isSelected());
    }
  }

  private void deselectOthers(ToggleCommand selected)
  {
    for(Iterator i = new ArrayList(toggles).iterator(); i.hasNext();)
    {
      ToggleCommand other = (ToggleCommand)i.next();
      if(other != selected && other.isSelected())
      {
        try
        {
          other.attemptSelection(false);
        }
        catch(ToggleVetoException e)
        {
          other.applySelection(true);
        }
      }
    }
  }
}
