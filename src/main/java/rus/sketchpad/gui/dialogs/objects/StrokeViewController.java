/*
 * Object page controller for decorative strokes. A static block registers this class for every
 * object (TrueFilter) under the "strokes" group, using the layout document loaded for
 * DecorativeStroke and a localized group title. Each instance keeps the variant combo, the
 * stroke-count spinner and the "strokeVariant" and "style.lineType" model properties in step. The
 * stroke count is capped at the chosen variant's maximum.
 */
package rus.sketchpad.gui.dialogs.objects;

import app.PageGrouper;
import app.ObjectViewLoader;

import com.jgoodies.binding.value.ValueModel;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.jdom.Document;

import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.gui.components.IntegerSpinner;
import rus.sketchpad.model.impl.decorative.stroke.StrokeVariant;
import rus.sketchpad.model.impl.decorative.stroke.DecorativeStroke;
import rus.sketchpad.view.LineType;

import filter.TrueFilter;

public class StrokeViewController extends BaseObjectViewController {
    public static final ObjectViewControllerDescriptor CONTROLLER_DESCRIPTOR;
    static {
        try {
            final Document document;
	        document = ObjectViewLoader.loadDocument(DecorativeStroke.class);
            final PageGrouper pageGrouper = new PageGrouper();

            pageGrouper.register(TrueFilter.INSTANCE, StrokeViewController.class,
		            document, null, "strokes", ResourceHelper.getString("multiediting.strokes")
            );

            CONTROLLER_DESCRIPTOR = new ObjectViewControllerDescriptor.SimpleDescriptor(pageGrouper);
        } catch (Exception e) {
            throw new RuntimeException("There is no XUL descriptor for the StrokeObject?!", e);
        }
    }

    private final JComboBox cmbStrokeVariant;
    private final IntegerSpinner txtStrokesCount;
    private final ValueModel strokeVariantModel;
	private final ValueModel lineTypeModel;

    public StrokeViewController(final JComponent component) {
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

	    if (selectedItem instanceof LineType) {
		    lineType = (LineType) selectedItem;
		    strokeVariant = StrokeVariant.STRAIGHT;
	    } else {
		    lineType = LineType.NORMAL;
		    strokeVariant = (StrokeVariant) selectedItem;
	    }

	    // The chosen variant's maximum becomes the spinner's upper bound; a larger current count
	    // is lowered to it first.
	    final int maxStrokes = strokeVariant.getMaxStrokes();
        if ((Integer) txtStrokesCount.getValue() > maxStrokes) {
            txtStrokesCount.setValue(maxStrokes);
        }

        txtStrokesCount.setMaximum(maxStrokes);
	    if (lineTypeModel.getValue() != lineType) {
		    lineTypeModel.setValue(lineType);
	    }
	    if (strokeVariantModel.getValue() != strokeVariant) {
		    strokeVariantModel.setValue(strokeVariant);
	    }
    }
}
