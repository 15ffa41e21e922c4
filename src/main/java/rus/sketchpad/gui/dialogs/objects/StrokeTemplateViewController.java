/*
 * Keeps a stroke variant combo, a stroke-count spinner and two model properties in step on a
 * stroke template page. The combo mixes two LineType items with the CURLY StrokeVariant.
 * setStrokesCountLimit splits the selected item into a line type plus a variant and writes them to
 * "style.lineType" and "strokeVariant". It also caps the spinner at that variant's maximum. It
 * runs once after the initial selection and again whenever the combo model reports a contents
 * change.
 */
package rus.sketchpad.gui.dialogs.objects;

import com.jgoodies.binding.value.ValueModel;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import rus.sketchpad.gui.components.IntegerSpinner;
import rus.sketchpad.model.impl.decorative.stroke.StrokeVariant;
import rus.sketchpad.view.LineType;

public class StrokeTemplateViewController extends BaseTemplateViewController {
    private final JComboBox cmbStrokeVariant;
    private final IntegerSpinner txtStrokesCount;
    private final ValueModel strokeVariantModel;
    private final ValueModel lineTypeModel;

    public StrokeTemplateViewController(final JComponent component) {
        super(component);

        this.cmbStrokeVariant = (JComboBox) engine.find("$strokeVariant");
        this.txtStrokesCount = (IntegerSpinner) engine.find("strokesCount");
        this.strokeVariantModel = model.getValueModel("strokeVariant");
        this.lineTypeModel = model.getValueModel("style.lineType");

        //fill the combo box with available variants
        cmbStrokeVariant.addItem(LineType.NORMAL);
        cmbStrokeVariant.addItem(LineType.THICK);
        cmbStrokeVariant.addItem(StrokeVariant.CURLY);

        //select actual value
        if (strokeVariantModel.getValue() == StrokeVariant.CURLY) {
            cmbStrokeVariant.setSelectedItem(StrokeVariant.CURLY);
        } else {
            cmbStrokeVariant.setSelectedItem(lineTypeModel.getValue());
        }
        setStrokesCountLimit();

        //update the strokes count limit when the selection changes
        cmbStrokeVariant.getModel().addListDataListener(new ListDataListener() {
            public void intervalAdded(final ListDataEvent e) {
            }

            public void intervalRemoved(final ListDataEvent e) {
            }

            public void contentsChanged(final ListDataEvent e) {
                setStrokesCountLimit();
            }
        }
        );
    }

    private void setStrokesCountLimit() {
	    final Object selectedItem = cmbStrokeVariant.getSelectedItem();
  	    final LineType lineType;
	    final StrokeVariant strokeVariant;

	    // A LineType item means a straight stroke of that type; the only other item, CURLY, is
	    // paired with the NORMAL line type.
	    if (selectedItem instanceof LineType) {
		    lineType = (LineType) selectedItem;
		    strokeVariant = StrokeVariant.STRAIGHT;
	    } else {
		    lineType = LineType.NORMAL;
		    strokeVariant = (StrokeVariant) selectedItem;
	    }

	    final int maxStrokes = strokeVariant.getMaxStrokes();
        // The current count is clamped before the maximum is lowered, e.g. 12 strokes with a
        // maximum of 8 become 8.
        if ((Integer) txtStrokesCount.getValue() > maxStrokes) {
            txtStrokesCount.setValue(maxStrokes);
        }

        txtStrokesCount.setMaximum(maxStrokes);
	    // Identity checks skip the write when the model already holds the value, so re-selecting
	    // the same item sends no model change.
	    if (lineTypeModel.getValue() != lineType) {
		    lineTypeModel.setValue(lineType);
	    }
	    if (strokeVariantModel.getValue() != strokeVariant) {
		    strokeVariantModel.setValue(strokeVariant);
	    }
    }
}
