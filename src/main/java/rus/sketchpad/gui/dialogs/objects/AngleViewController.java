/*
 * Builds the property page for angle objects, loaded from the angle object's layout document, and
 * keeps its controls consistent with each other. The constructor finds the widgets by name through
 * the engine and fills the line-type combo. It wires the right-angle checkbox and the line-type
 * combo straight to the style value models. Every toggle, spinner change or right-angle change
 * ends in updateUI, which recomputes which arc controls are enabled. The inner/outer filling
 * radius spinners are kept ordered by a listener on the inner spinner alone.
 */
package rus.sketchpad.gui.dialogs.objects;

import app.ObjectViewLoader;
import app.PageGrouper;

import angles.AngleObject;

import com.jgoodies.binding.value.ValueModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jdom.Document;

import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.gui.components.CheckboxTitledPanel;
import rus.sketchpad.gui.components.IntegerSpinner;
import rus.sketchpad.view.AngleType;
import rus.sketchpad.view.LineType;

import filter.TrueFilter;

public class AngleViewController extends BaseObjectViewController implements ActionListener, ChangeListener {
    public static final ObjectViewControllerDescriptor CONTROLLER_DESCRIPTOR;

    private final CheckboxTitledPanel panelSimple;
    private final CheckboxTitledPanel panelFilled;
    private final JSpinner txtArcsCount;
    /**
     * Field initializers run after the superclass constructor, so the inherited model is already
     * available here.
     */
    private final ValueModel angleTypeModel = model.getValueModel("style.angleType");
    private final JCheckBox chkRightAngle;

    static {
        // A failure to load the layout document is rethrown unchecked, so this class cannot be
        // initialized at all without it.
        try {
            final Document document = ObjectViewLoader.loadDocument(AngleObject.class);
            PageGrouper grouper = new PageGrouper();
            // A single page group with a filter that accepts every object, so all angles in a
            // selection share this controller.
            grouper.register(TrueFilter.INSTANCE, AngleViewController.class, document, null, "angles", ResourceHelper.getString("multiediting.angles"));
            CONTROLLER_DESCRIPTOR = new ObjectViewControllerDescriptor.SimpleDescriptor(grouper);
        }
        catch (Exception e) {
            throw new RuntimeException("There is no XUL descriptor for the AngleObject?!", e);
        }
    }

    public AngleViewController(JComponent page) {
        super(page);

        final IntegerSpinner txtInnerRadius = (IntegerSpinner)engine.find("fillingInnerRadius");
        final IntegerSpinner txtOuterRadius = (IntegerSpinner)engine.find("fillingOuterRadius");

        // Keeps outer radius above inner: the outer minimum becomes the inner value, and an outer
        // value not above it is pushed up one step. Example: inner 10, outer 8, step 1, max 100
        // gives minimum 10 and outer 11. With inner 100 and max 100 there is no room, so outer
        // becomes 100.
        ChangeListener chlListener = new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    int innerRadius = txtInnerRadius.value();
                    int outerRadius = txtOuterRadius.value();

                    txtOuterRadius.setMinimum(innerRadius);

                    if (outerRadius <= innerRadius) {
                        if (innerRadius + txtOuterRadius.getStepSize() <= txtOuterRadius.getMaximum()) {
                            txtOuterRadius.setValue(innerRadius + txtOuterRadius.getStepSize());
                        }
                        else {
                            txtOuterRadius.setValue(innerRadius);
                        }
                    }
                }
            };

        txtInnerRadius.addChangeListener(chlListener);
        // Applies the radius constraint once to the initial values, since the listener otherwise
        // fires only when the inner spinner changes.
        chlListener.stateChanged(null);

        panelSimple = (CheckboxTitledPanel)engine.find("simple");
        panelFilled = (CheckboxTitledPanel)engine.find("filled");
        txtArcsCount = (JSpinner)engine.find("arcsCount");

        panelSimple.getCheckbox().addActionListener(this);
        panelFilled.getCheckbox().addActionListener(this);
        txtArcsCount.addChangeListener(this);

        final ValueModel lineTypeModel = model.getValueModel("style.lineType");
        LineType t = (LineType)lineTypeModel.getValue();
        final JComboBox cmbType = (JComboBox)engine.find("$type");
        cmbType.addItem(LineType.NORMAL);
        cmbType.addItem(LineType.THICK);
        // The saved type is selected before the listener is attached, so opening the page does not
        // write back to the model.
        cmbType.setSelectedItem(t);
        cmbType.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    LineType t = (LineType)cmbType.getSelectedItem();
                    // Identity comparison skips writing a value the model already holds.
                    if (lineTypeModel.getValue() != t)
                        lineTypeModel.setValue(t);
                }
            });

        chkRightAngle = (JCheckBox)engine.find("$rightAngle");
        AngleType angleType = (AngleType)angleTypeModel.getValue();
        chkRightAngle.setSelected(angleType == AngleType.RIGHT);
        chkRightAngle.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    AngleType t;
                    if (chkRightAngle.isSelected())
                        t = AngleType.RIGHT;
                    else
                        t = AngleType.ARC;

                    if (angleTypeModel.getValue() != t)
                        angleTypeModel.setValue(t);
                }
            });
        // Besides updating the model, the checkbox also triggers updateUI, because the right angle
        // disables the arc controls.
        chkRightAngle.addActionListener(this);

        updateUI();
    }

    public void stateChanged(ChangeEvent e) {
        updateUI();
    }

    public void actionPerformed(ActionEvent e) {
        updateUI();
    }

    /**
     * The arc step and its label need simple mode, more than one arc and no right angle. Arcs
     * count needs simple mode and no right angle. Example: with 1 arc the step is disabled even in
     * simple mode.
     */
    protected void updateUI() {
        boolean simpleEnabled = panelSimple.getCheckbox().isSelected();
        boolean fillingEnabled = panelFilled.getCheckbox().isSelected();

        boolean arcsMoreThanOne = ((Integer)txtArcsCount.getValue()).intValue() > 1;
        boolean rightAngleSelected = chkRightAngle.isSelected();

        setContainerEnabled("simple", simpleEnabled);
        setContainerEnabled("filled", fillingEnabled);

        setEnabled("arcsStep", simpleEnabled && arcsMoreThanOne && !rightAngleSelected);
        setEnabled("$arcsStepLabel", simpleEnabled && arcsMoreThanOne && !rightAngleSelected);
        setEnabled("arcsCount", simpleEnabled && !rightAngleSelected);
    }
}
