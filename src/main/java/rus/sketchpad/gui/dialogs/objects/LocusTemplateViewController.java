/*
 * Sets up the locus template page. It reads the first template from the bound bean list and shows
 * its smoothness in a two-entry connect-type combo. It then hides, collapses or disables controls
 * depending on whether the template is parametric or framed. The combo listener writes smoothness
 * back as 0.0 or 1.0, so any positive stored value appears as spline.
 */
package rus.sketchpad.gui.dialogs.objects;

import locus.LocusFactory;

import com.jgoodies.binding.value.ValueModel;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.swixml.Localizer;

import rus.sketchpad.gui.components.LocalizedValue;

public class LocusTemplateViewController extends BaseTemplateViewController {
    public LocusTemplateViewController(JComponent dialog) {
        super(dialog);

        final Localizer localizer = engine.getLocalizer();

        // The model's bean is a list, and only its first element is consulted, so every flag below
        // comes from that one template; an empty list fails here on get(0).
        final LocusFactory.LocusTemplate locusTemplate = (LocusFactory.LocusTemplate)((List) model.getBean()).get(0);
        final boolean parametric = locusTemplate.isParametric();
        final boolean framed = locusTemplate.isFramed();

        final ValueModel smoothnessModel =
                model.getValueModel("smoothness");

        final JComboBox cmbConnectType = (JComboBox) engine.find("$connect-type");
        cmbConnectType.addItem(new LocalizedValue(localizer.getString("locus.connect.segment"), 0));
        cmbConnectType.addItem(new LocalizedValue(localizer.getString("locus.connect.spline"), 1));

        // Any positive smoothness, for example 0.3, selects the spline entry at index 1; zero or
        // negative falls to the other branch.
        if (((Number)smoothnessModel.getValue()).doubleValue() > 0.0) {
            cmbConnectType.setSelectedIndex(1);
        } else {
            cmbConnectType.setSelectedItem(0);
        }

        cmbConnectType.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Index 0 is the segment entry and stores 0.0; choosing spline stores 1.0, so a
                // stored fractional value such as 0.3 is replaced by 1.0 once the user changes the
                // combo.
                if (cmbConnectType.getSelectedIndex() == 0) {
                    smoothnessModel.setValue(0.0);
                } else {
                    smoothnessModel.setValue(1.0);
                }
            }
        });

        if (!parametric) {
            setVisible("$panelParameter", false);
        }

        if (!framed) {
            final JPanel locusPanel = (JPanel)engine.find("$locusPanel");
            final FormLayout layout = (FormLayout) locusPanel.getLayout();
            setVisible("autoAdjustFrame", false);
            // Shrinks form row 3 to zero height so the hidden frame control leaves no empty gap.
            layout.setRowSpec(3, new RowSpec("0dlu"));
        }

        // The safeEval control is enabled only for a template that is parametric and not framed.
        setEnabled("safeEval", !framed && parametric);
    }
}
