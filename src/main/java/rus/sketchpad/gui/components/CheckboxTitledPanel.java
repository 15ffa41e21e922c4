package rus.sketchpad.gui.components;

import java.awt.Graphics;
import java.awt.LayoutManager;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

/**
 * Панель, в заголовке рамки которой находится чекбокс.
 */
public class CheckboxTitledPanel extends JPanel
{
	// чекбокс в заголовке панели
	private final JCheckBox checkbox;
	/**
	 * The border draws a blank title; the checkbox painted over it shows the real text.
	 */
	private final TitledBorder titledBorder;
	private final ComponentBorder border;

	public CheckboxTitledPanel(LayoutManager layout)
	{
		super(layout);
		checkbox = new JCheckBox();
		titledBorder = new TitledBorder("");
		// Fields are set before initGUI so the overridden setBorder sees the title border.
		border = new ComponentBorder(checkbox, this, titledBorder);
		initGUI();
	}

	public CheckboxTitledPanel()
	{
		checkbox = new JCheckBox();
		titledBorder = new TitledBorder("");
		border = new ComponentBorder(checkbox, this, titledBorder);
		initGUI();
	}

	private void initGUI()
	{
		checkbox.setFocusable(false);
		checkbox.setFocusPainted(false);
		checkbox.setOpaque(true);
		super.setBorder(border);
	}

	// методы к которым мы обращаемся вместо вызовов checkbox
	// работа с текстом чекбокса;
	public String getTitle()
	{
		return checkbox.getText();
	}

	public void setTitle(String title)
	{
		checkbox.setText(title);
		// заголовок рамки - пробелы той же длины, сам текст рисует чекбокс
		String blankTitle = title.replaceAll(".", " ");
		titledBorder.setTitle(blankTitle);
	}

	/**
	 * Is this panel selected (checked).
	 * @return Is selected.
	 */
	public boolean isSelected()
	{
		return checkbox.isSelected();
	}

	/**
	 * Sets if this panel is selected (checked).
	 * @param selected Select it?
	 */
	public void setSelected(boolean selected)
	{
		checkbox.setSelected(selected);
	}

	public void setBorder(Border border)
	{
		// до инициализации полей рамка ставится напрямую через super.
		if(titledBorder != null)
		{
			// заданная рамка ставится внутрь заголовочной
			titledBorder.setBorder(border);
		}
		else
			super.setBorder(border);
	}

	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
	}

	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		// передаем свойство чекбоксу
		if(checkbox != null)
			checkbox.setEnabled(enabled);
	}

	// доступ к checkbox-компоненту.
	public JCheckBox getCheckbox()
	{
		return checkbox;
	}
}
