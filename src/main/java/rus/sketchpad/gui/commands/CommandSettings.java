package rus.sketchpad.gui.commands;

import java.awt.Insets;

import javax.swing.AbstractButton;

import org.valtenix.command.DefaultToolbarFactory;

// основные настройки
public class CommandSettings extends DefaultToolbarFactory
{
	/** Default settings for {@link DefaultToolbarFactory}
	 */
	public CommandSettings() {
	}

	/**
	 * Creates settings with the supplied button margin and flags.
	 *
	 * @param buttonMargin the margin for the buttons
	 * @param focusable	true iff the buttons are focusable
	 * @param showNavigationKeys true iff a group of buttons should configure the navigation keys
	 */
	public CommandSettings(Insets buttonMargin, boolean focusable, boolean showNavigationKeys) {
		super(buttonMargin, focusable, showNavigationKeys);
	}

	public CommandSettings(boolean focusable, boolean showNavigation) {
		// Buttons built with this constructor have zero margins.
		super(new Insets(0, 0, 0, 0), focusable, showNavigation);
	}

	/**
	 * Creates a button that uses {@link ToggleButtonModelEx} and is configured
	 * with the settings of this instance.
	 *
	 * @return AbstractButton
	 */
	public AbstractButton createToggleButton() {
		// The model is replaced after creation, so every button from this factory uses
		// ToggleButtonModelEx.
		AbstractButton button = super.createToggleButton();
		button.setModel(new ToggleButtonModelEx());
		configureButton(button);
		return button;
	}

	/**
	 * Configures a button with the default setting for this instance
	 *
	 * @param button The button to configure.
	 */
	public void configureButton(AbstractButton button) {
		button.setMargin(getInsets());
		button.setFocusPainted(false);
		button.setFocusable(isFocusable());
	}
}
