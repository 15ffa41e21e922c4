/*
 * Drives the locus object page for one or several selected objects. Static setup loads the XUL
 * document for LocusObject and registers two filters with a PageGrouper, BoundedPlot first and
 * then a catch-all, both using this controller under the "loci" key; the descriptor exposes that
 * grouper. The constructor binds glue.smoothness to the connect-type combo when that property
 * exists. It then scans the glues of the selected objects to decide which panels are shown,
 * removing or collapsing form columns and rows for the hidden ones.
 */
package rus.sketchpad.gui.dialogs.objects;

import locus.BoundedPlot;
import locus.LocusGlue;
import locus.LocusObject;
import locus.ParametricPlot;

import app.transform.TransformedObjectGlue;

import app.ObjectViewLoader;
import app.PageGrouper;

import com.jgoodies.binding.value.ValueModel;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;

import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.gui.components.CheckboxTitledPanel;
import rus.sketchpad.gui.components.LocalizedValue;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IGlue;

import filter.TypeFilter;
import filter.TrueFilter;
import org.swixml.Localizer;

public class LocusViewController extends BaseObjectViewController {
    private static final Log log = LogFactory.getLog(LocusViewController.class);

    public static final ObjectViewControllerDescriptor CONTROLLER_DESCRIPTOR;

    static {
        try {
            final Document document = ObjectViewLoader.loadDocument(LocusObject.class);
            final PageGrouper paginator = new PageGrouper();
            // Both registrations share the same document, page key and title; only the filter
            // differs, and the BoundedPlot one is registered before TrueFilter.
            paginator.register(new TypeFilter(BoundedPlot.class), LocusViewController.class,
                               document, null, "loci", ResourceHelper.getString("multiediting.loci"));
            paginator.register(TrueFilter.INSTANCE, LocusViewController.class,
                               document, null, "loci", ResourceHelper.getString("multiediting.loci"));
            CONTROLLER_DESCRIPTOR = new ObjectViewControllerDescriptor.SimpleDescriptor(paginator);
        } catch (Exception e) {
            // A load failure is rethrown during class initialisation, so the class and its
            // descriptor cannot be used at all.
            throw new RuntimeException("There is no XUL descriptor for the LocusObject?!", e);
        }
    }

    public LocusViewController(JComponent dialog) {
        super(dialog);

        final Localizer localizer = engine.getLocalizer();

        final JComboBox cmbConnectType = (JComboBox) engine.find("$connect-type");
        // A null property type means the model has no glue.smoothness property; the combo is then
        // left empty and disabled.
        if (model.getPropertyType("glue.smoothness") != null) {
            final ValueModel smoothnessModel =
                    model.getValueModel("glue.smoothness");

            cmbConnectType.addItem(new LocalizedValue(localizer.getString("locus.connect.segment"), 0));
            cmbConnectType.addItem(new LocalizedValue(localizer.getString("locus.connect.spline"), 1));

            // Same mapping as the template page: a positive smoothness selects spline at index 1,
            // and the listener below writes back 0.0 or 1.0.
            if (((Number)smoothnessModel.getValue()).doubleValue() > 0.0) {
                cmbConnectType.setSelectedIndex(1);
            } else {
                cmbConnectType.setSelectedItem(0);
            }

            cmbConnectType.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (cmbConnectType.getSelectedIndex() == 0) {
                        smoothnessModel.setValue(0.0);
                    } else {
                        smoothnessModel.setValue(1.0);
                    }
                }
            });
        } else {
            cmbConnectType.setEnabled(false);
        }

        final List<ICanvasObject> objects = getCanvasObjects();
        boolean containing$panelParameter = false;  /*\
         * Parametric plots:
         * LocusGlue or ParametricPlot (as interface) are there
        \*/
        boolean containing$locusFramePanel = false; /*\
         * Bounded plots:
         * BoundedPlot (as interface) is there
        \*/
        boolean containing$locusPanel = false;      // LocusGlue is there
        boolean containing$panel$resolution = false;// TransformedObjectGlue (as interface) is there

        // Each flag is set when any selected glue matches and is never cleared, so a mixed
        // selection gets the union. A LocusGlue sets both the parameter and locus-panel flags,
        // while a ParametricPlot that is not a LocusGlue sets only the parameter flag.
        for (final ICanvasObject object : objects) {
            final IGlue glue = object.getGlue();
            if (!(glue instanceof LocusGlue)) {
                if (glue instanceof ParametricPlot) {
                    containing$panelParameter = true;
                }
            } else {
                containing$panelParameter = true;
                containing$locusPanel = true;
            }
            if (glue instanceof BoundedPlot) {
                containing$locusFramePanel = true;
            }
            if (glue instanceof TransformedObjectGlue) {
                containing$panel$resolution = true;
            }
        }

        // several locus objects: the frame and parameter panels are dropped
        containing$locusPanel &=
            !isSingleObjectBeingEdited();
        // These copies let the locus-panel branch suppress the panels, while
        // containing$panelParameter still decides the row collapsing further down.
        boolean showPanelParameter = containing$panelParameter;
        boolean showLocusFramePanel = containing$locusFramePanel;
        {
            final JPanel $locusPanel = (JPanel)engine.find("$locusPanel");
            final FormLayout layout = (FormLayout) $locusPanel.getLayout();
            final CheckboxTitledPanel autoAdjustFrame =
                    (CheckboxTitledPanel) engine.find("glue.autoAdjustFrame");
            // The frame checkbox panel and the parameter panel are removed from the form. Column
            // groups are reset first, then column 2 is removed before column 1, so removing the
            // higher index does not shift the lower one.
            if (containing$locusPanel) {
                $locusPanel.remove(autoAdjustFrame);
                $locusPanel.remove(engine.find("$panelParameter"));
                layout.setColumnGroups(new int[][] {{4}, {6}});
                layout.removeColumn(2);
                layout.removeColumn(1);
                showPanelParameter = false;
                showLocusFramePanel = false;
            }
            // The frame panel's contents are enabled only while the panel is shown and its own
            // checkbox is ticked.
            setContainerEnabled("glue.autoAdjustFrame", showLocusFramePanel &&
                                                         autoAdjustFrame.getCheckbox().isSelected());
            setVisible("glue.autoAdjustFrame", showLocusFramePanel);

            // With parameter objects present, row 3 is collapsed to zero height, and row 5 is also
            // collapsed when the frame panel is shown.
            if (containing$panelParameter) {
                layout.setRowSpec(3, new RowSpec("0dlu"));
                if (showLocusFramePanel) {
                    layout.setRowSpec(5, new RowSpec("0dlu"));
                }
            }
        }
        if (containing$panel$resolution) {
            // Inside this branch the argument is always false, so the resolution panel is hidden
            // whenever any glue is a TransformedObjectGlue; otherwise its visibility is left as
            // the XUL set it.
            setVisible("$panel-resolution", !containing$panel$resolution);
        }

        // The safeEval control is disabled whenever any selected glue is a BoundedPlot, even when
        // the locus branch has hidden the frame panel.
        setEnabled("glue.safeEval", !containing$locusFramePanel);
        setEnabled("glue.autoAdjustFrame", showLocusFramePanel);

        // The parameter panel's enabled state and visibility both follow showPanelParameter, which
        // is false after the locus branch has removed it.
        setContainerEnabled("$panelParameter", showPanelParameter);
        setVisible("$panelParameter", showPanelParameter);
    }
}
