package rus.sketchpad.gui.commands;

import javax.swing.JPopupMenu;

import org.valtenix.command.FrontableCommandGroup;
import org.valtenix.command.Command;
import org.valtenix.command.ActionCommand;
import org.valtenix.command.CommandManager;
import org.valtenix.command.DefaultMenuFactory;

import rus.sketchpad.gui.components.BaseDropDownButton;
import rus.sketchpad.gui.components.helpers.PopupList;

/**
 * Group whose drop-down shows an info popup built from a property instead of member commands.
 */
public class InfoPopupCommandGroup extends FrontableCommandGroup
{
	public static final String INFO_PATTERN_NAME = "infoPattern";

	public InfoPopupCommandGroup(String name)
	{
		super(name);
	}

	public InfoPopupCommandGroup(CommandManager commandManager)
	{
		super(commandManager);
	}

	public InfoPopupCommandGroup(CommandManager commandManager, String name)
	{
		super(commandManager, name);
	}

	public void setFrontCommand(ActionCommand frontCommand)
	{
		super.setFrontCommand(frontCommand);
	}

	/**
	 * Команды в группу не добавляются.
	 *
	 * @param command the passed in object to add
	 */
	public void registerCommand(Command command)
	{
		// do nothing.
	}

	/**
	 * Команды из группы не удаляются.
	 *
	 * @param command the passed in object to remove
	 */
	public void unregisterCommand(Command command)
	{
		// do nothing
	}

	public BaseDropDownButton createDropDownButton()
	{
		BaseDropDownButton button = createDropDownButtonImpl(createPopupMenu("popup", new DefaultMenuFactory() {
			public JPopupMenu createPopupMenu()
			{
				// The popup is built when the menu asks for it, reading the current "infoPattern"
				// property each time.
				return new PopupList(InfoPopupCommandGroup.this.getProperty(INFO_PATTERN_NAME));
			}
		}));
		// привязываем кнопку к фронтальной команде
		reattachFrontButton(button, frontCommand);
		return button;
	}
}
