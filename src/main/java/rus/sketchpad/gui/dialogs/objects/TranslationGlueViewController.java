/*
 * Edits how a single object is translated, choosing one of three modes: fixed coordinates, a pair
 * of chosen points, or a chosen vector object. The constructor looks up the widgets and groups the
 * radio buttons. It picks the button that matches the current glue type, fills that mode's inputs,
 * and enables only those inputs. From then on, every radio click and every edit of a spinner or
 * chooser calls submitData. submitData writes a glue of the selected kind into the "target.glue"
 * model, and it turns OK off while the points or vector are incomplete.
 */
package rus.sketchpad.gui.dialogs.objects;

import app.transform3.TranslationFixedGlue;
import app.transform3.TranslationTwoPointsGlue;
import app.transform3.TranslationVectorGlue;

import com.jgoodies.binding.value.ValueModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rus.sketchpad.gui.components.DialogPageHelper;
import rus.sketchpad.gui.components.DoubleSpinner;
import rus.sketchpad.gui.components.ObjectChooserField;
import rus.sketchpad.helpers.binding.BeanModel;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.IVectorObject;
import rus.sketchpad.model.Vector2D;

public class TranslationGlueViewController extends DialogPageHelper {
    private final JRadioButton chkByCoords;
    private final JRadioButton chkByPoints;
    private final JRadioButton chkByVector;
    private final DoubleSpinner txtX;
    private final DoubleSpinner txtY;
    private final ObjectChooserField chooserFirstPoint;
    private final ObjectChooserField chooserSecondPoint;
    private final ObjectChooserField chooserVector;
    private final BeanModel rootModel = getRootModel();
    /**
     * Field initializers run in order after the super constructor returns, so rootModel is set
     * before these path models are taken from it.
     */
    private final ValueModel glueModel = rootModel.getValueModel("target.glue");
    private final ValueModel vectorModel = rootModel.getValueModel("target.glue.vector");
    private final ValueModel vectorObjectModel;
    private final ValueModel firstPointModel = rootModel.getValueModel("target.glue.firstPoint");
    private final ValueModel secondPointModel = rootModel.getValueModel("target.glue.secondPoint");

    public TranslationGlueViewController(JComponent viewRoot) {
        super(viewRoot);
        {
            vectorObjectModel = rootModel.getValueModel("target.glue.vectorObject");
        }
        // Widgets are looked up by id in the loaded view, and each cast assumes the view declares
        // that component type.
        chkByCoords = (JRadioButton) engine.find("$chkByCoords");
        chkByPoints = (JRadioButton) engine.find("$chkByTwoPoints");
        chkByVector = (JRadioButton) engine.find("$chkByVector");
        txtX = (DoubleSpinner) engine.find("$x");
        txtY = (DoubleSpinner) engine.find("$y");
        chooserFirstPoint = (ObjectChooserField) engine.find("$firstPoint");
        chooserSecondPoint = (ObjectChooserField) engine.find("$secondPoint");
        chooserVector = (ObjectChooserField) engine.find("$vector");

        // When several objects are edited, the widgets are found but never grouped, filled or
        // wired, so nothing here writes to the models.
        if(!isSingleObjectBeingEdited())
            return;

        ButtonGroup group = new ButtonGroup();
        group.add(chkByCoords);
        group.add(chkByPoints);
        group.add(chkByVector);

        // Enables only the inputs of the selected mode and then submits. If no button is selected,
        // no branch runs and nothing is written.
        ActionListener listener = new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                if(chkByCoords.isSelected())
                {
                    txtX.setEnabled(true);
                    txtY.setEnabled(true);
                    chooserFirstPoint.setEnabled(false);
                    chooserSecondPoint.setEnabled(false);
                    chooserVector.setEnabled(false);
                    submitData();
                }
                else if(chkByPoints.isSelected())
                {
                    txtX.setEnabled(false);
                    txtY.setEnabled(false);
                    chooserFirstPoint.setEnabled(true);
                    chooserSecondPoint.setEnabled(true);
                    chooserVector.setEnabled(false);
                    submitData();
                }
                else if(chkByVector.isSelected())
                {
                    txtX.setEnabled(false);
                    txtY.setEnabled(false);
                    chooserFirstPoint.setEnabled(false);
                    chooserSecondPoint.setEnabled(false);
                    chooserVector.setEnabled(true);
                    submitData();
                }

            }
        };

        chkByCoords.addActionListener(listener);
        chkByPoints.addActionListener(listener);
        chkByVector.addActionListener(listener);

        // The current glue type decides the initial mode. A glue of some other type leaves every
        // button unselected.
        Object glue = glueModel.getValue();
        if(glue instanceof TranslationFixedGlue)
        {
            chkByCoords.setSelected(true);

            Vector2D v = (Vector2D) vectorModel.getValue();
            txtX.setValue(v.x);
            txtY.setValue(v.y);
        }
        else if(glue instanceof TranslationTwoPointsGlue)
        {
            chkByPoints.setSelected(true);

            IPointObject first = (IPointObject) firstPointModel.getValue();
            IPointObject second = (IPointObject) secondPointModel.getValue();

            chooserFirstPoint.setSelectedObject(first);
            chooserSecondPoint.setSelectedObject(second);
        }
        else if(glue instanceof TranslationVectorGlue)
        {
            chkByVector.setSelected(true);
            IVectorObject object = (IVectorObject) vectorObjectModel.getValue();
            chooserVector.setSelectedObject(object);
        }

        // Called directly with a null event because setSelected fires no action event. This sets
        // the enabled states for the preselected mode and submits once.
        listener.actionPerformed(null);

        // Registered only after the inputs are filled, so the setValue and setSelectedObject calls
        // above do not trigger submitData.
        ChangeListener l = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                submitData();
            }

        };

        txtX.addChangeListener(l);
        txtY.addChangeListener(l);
        chooserFirstPoint.addChangeListener(l);
        chooserSecondPoint.addChangeListener(l);
        chooserVector.addChangeListener(l);

        ICanvasObject thisCanvasObject = getCanvasObject();

        // Choosers get filters built from this object plus the accepted type: point objects for
        // the two point choosers, vector objects for the vector chooser.
        StraitRefsObjectsFilter filter = new StraitRefsObjectsFilter(thisCanvasObject, IPointObject.class);

        chooserFirstPoint.setObjectFilter(filter);
        chooserSecondPoint.setObjectFilter(filter);

        StraitRefsObjectsFilter filter2 = new StraitRefsObjectsFilter(thisCanvasObject, IVectorObject.class);

        chooserVector.setObjectFilter(filter2);
    }

    /**
     * Rewrites the glue from the widgets of the selected mode. A glue is replaced only when its
     * type differs from the selected mode; otherwise its properties are updated in place.
     */
    private void submitData() {
        if(chkByCoords.isSelected())
        {
            // Coordinate mode always allows OK, because both spinners always hold a number.
            enableOK(true);
            Object o = glueModel.getValue();
            // Switching from another mode first installs a zero fixed glue, which the next lines
            // then overwrite. For example, with spinners at 3 and -2 the stored vector becomes (3,
            // -2).
            if(!(o instanceof TranslationFixedGlue))
            {
                o = new TranslationFixedGlue(Vector2D.ZERO);
                glueModel.setValue(o);
            }

            // The casts assume both spinners hold Double values.
            double x = ((Double) txtX.getValue()).doubleValue();
            double y = ((Double) txtY.getValue()).doubleValue();

            vectorModel.setValue(new Vector2D(x,y));
        }
        else if(chkByPoints.isSelected())
        {
            Object o = glueModel.getValue();
            IPointObject p1 = (IPointObject) chooserFirstPoint.getSelectedObject();
            IPointObject p2 = (IPointObject) chooserSecondPoint.getSelectedObject();

            // The same point picked twice, e.g. A and A, gives p1 == p2, and that counts as
            // degenerate just like an empty chooser.
            if((p1 == p2) || p1 == null || p2 == null) {
                // incomplete or degenerate selection: fall back to a zero translation
                enableOK(false);
                o = new TranslationFixedGlue(Vector2D.ZERO);
                glueModel.setValue(o);
            } else {
                enableOK(true);

                // A new two-point glue is built only when switching modes. An existing one keeps
                // its identity and just gets new points.
                if(!(o instanceof TranslationTwoPointsGlue)) {
                    o = new TranslationTwoPointsGlue(p1, p2);
                    glueModel.setValue(o);
                } else {
                    firstPointModel.setValue(p1);
                    secondPointModel.setValue(p2);
                }
            }
        }
        else if(chkByVector.isSelected())
        {
            Object o = glueModel.getValue();

            IVectorObject vector = (IVectorObject) chooserVector.getSelectedObject();

            // Mirrors the point mode: a non-null vector keeps or creates a vector glue. A null
            // vector disables OK and falls back to a zero fixed translation.
            if(vector != null) {
                enableOK(true);

                if(!(o instanceof TranslationVectorGlue)) {
                    o = new TranslationVectorGlue(vector);
                    glueModel.setValue(o);
                } else {
                    vectorObjectModel.setValue(vector);
                }
            } else {
                enableOK(false);
                o = new TranslationFixedGlue(Vector2D.ZERO);
                glueModel.setValue(o);
            }
        }

    }
}
