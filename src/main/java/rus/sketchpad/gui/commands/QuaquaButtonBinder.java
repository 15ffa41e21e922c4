/*
 * Renders command buttons and menu items from a command's face, then copies the face's client
 * properties onto the component. The quaquaStyle flag turns on three extra behaviours: a
 * Quaqua.Button.style value chosen from the command's place in its group and the group's toolbar
 * style, removal of the Aqua. prefix from property names, and skipping the face named "menu" on
 * menu items. In renderButton, applyClientProperties runs last, so a face property with the same
 * key overrides the computed style.
 */
package rus.sketchpad.gui.commands;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JMenuItem;

import org.valtenix.command.CommandGroup;
import org.valtenix.command.Face;

public class QuaquaButtonBinder extends org.valtenix.command.FaceRenderer
{
	/**
	 * Fixed at construction; false leaves only the text-clearing, tooltip and property-copying
	 * behaviour.
	 */
	private final boolean quaquaStyle;

	public QuaquaButtonBinder()
	{
		this(false);
	}

	public QuaquaButtonBinder(boolean quaquaStyle)
	{
		this.quaquaStyle = quaquaStyle;
	}

	public void renderButton(AbstractButton button, org.valtenix.command.RenderContext command)
	{
		super.renderButton(button, command);
		Face face = command.getFace();

		Icon icon = face.getIcon();
		Object overwritesTextProperty = face.getClientProperty("icon-overwrites-text");
		// Only the exact String "false" keeps the text; an absent property (null) or a
		// Boolean.FALSE still lets an icon clear it.
		boolean iconOverwritesText = !"false".equals(overwritesTextProperty);

		if(icon != null && iconOverwritesText) {
			button.setText("");
		}
		// обработка тултипов
		button.setToolTipText(face.getDescription());

		if(quaquaStyle) {
			CommandGroup group = command.getGroup();
			if(group != null) {
				// The "" default keeps both style comparisons below free of null.
				String style = command.getGroup().getProperty("Quaqua.Toolbar.style", "");
				// A one-member group gets a plain toggle whatever the toolbar style is.
				if(group.getMemberCount() == 1) {
					button.putClientProperty("Quaqua.Button.style", "toggle");
				} else {
					if("rounded".equals(style)) {
						// For a rounded group of three buttons this yields toggleWest,
						// toggleCenter, toggleEast in member order.
						if(command.isFirstMemeber()) {
							button.putClientProperty("Quaqua.Button.style", "toggleWest");
						} else if(command.isLastMember()) {
							button.putClientProperty("Quaqua.Button.style", "toggleEast");
						} else {
							button.putClientProperty("Quaqua.Button.style", "toggleCenter");
						}
					} else if("tabbed".equalsIgnoreCase(style)) {
						// Unlike "rounded", "tabbed" is matched without regard to case.
						button.putClientProperty("Quaqua.Button.style", "toolBarTab");
					} else {
						button.putClientProperty("Quaqua.Button.style", "toggle");
						button.putClientProperty("JButton.buttonType", "toolbar");
					}
				}
			}
		}
		applyClientProperties(command, button);
	}

	public void renderMenuItem(JMenuItem item, org.valtenix.command.RenderContext command)
	{
		super.renderMenuItem(item, command);
		applyClientProperties(command, item);
	}


	private void applyClientProperties(org.valtenix.command.RenderContext command, AbstractButton button)
	{
		Face face = command.getFace();
		for(String propertyName : face.getClientPropertyNames())
		{
			Object propertyValue = face.getClientProperty(propertyName);
			// в стиле Quaqua свойства с префиксом Aqua применяются без префикса,
			// остальные свойства применяются как есть
			if(quaquaStyle && propertyName.startsWith("Quaqua.")) {
				// Quaqua. keys keep their full name; only Aqua. keys are rewritten, e.g.
				// "Aqua.size" becomes "size".
				button.putClientProperty(propertyName, propertyValue);
			} else if(quaquaStyle && propertyName.startsWith("Aqua.")) {
				// "вырезаем" Aqua
				button.putClientProperty(propertyName.substring(propertyName.indexOf('.') + 1), propertyValue);
			} else {
				button.putClientProperty(propertyName, propertyValue);
			}
		}
	}
	/**
	 * {@inheritDoc}
	 */
	protected void applyFace(AbstractButton button, Face face)
	{
		// Menu items skip only a face named "menu", and only in Quaqua style; every other case
		// goes to the superclass.
		if(button instanceof JMenuItem) {
			// в стиле Quaqua лицо "menu" к пунктам меню не применяется
			if(!quaquaStyle || !"menu".equals(face.getName())) {
				super.applyFace(button, face);
			}
		} else {
			super.applyFace(button, face);
		}
	}

}
