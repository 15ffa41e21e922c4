package rus.sketchpad.gui.components;

import java.text.DecimalFormat;

import javax.swing.JFormattedTextField;
import javax.swing.JTextField;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

import rus.sketchpad.helpers.binding.Formatters;

/**
  * Поле для ввода числа с плавающей точкой.
  * Позволяет указывать шаблон для отображения.
  */
public class DoubleField extends JFormattedTextField
{
	public DoubleField()
	{
		super(Formatters.DOUBLE_FORMATTER);
		setHorizontalAlignment(JTextField.RIGHT);
	}

	/**
	  * Задаёт шаблон отображения поля.
	  * @param fieldFormat шаблон {@link DecimalFormat}
	  */
	public void setFieldFormat(String fieldFormat)
	{
		// An invalid pattern throws IllegalArgumentException from DecimalFormat.
		DecimalFormat decimalFormat = new DecimalFormat(fieldFormat);
		NumberFormatter defaultDocumentFormatter = new NumberFormatter(decimalFormat);

		// Parsed values are Double, whatever type the pattern would otherwise yield.
		defaultDocumentFormatter.setValueClass(Double.class);

		DefaultFormatterFactory formatterFactory = new DefaultFormatterFactory(defaultDocumentFormatter);
		setFormatterFactory(formatterFactory);
	}
}
