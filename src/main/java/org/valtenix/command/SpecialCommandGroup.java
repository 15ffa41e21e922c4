package org.valtenix.command;

import java.util.Iterator;

import javax.swing.AbstractButton;
import javax.swing.DefaultButtonModel;
import javax.swing.JPopupMenu;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.gui.commands.MenuFactoryEx;
import rus.sketchpad.gui.commands.ToggleButtonModelEx;
import rus.sketchpad.gui.commands.ToolbarFactoryEx;
import rus.sketchpad.gui.components.BaseDropDownButton;
import rus.sketchpad.gui.components.SimpleDropDownButton;

/**
 * Command group that can be shown as a drop down button with a front
 * command and a popup of its members.
 */
public abstract class SpecialCommandGroup extends CommandGroup
{
  /**
   * String that represents face id for drop down arrow button.
   */
  public static final String DROPDOWN_FACE_NAME = "dropdown";

  /**
   * String that represents face id for drop down main button.
   */
  public static final String DROPDOWN_FRONT_FACE_NAME = "dropdown-front";

  /**
   * Static because all drop down groups share one logger.
   */
  private static final Log LOG = LogFactory.getLog(SpecialCommandGroup.class);

  /**
   * Main command that associated with drop down button.
   */
  protected ActionCommand frontCommand;

  /**
   * This set holds reference to all drop down buttons that are created
   * for this command.
   */
  protected WeakSet dropdownButtons = new WeakSet(5);

  public SpecialCommandGroup(String id)
  {
    super(id);
  }

  public SpecialCommandGroup(CommandManager manager)
  {
    super(manager);
  }

  public SpecialCommandGroup(CommandManager manager, String id)
  {
    super(manager, id);
  }

  /**
   * Overriden setEnabled(boolean) to take account enable flag for
   * buttons cached in <code>dropdownButtons</code> field.
   */
  @Override
  public void setEnabled(boolean enable)
  {
    // Buttons are only touched when the state actually changes; the arrow button is enabled
    // separately because it is not driven by the front command.
    if (isEnabled() != enable)
    {
      for (Iterator iterator = dropdownButtons.iterator(); iterator.hasNext();)
      {
        BaseDropDownButton button = (BaseDropDownButton)iterator.next();
        button.setEnabled(enable);
        button.getArrowButton().setEnabled(enable);
      }
    }
    super.setEnabled(enable);
  }

  public abstract void registerCommand(Command cmd);

  public abstract void unregisterCommand(Command cmd);

  /**
   * Sets main command, and associates it with all drop down buttons
   * that are in <code>dropdownButtons</code > collection.
   */
  protected void setFrontCommand(ActionCommand newFrontCommand)
  {
    // A null front command detaches the old one from the existing buttons, and the field is
    // cleared.
    if (dropdownButtons != null)
    {
      for (Iterator iterator = dropdownButtons.iterator(); iterator.hasNext();)
      {
        BaseDropDownButton button = (BaseDropDownButton)iterator.next();
        reattachFrontButton(button, newFrontCommand);
      }
    }
    // Assigned after the loop because reattachFrontButton compares against the old frontCommand to
    // detach it.
    frontCommand = newFrontCommand;
  }

  public ActionCommand getFrontCommand()
  {
    return frontCommand;
  }

  /**
   * Creates drop down button associated with this <code>SpecialCommandGroup</code>
   * and registered it in <code>dropdownButtons</code> collection.
   * Subclasses may provide their own implementation of the drop down button
   * by overriding <code>createDropDownButtonImpl</code>.
   */
  public BaseDropDownButton createDropDownButton()
  {
    // The popup uses the dropdown face, so members may look different here than in regular menus.
    JPopupMenu popup = createPopupMenu(DROPDOWN_FACE_NAME, MenuFactoryEx.getInstance());
    BaseDropDownButton dropdownButton = createDropDownButtonImpl(popup);
    // Registers the new button in dropdownButtons as well as attaching the front command.
    reattachFrontButton(dropdownButton, frontCommand);
    return dropdownButton;
  }

  /**
   * Creates a drop down button and lets the toolbar factory configure it.
   */
  public BaseDropDownButton createDropDownButton(ToolbarFactoryEx toolbarFactory)
  {
    BaseDropDownButton button = createDropDownButton();
    toolbarFactory.configureButton(button);
    return button;
  }

  /**
   * Creates the drop down button for the given popup menu.
   * @param popupMenu the current popup menu
   * @return instance of BaseDropDownButton
   */
  protected BaseDropDownButton createDropDownButtonImpl(JPopupMenu popupMenu)
  {
    return new SimpleDropDownButton(popupMenu);
  }

  /**
   * Attaches the given abstractButton to the frontCommand and updates
   * <code>dropdownButtons</code> list. This method also checks for current front
   * command and reattaches it, when needed
   * @param abstractButton
   * @param command The new front command
   */
  protected void reattachFrontButton(AbstractButton abstractButton, Command command)
  {
    // Skips the work when the same front command is already attached to this button.
    if ( !( (frontCommand == command) &&
            ( (frontCommand != null) && frontCommand.isAttachedTo(abstractButton)))
       )
    {
      if ( (frontCommand != null) && frontCommand.isAttachedTo(abstractButton))
      {
        frontCommand.detach(abstractButton);
      }
      if (command != null)
      {
        // install a button model matching the command type before attaching
        if (command instanceof ToggleCommand)
        {
          // The model is replaced before attaching so the button's selection behaviour matches the
          // command type.
          abstractButton.setModel(new ToggleButtonModelEx());
        }
        else
        {
          abstractButton.setModel(new DefaultButtonModel());
        }
        attachToFrontButton(command, abstractButton);
      }
    }
    // Done even when the command is null, so the button still follows later setFrontCommand and
    // setEnabled calls.
    if ( !dropdownButtons.contains(abstractButton))
    {
      dropdownButtons.add(abstractButton);
      if (abstractButton instanceof BaseDropDownButton)
      {
        ( (BaseDropDownButton)abstractButton).getArrowButton().setEnabled(isEnabled());
      }
    }
  }

  /**
   * Attaches the command to the front button, using the drop down front face
   * if the command has one and the toolbar face otherwise. Subclasses may
   * override this to attach the front command differently.
   * @param command command to be associated with command button
   * @param abstractButton the front menu/toolbar item
   */
  protected void attachToFrontButton(Command command, AbstractButton abstractButton)
  {
    if (command.getFace(DROPDOWN_FRONT_FACE_NAME) != null)
    {
      command.attach(abstractButton, DROPDOWN_FRONT_FACE_NAME);
    }
    else
    {
      // Falls back to the toolbar face when the command defines no dropdown front face.
      command.attach(abstractButton, "toolbar");
    }
  }

  public void rebuildGui()
  {
    rebuildAllPopups();
    // Listeners are told after the popups are rebuilt so they see the new contents.
    fireMembersChanged();
  }
}
