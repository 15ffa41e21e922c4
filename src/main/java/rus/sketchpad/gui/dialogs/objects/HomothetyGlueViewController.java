/*
 * Edits the glue of a single target object as one of four homothety kinds, chosen by two radio
 * groups: center by coordinates or by a point object, and factor by a number or by four points.
 * Coordinates with a number give GenericHomothetyGlue, coordinates with points give
 * HomothetyFourPointsGlue, a point with a number gives HomothetyFixedGlue, and a point with points
 * gives Homothety5PointsGlue. The constructor presets radios and fields from the current glue's
 * class. From then on every radio or field change calls submitData. That method either updates the
 * current glue through the nested value models or, when the chosen combination does not match its
 * class, builds a new glue and installs it with setGlue, which re-fetches the nested models.
 */
package rus.sketchpad.gui.dialogs.objects;

import app.transform3.Homothety5PointsGlue;
import app.transform3.GenericHomothetyGlue;
import app.transform3.HomothetyFixedGlue;
import app.transform3.HomothetyFourPointsGlue;
import app.transform3.HomothetyGlue;

import com.jgoodies.binding.value.ValueModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rus.sketchpad.gui.components.DialogPageHelper;
import rus.sketchpad.gui.components.DoubleSpinner;
import rus.sketchpad.gui.components.ExpressionablePanel;
import rus.sketchpad.gui.components.ObjectChooserField;
import rus.sketchpad.helpers.binding.BeanModel;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.Vector2D;

public class HomothetyGlueViewController extends DialogPageHelper {

    private final BeanModel rootModel = getRootModel();

    private final ValueModel glueModel = rootModel.getValueModel("target.glue");

    /**
     * These nested models are reassigned by refreshNestedModels each time the glue is replaced, so
     * they must not be cached elsewhere.
     */
    private ValueModel factorModel;
    private ValueModel factorExpressionModel;
    private ValueModel centerModel;
    private ValueModel point1Model;
    private ValueModel point2Model;
    private ValueModel point3Model;
    private ValueModel point4Model;


    private final JRadioButton chkCenterByCoords;
    private final JRadioButton chkCenterByPoint;

    private final DoubleSpinner txtCenterX;
    private final DoubleSpinner txtCenterY;
    private final ObjectChooserField chooserCenterPoint;


    private final JRadioButton chkFactorByNumber;
    private final JRadioButton chkFactorByPoints;
    private final DoubleSpinner txtFactor;
    private final ExpressionablePanel txtFactorExpr;

    private final ObjectChooserField chooserPoint1;
    private final ObjectChooserField chooserPoint2;
    private final ObjectChooserField chooserPoint3;
    private final ObjectChooserField chooserPoint4;

    public HomothetyGlueViewController(final JComponent view) {
        super(view);
        // Fetches the nested models first, because the glue-specific preset further down reads
        // them.
        refreshNestedModels();

        chkCenterByCoords = (JRadioButton) engine.find("$chkCenterByCoords");
        chkCenterByPoint = (JRadioButton) engine.find("$chkCenterByPoint");

        txtCenterX = (DoubleSpinner) engine.find("$centerX");
        txtCenterY = (DoubleSpinner) engine.find("$centerY");
        // Starting both center spinners at zero means they hold a Double even when the current
        // glue takes its center from a point object, so the casts in submitData succeed.
        txtCenterX.setValue(0.0);
        txtCenterY.setValue(0.0);

        chooserCenterPoint = (ObjectChooserField) engine.find("$centerPoint");


        chkFactorByNumber = (JRadioButton) engine.find("$chkFactorByNumber");
        chkFactorByPoints = (JRadioButton) engine.find("$chkFactorByPoints");

        txtFactor = (DoubleSpinner) engine.find("$factor");
        txtFactorExpr = (ExpressionablePanel) engine.find("$factorExpr");

        chooserPoint1 = (ObjectChooserField) engine.find("$point1");
        chooserPoint2 = (ObjectChooserField) engine.find("$point2");
        chooserPoint3 = (ObjectChooserField) engine.find("$point3");
        chooserPoint4 = (ObjectChooserField) engine.find("$point4");

        // When several objects are edited, setup stops after the component lookups: there are no
        // button groups, listeners or presets, and getAdditionalParameters returns an empty map.
        if (!isSingleObjectBeingEdited())
            return;

        final ButtonGroup g1 = new ButtonGroup();
        g1.add(chkCenterByCoords);
        g1.add(chkCenterByPoint);

        final ButtonGroup g2 = new ButtonGroup();
        g2.add(chkFactorByNumber);
        g2.add(chkFactorByPoints);

        // Enables only the inputs of the chosen options, so the coordinate spinners and the center
        // chooser exclude each other, as do the factor spinner and the four point choosers. It
        // then submits, so switching a radio can immediately replace the glue.
        final ActionListener updateEnabled = new ActionListener() {

            public void actionPerformed(final ActionEvent e) {
                final boolean centerByCoords = chkCenterByCoords.isSelected();
                txtCenterX.setEnabled(centerByCoords);
                txtCenterY.setEnabled(centerByCoords);
                chooserCenterPoint.setEnabled(!centerByCoords);

                final boolean factorByNumber = chkFactorByNumber.isSelected();
                txtFactor.setEnabled(factorByNumber);
                chooserPoint1.setEnabled(!factorByNumber);
                chooserPoint2.setEnabled(!factorByNumber);
                chooserPoint3.setEnabled(!factorByNumber);
                chooserPoint4.setEnabled(!factorByNumber);

                submitData();
            }
        };

        chkCenterByCoords.addActionListener(updateEnabled);
        chkCenterByPoint.addActionListener(updateEnabled);
        chkFactorByNumber.addActionListener(updateEnabled);
        chkFactorByPoints.addActionListener(updateEnabled);

        // Presets the inputs from the glue's class. The center is a point object for the fixed and
        // five-point kinds and a Vector2D for the generic and four-point kinds. For a glue of any
        // other class, no radio is selected and nothing is preset.
        Object glue = this.glueModel.getValue();
        if (glue instanceof HomothetyFixedGlue) {
            final IPointObject c = (IPointObject) this.centerModel.getValue();
            final double r = (Double) this.factorModel.getValue();
            chooserCenterPoint.setSelectedObject(c);
            txtFactor.setValue(r);
            chkCenterByCoords.setSelected(false);
            chkCenterByPoint.setSelected(true);
            chkFactorByNumber.setSelected(true);
            chkFactorByPoints.setSelected(false);
        } else if (glue instanceof GenericHomothetyGlue) {
            final Vector2D c = (Vector2D) this.centerModel.getValue();
            final double r = (Double) this.factorModel.getValue();
            txtCenterX.setValue(c.x);
            txtCenterY.setValue(c.y);
            txtFactor.setValue(r);
            chkCenterByCoords.setSelected(true);
            chkCenterByPoint.setSelected(false);
            chkFactorByNumber.setSelected(true);
            chkFactorByPoints.setSelected(false);
        } else if (glue instanceof HomothetyFourPointsGlue) {
            final Vector2D center = (Vector2D) this.centerModel.getValue();
            final IPointObject p1 = (IPointObject) this.point1Model.getValue();
            final IPointObject p2 = (IPointObject) this.point2Model.getValue();
            final IPointObject p3 = (IPointObject) this.point3Model.getValue();
            final IPointObject p4 = (IPointObject) this.point4Model.getValue();

            txtCenterX.setValue(center.x);
            txtCenterY.setValue(center.y);
            chooserPoint1.setSelectedObject(p1);
            chooserPoint2.setSelectedObject(p2);
            chooserPoint3.setSelectedObject(p3);
            chooserPoint4.setSelectedObject(p4);
            chkCenterByCoords.setSelected(true);
            chkCenterByPoint.setSelected(false);
            chkFactorByNumber.setSelected(false);
            chkFactorByPoints.setSelected(true);
        } else if (glue instanceof Homothety5PointsGlue) {
            final IPointObject center = (IPointObject) this.centerModel.getValue();
            final IPointObject p1 = (IPointObject) this.point1Model.getValue();
            final IPointObject p2 = (IPointObject) this.point2Model.getValue();
            final IPointObject p3 = (IPointObject) this.point3Model.getValue();
            final IPointObject p4 = (IPointObject) this.point4Model.getValue();

            chooserCenterPoint.setSelectedObject(center);
            chooserPoint1.setSelectedObject(p1);
            chooserPoint2.setSelectedObject(p2);
            chooserPoint3.setSelectedObject(p3);
            chooserPoint4.setSelectedObject(p4);
            chkCenterByCoords.setSelected(false);
            chkCenterByPoint.setSelected(true);
            chkFactorByNumber.setSelected(false);
            chkFactorByPoints.setSelected(true);
        }
        // The listener ignores its event, so null is passed to apply the enabled states and submit
        // the preset values once.
        updateEnabled.actionPerformed(null);

        // The change listeners are attached only after the preset, so the setValue and
        // setSelectedObject calls above do not each trigger a submit.
        final ChangeListener change = new ChangeListener() {
            public void stateChanged(final ChangeEvent e) {
                submitData();
            }
        };
        txtCenterX.addChangeListener(change);
        txtCenterY.addChangeListener(change);
        chooserCenterPoint.addChangeListener(change);
        txtFactor.addChangeListener(change);
        chooserPoint1.addChangeListener(change);
        chooserPoint2.addChangeListener(change);
        chooserPoint3.addChangeListener(change);
        chooserPoint4.addChangeListener(change);
        // The factor expression panel is bound to the "target" nested model under the glue factor
        // expression path, independently of the radio logic.
        txtFactorExpr.setModel(
                rootModel.getNestedModel("target"),
                "expressions.expression(glue->factor)");
    }

    /**
     * Reads the radio state and writes the matching glue. For example, with center by coordinates
     * (2, 3), factor 1.5 and a HomothetyFixedGlue installed, a new GenericHomothetyGlue(0, 0, 1.5)
     * is installed. The nested models are re-fetched, and then centerModel is set to (2, 3),
     * overwriting the zero center. The radios in each group exclude each other, so at most one of
     * the two top-level branches runs.
     */
    private void submitData() {
        if (chkCenterByCoords.isSelected()) {
            enableOK(true);

            Object glue = glueModel.getValue();
            final double x = (Double) this.txtCenterX.getValue();
            final double y = (Double) this.txtCenterY.getValue();
            final Vector2D center = new Vector2D(x, y);

            if (chkFactorByNumber.isSelected()) {
                enableOK(true);

                Double k = (Double) txtFactor.getValue();
                if (!(glue instanceof GenericHomothetyGlue)) {
                    setGlue(new GenericHomothetyGlue(0.0, 0.0, k.doubleValue()));
                } else {
                    factorModel.setValue(k);
                }
            } else {
                final IPointObject p1 = (IPointObject) this.chooserPoint1.getSelectedObject();
                final IPointObject p2 = (IPointObject) this.chooserPoint2.getSelectedObject();
                final IPointObject p3 = (IPointObject) this.chooserPoint3.getSelectedObject();
                final IPointObject p4 = (IPointObject) this.chooserPoint4.getSelectedObject();

                // Four chosen points are required, with p1 and p3 different objects from p2 and
                // p4, compared by identity; otherwise OK is disabled and the method returns before
                // any glue or center change.
                if ((p1 == null) || (p2 == null) || (p3 == null) || (p4 == null) ||
                        (p1 == p2) || (p3 == p4)) {
                    enableOK(false);
                    return;
                } else {
                    if (!(glue instanceof HomothetyFourPointsGlue))
                        setGlue(new HomothetyFourPointsGlue(p1, p2, p3, p4, center));
                    else {
                        point1Model.setValue(p1);
                        point2Model.setValue(p2);
                        point3Model.setValue(p3);
                        point4Model.setValue(p4);
                    }
                }
            }
            // Skipped when the point check failed, so the center is written only to a glue of the
            // matching kind.
            centerModel.setValue(center);
        }

        if (chkCenterByPoint.isSelected()) {
            enableOK(true);

            Object glue = glueModel.getValue();
            final IPointObject center = (IPointObject) this.chooserCenterPoint.getSelectedObject();
            // A missing center point disables OK and returns before the glue is touched.
            if (center == null) {
                enableOK(false);
                return;
            }

            // A matching glue keeps its identity and only its factor or points are updated; a
            // mismatch replaces it, taking the new center directly from the chooser.
            if (chkFactorByNumber.isSelected()) {
                enableOK(true);

                Double k = (Double) txtFactor.getValue();
                if (!(glue instanceof HomothetyFixedGlue)) {
                    setGlue(new HomothetyFixedGlue(k.doubleValue(), center));
                } else {
                    factorModel.setValue(k);
                }
            } else {
                final IPointObject p1 = (IPointObject) this.chooserPoint1.getSelectedObject();
                final IPointObject p2 = (IPointObject) this.chooserPoint2.getSelectedObject();
                final IPointObject p3 = (IPointObject) this.chooserPoint3.getSelectedObject();
                final IPointObject p4 = (IPointObject) this.chooserPoint4.getSelectedObject();

                if ((p1 == null) || (p2 == null) || (p3 == null) || (p4 == null) ||
                        (p1 == p2) || (p3 == p4)) {
                    enableOK(false);
                    return;
                } else {
                    if (!(glue instanceof Homothety5PointsGlue))
                        setGlue(new Homothety5PointsGlue(p1, p2, p3, p4, center));
                    else {
                        point1Model.setValue(p1);
                        point2Model.setValue(p2);
                        point3Model.setValue(p3);
                        point4Model.setValue(p4);
                    }
                }
            }
            centerModel.setValue(center);
        }
    }

    /**
     * Installs a new glue and immediately re-fetches the nested models, so later writes go to the
     * new glue and not the replaced one.
     */
    private void setGlue(HomothetyGlue glue) {
        glueModel.setValue(glue);
        refreshNestedModels();
    }

    // value models under the glue must be re-fetched whenever the glue object is replaced
    private void refreshNestedModels() {
        factorModel = rootModel.getValueModel("target.glue.factor");
        factorExpressionModel = rootModel.getValueModel("target.expressions(glue->factor)");
        centerModel = rootModel.getValueModel("target.glue.center");
        point1Model = rootModel.getValueModel("target.glue.point1");
        point2Model = rootModel.getValueModel("target.glue.point2");
        point3Model = rootModel.getValueModel("target.glue.point3");
        point4Model = rootModel.getValueModel("target.glue.point4");
    }

    @Override
    public Map getAdditionalParameters() {
        if (!isSingleObjectBeingEdited())
            return Collections.EMPTY_MAP;

        final ICanvasObject object = getCanvasObject();

        final HashMap params = new HashMap();
        params.put(
                "objectFilter",
                new StraitRefsObjectsFilter(object, IPointObject.class));
        return params;
    }
}
