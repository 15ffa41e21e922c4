/*
 * Hands out one shared menu factory, built when the class loads, so that every check box and radio
 * menu item it makes carries a ToggleButtonModelEx instead of the default toggle model.
 */
package rus.sketchpad.gui.commands;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JRadioButtonMenuItem;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.valtenix.command.DefaultMenuFactory;

/**
 * Singleton menu factory whose check box and radio button items use {@link ToggleButtonModelEx}.
 */
public class CommandDefinitions extends DefaultMenuFactory
{
	private static final Log log = LogFactory.getLog(CommandDefinitions.class);
	private final static CommandDefinitions instance;
	static {
		instance = new CommandDefinitions();
	}
	/**
	 * Private, so the object built in the static block stays the only instance.
	 */
	private CommandDefinitions() {
		super();
	}

	public static CommandDefinitions getInstance()
	{
		return instance;
	}

	public JCheckBoxMenuItem createCheckBoxMenuItem()
	{
		JCheckBoxMenuItem item = new JCheckBoxMenuItem();
		item.setModel(new ToggleButtonModelEx());
		return item;
	}

	public JRadioButtonMenuItem createRadioButtonMenuItem()
	{
		JRadioButtonMenuItem item = super.createRadioButtonMenuItem();
		// The superclass item is kept and only its model is swapped, so selection state lives in
		// the new model.
		item.setModel(new ToggleButtonModelEx());
		return item;
	}
}
