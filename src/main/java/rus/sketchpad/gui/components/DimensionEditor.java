/*
 * Edits a Dimension held in a ValueModel through two integer spinners, one for width and one for
 * height. Both spinner models report changes to stateChanged, which writes a new Dimension built
 * from both spinners back to the model. setModel binds the model and loads its current value into
 * the spinners.
 */
package rus.sketchpad.gui.components;

import com.jgoodies.binding.value.ValueModel;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Компонент для ввода ширины и высоты значения типа Dimension.
 */
public class DimensionEditor extends JPanel
	implements ChangeListener
{
	private static final Log log = LogFactory.getLog(DimensionEditor.class);

	/**
	 * Null until setModel; before that, spinner edits go nowhere.
	 */
	private ValueModel model;

	private final IntegerSpinner widthField;
	private final IntegerSpinner heightField;

	public DimensionEditor()
	{
		widthField = new IntegerSpinner();
		heightField = new IntegerSpinner();
		initGUI();
	}

    public void setEnabled(boolean flag)
    {
      super.setEnabled(flag);
	  widthField.setEnabled(flag);
	  // The minimum of 1 on both spinners is applied only by this method, so it exists only after
	  // setEnabled has been called.
	  widthField.setMinimum(1);
      heightField.setEnabled(flag);
	  heightField.setMinimum(1);
	}

	public void setWidthMaximum(int maximum)
	{
	  widthField.setMaximum(maximum);
	}

	public void setHeightMaximum(int maximum)
	{
	  heightField.setMaximum(maximum);
	}

    public void setModel(ValueModel model)
    {
      this.model = model;
      // The model must hold a non-null Dimension; any other value fails on the cast or the field
      // access.
      Dimension value = (Dimension)model.getValue();
      // The model is assigned before the spinners are filled, so any change event these calls
      // raise reaches stateChanged and writes back to it.
      widthField.setValue(new Integer(value.width));
      heightField.setValue(new Integer(value.height));
    }

    private void initGUI()
    {
	  widthField.getModel().addChangeListener(this);
	  heightField.getModel().addChangeListener(this);

	  widthField.setStepSize(10);
	  heightField.setStepSize(10);

	  FormLayout layout = new FormLayout("fill:max(50dlu;default), pref:grow, pref, pref:grow, fill:max(50dlu;default), pref:grow", "pref");
	  // Column 1 holds width, 3 the "X" label and 5 height; the groups give 1 and 5 the same width
	  // and 2 and 4 the same growth.
	  layout.setColumnGroups(new int[][]{{1, 5}, {2, 4}});
	  DefaultFormBuilder builder = new DefaultFormBuilder(layout, this);
	  CellConstraints cellConstraints = new CellConstraints();
	  builder.add(widthField, cellConstraints.xy(1, 1));
	  builder.addLabel("X", cellConstraints.xy(3, 1));
	  builder.add(heightField, cellConstraints.xy(5, 1));

    }

    public void stateChanged(ChangeEvent changeevent)
    {
      if(model != null)
      {
        Number widthNode = (Number)widthField.getValue();
        Number heightNode = (Number)heightField.getValue();

		// An empty spinner counts as 0, so the written Dimension always has both fields set.
		int w = widthNode == null ? 0 : widthNode.intValue();
		int h = heightNode == null ? 0 : heightNode.intValue();
        Dimension dimension = new Dimension(w, h);
        model.setValue(dimension);
      }
    }
}
