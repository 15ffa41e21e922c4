/*
 * A combo box that shows "?" for LocalizedValue items whose wrapped value BindingValues calls
 * undefined, and drops an undefined entry once a defined one is chosen. The layingOut flag, set
 * only while doLayout runs, lets getSize report the real size to layout code and a widened size to
 * everyone else.
 */
package rus.sketchpad.gui.components;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

public class ComboBoxEx extends JComboBox
{
	// если выставлено true - значит сейчас идет layout
	// это важно поскольку getSize() используется механизмом layout
	private transient boolean layingOut = false;

	public ComboBoxEx(ComboBoxModel aModel)
	{
		super(aModel);
		configure();
	}

	public ComboBoxEx(Object[] items)
	{
		super(items);
		configure();
	}

	public ComboBoxEx(Vector items)
	{
		super(items);
		configure();
	}

	public ComboBoxEx()
	{
		configure();
	}

	/**
	 * Every constructor ends here, so each instance gets the renderer and the listener.
	 */
	private void configure()
	{
		setRenderer(new ComboBoxExRenderer());
		// подписка на событие смены.
		addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent actionEvent)
			{
				// выбрано определённое значение - убираем неопределённое из модели
				if(isDefined(getModel().getSelectedItem()))
				{
					// Only the first undefined element goes; e.g. items [?, A, B] with A chosen
					// become [A, B].
					removeUndefinedValue();
				}
			}
		});
	}

	private void removeUndefinedValue()
	{
		for(int i = 0; i < getModel().getSize(); i++)
		{
			Object element = getModel().getElementAt(i);
			if(!isDefined(element))
			{
				removeItem(element);
				// Leaving right after removeItem keeps the loop from reading indexes that the
				// removal has shifted.
				break;
			}
		}
	}

	private boolean isDefined(Object object)
	{
		// LocalizedValue wrappers are unwrapped before the check; any other object is checked as
		// it is.
		if(object instanceof LocalizedValue)
			return rus.sketchpad.helpers.binding.BindingValues.isDefined(((LocalizedValue)object).getValue());
		else
			return rus.sketchpad.helpers.binding.BindingValues.isDefined(object);
	}

	public void doLayout()
	{
		try
		{
			layingOut = true;
			super.doLayout();
		}
		finally
		{
			// Reset in finally so that an exception during layout cannot leave getSize stuck in
			// layout mode.
			layingOut = false;
		}
	}

	public Dimension getSize()
	{
		// в режиме лейаута возвращается обычный размер
		// комбо-бокса
		Dimension size = super.getSize();
		if(!layingOut)
		{
			// не меньше предпочтительной ширины.
			size.width = Math.max(size.width, getPreferredSize().width);
			// не больше ширины экрана.
			size.width = Math.min(size.width, Toolkit.getDefaultToolkit().getScreenSize().width);
		}
		return size;
	}

	// рендерер, показывающий "?" для неопределённых значений.
	private static class ComboBoxExRenderer extends BasicComboBoxRenderer
	{
		// отображается в случае если значение записи не определено
		private final JLabel invalidValueLabel = new JLabel("?");
		public Component getListCellRendererComponent(JList list, Object value,
													  int index, boolean isSelected, boolean cellHasFocus)
		{
			// A plain undefined value that is not a LocalizedValue is drawn normally; the "?"
			// label also ignores the selection and focus flags.
			if(value instanceof LocalizedValue)
			{
				if(!rus.sketchpad.helpers.binding.BindingValues.isDefined(((LocalizedValue)value).getValue()))
				{
					return invalidValueLabel;
				}
			}
			return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		}
	}
}
