package org.valtenix.command;

import java.util.Iterator;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JMenuItem;
import javax.swing.RootPaneContainer;

/**
 * It has 2 functions. It's things youd like to be in ActionCommand but you
 * don't want to clutter that class with rubbish from what is probably a very
 * rare beast, like toggle buttons, and it interacts with the ToggleCommandGroup.
 *
 */
public abstract class ToggleCommand extends ActionCommand
{
  /**
   * the current selected state.
   */
  private boolean selected = false;

  /**
   * Set while this command is a member of a toggle group.
   */
  private ToggleGroupController controller;

  public ToggleCommand()
  {
  }

  public ToggleCommand(String id)
  {
    super(id);
  }

  public ToggleCommand(CommandManager manager)
  {
    super(manager);
  }

  public ToggleCommand(CommandManager manager, String id)
  {
    super(manager, id);
  }

  /**
   * Configures the states of the <i>button</i>, including its selected state.
   */
  protected void configureButtonStates(AbstractButton button)
  {
    super.configureButtonStates(button);

    button.setSelected(selected);
  }

  /**
   * Programatically attempts to select or deselect this command.
   *
   * @see #isSelected
   */
  public final void setSelected(boolean selected)
  {
    internalLog.enter("setSelected");
    internalLog.param("selected", String.valueOf(selected));

    // Inside a toggle group the controller decides, so exclusivity rules apply.
    if(controller != null)
    {
      controller.handleSelectionRequest(this, selected);
    }
    else
    {
      // not in a toggle group: apply the selection directly.
      try
      {
        attemptSelection(selected);
      }
      catch(ToggleVetoException e)
      {
        internalLog.info("Selection request Vetoed", e);
      }
    }

    internalLog.exit("setSelected()");
  }

  protected final void attemptSelection(boolean selected) throws ToggleVetoException
  {
    internalLog.enter("attemptSelection");
    internalLog.param("selected", String.valueOf(selected));

    // A request for the current state does nothing and fires no event.
    if(this.selected != selected)
    {
      boolean originalState = this.selected;

      try
      {
        // never taken; lets the veto handler below compile
        if(false)
        {
          throw (ToggleVetoException)null;
        }

        // handleSelection may veto by throwing; buttons are only updated after it returns.
        handleSelection(selected);

        applySelection(selected);
      }
      catch(ToggleVetoException e)
      {
        // veto occured, reapply the old state.
        applySelection(originalState);

        // and make sure the veto still gets thrown.
        throw e;
      }
    }

    internalLog.exit("attemptSelection()");
  }

  protected void applySelection(boolean selected)
  {
    internalLog.enter("applySelection()");
    internalLog.param("selected", selected);

    boolean originalState = this.selected;

    this.selected = selected;

    for(Iterator i = buttonIterator(); i.hasNext();)
    {
      AbstractButton b = (AbstractButton)i.next();

      // Every attached button is set even when the state did not change, so they stay in step.
      b.setSelected(selected);
    }

    if(originalState != selected)
    {
      pcs.firePropertyChange("selected", originalState, selected);
    }

    internalLog.exit("applySelection()");
  }

  /**
   * Returns true if the command is selected.
   */
  public boolean isSelected()
  {
    return selected;
  }

  /**
   * Toggles the state of this command.
   */
  protected void handleExecute()
  {
    setSelected(!isSelected());
  }

  /**
   * Called with the new selected state before it is applied to the buttons.
   */
  protected abstract void handleSelection(boolean selected);

  public JMenuItem createMenuItem(MenuFactory factory, String face)
  {
    JMenuItem menuItem;

    // Inside a toggle group the command shows as a radio item, otherwise as a check box.
    if(controller != null)
    {
      menuItem = factory.createRadioButtonMenuItem();
    }
    else
    {
      menuItem = factory.createCheckBoxMenuItem();
    }

    attach(menuItem, face);

    return menuItem;
  }

  public AbstractButton createButton(ButtonFactory factory, String face)
  {
    AbstractButton button = factory.createToggleButton();

    attach(button, face);

    return button;
  }

  /**
   * Creates a new check box buttons Uses the default ButtonFactory and face
   * name.
   */
  public AbstractButton createCheckBox()
  {
    return createCheckBox(getButtonFactory(), "button");
  }

  /**
   * Creates a new check box using the default ButtonFactory plus the
   * specified face name.
   */
  public AbstractButton createCheckBox(String face)
  {
    return createCheckBox(getButtonFactory(), face);
  }

  /**
   * Creates a new check box uses the specified button factory plus the
   * default face name.
   */
  public AbstractButton createCheckBox(ButtonFactory factory)
  {
    return createCheckBox(factory, "button");
  }

  /**
   * Creates a new check box using the specified button factory and
   * face name.
   */
  public AbstractButton createCheckBox(ButtonFactory factory, String face)
  {
    JCheckBox checkBox = factory.createCheckBox();

    attach(checkBox, face);

    return checkBox;
  }

  /**
   * Override this method if you want to update the default button
   * in your frame.   The default implementation does nothing.
   */
  public void requestDefautIn(RootPaneContainer container)
  {
  }

  public void addNotify(CommandGroup group)
  {
    if(group instanceof ToggleCommandGroup)
    {
      // A toggle may belong to only one toggle group, because it keeps a single controller.
      if(this.controller != null)
      {
        throw new IllegalStateException("Toggles can't be contained in more than one toggle group");
      }

      controller = ((ToggleCommandGroup)group).getController();
      controller.add(this);
    }
  }

  public void removeNotify(CommandGroup group)
  {
    if(group instanceof ToggleCommandGroup)
    {
      // Removing from a group it never joined does nothing.
      if(this.controller != null)
      {
        controller.remove(this);

        this.controller = null;
      }
    }
  }
}
