package rus.sketchpad.gui.components;

import java.text.NumberFormat;

import javax.swing.JFormattedTextField;
import javax.swing.JTextField;
import javax.swing.text.NumberFormatter;

/**
  * Поле для ввода целого числа.
  */
public class IntegerField extends JFormattedTextField
{
	public IntegerField()
	{
		// The formatter is built statically because it must exist before the super constructor
		// runs.
		super(createFormatter());
		setHorizontalAlignment(JTextField.RIGHT);
	}

	private static NumberFormatter createFormatter()
	{
		NumberFormat format = NumberFormat.getIntegerInstance();
		// Without grouping, 12345 shows as "12345" rather than "12,345", and typed digits need no
		// separators.
		format.setGroupingUsed(false);
		NumberFormatter formatter = new NumberFormatter(format);
		// Parsed values are Integer, whatever type the format would otherwise yield.
		formatter.setValueClass(Integer.class);
		return formatter;
	}
}
