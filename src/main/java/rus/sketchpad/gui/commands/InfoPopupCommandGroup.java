package rus.sketchpad.gui.commands;

import javax.swing.JPopupMenu;

import org.valtenix.command.FrontableCommandGroup;
import org.valtenix.command.ad_2;
import org.valtenix.command.ba_2;
import org.valtenix.command.be_2;
import org.valtenix.command.bn_2;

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

	public InfoPopupCommandGroup(be_2 commandManager)
	{
		super(commandManager);
	}

	public InfoPopupCommandGroup(be_2 commandManager, String name)
	{
		super(commandManager, name);
	}

	public void setFrontCommand(ba_2 frontCommand)
	{
		super.setFrontCommand(frontCommand);
	}

	/**
	 * Команды в группу не добавляются.
	 *
	 * @param command the passed in object to add
	 */
	public void registerCommand(ad_2 command)
	{
		// do nothing.
	}

	/**
	 * Команды из группы не удаляются.
	 *
	 * @param command the passed in object to remove
	 */
	public void unregisterCommand(ad_2 command)
	{
		// do nothing
	}

	public BaseDropDownButton createDropDownButton()
	{
		BaseDropDownButton button = createDropDownButtonImpl(createPopupMenu("popup", new bn_2() {
			public JPopupMenu createPopupMenu()
			{
				// The popup is built when the menu asks for it, reading the current "infoPattern"
				// property each time.
				JPopupMenu popup = new PopupList(InfoPopupCommandGroup.this.getProperty(INFO_PATTERN_NAME));
				return popup;
			}
		}));
		// привязываем кнопку к фронтальной команде
		reattachFrontButton(button, frontCommand);
		return button;
	}
}
