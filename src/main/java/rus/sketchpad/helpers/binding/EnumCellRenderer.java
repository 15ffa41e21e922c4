/*
 * Sets a list cell's text, and icon where one applies, from its value: EnumType values use
 * toString and an optional icon, Java enums use a resource string or their constant name, and
 * other values use their string form.
 */
package rus.sketchpad.helpers.binding;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.helpers.EnumType;
import rus.sketchpad.helpers.IconizedEnumType;

public class EnumCellRenderer extends DefaultListCellRenderer {

	/** Overridden to render {@link EnumType}s, with icons for {@link IconizedEnumType}s, and Java {@link Enum}s. */
	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		// The superclass sets colors, font and border for selection and focus; text and icon are
		// overridden below.
		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		if (value instanceof EnumType) {
			EnumType enumType = (EnumType) value;
			if (enumType instanceof IconizedEnumType) {
				setIcon(((IconizedEnumType)enumType).getIcon());
			} else {
				setIcon(null);
			}
			setText(enumType.toString());
		} else if (value instanceof Enum) {
			Enum<?> enumValue = (Enum<?>) value;
			// getDeclaringClass gives the enum type even for constants with bodies, so a constant
			// NAME of enum a.B looks up key "a.B.NAME".
			Class declaringClass = enumValue.getDeclaringClass();
			String key2 = declaringClass.getName() + "." + enumValue.name();
			String label = ResourceHelper.getString(key2);
			if (label != null) {
				setText(label);
			} else {
				setText(enumValue.name());
			}
		} else {
			if (BindingValues.isDefined(value)) {
                setText(String.valueOf(value));
            } else {
            	// Otherwise show a question mark.
                setText("?");
            }
		}
		return this;
	}
	
}
