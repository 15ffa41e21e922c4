package rus.sketchpad.gui.dialogs.objects;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;

import org.swixml.SwingEngine;

import com.jgoodies.binding.value.AbstractValueModel;
import com.jgoodies.binding.value.ValueModel;

import rus.sketchpad.gui.components.FontsListBox;
import rus.sketchpad.gui.components.FontsUtils;
import rus.sketchpad.gui.components.IntegerSpinner;
import rus.sketchpad.helpers.binding.BeanModel;
import rus.sketchpad.helpers.binding.BindingHelper;

/**
 * Page of the parameter objects (a number the user sets with a spinner on the sheet): the
 * component page plus the font of the style tab, the shown precision and the measure units. The
 * static parts serve the pages and templates of other components too.
 */
public class ParameterViewController extends BaseComponentViewController {

    /** Units offered in the measure units box (any other text may be typed). */
    public static final String[] MEASURE_UNITS = { "", "cm", "mm", "m", "in", "\u00b0", "rad", "%" };

    public ParameterViewController(JComponent page) {
        super(page);
        setupStyleTab(engine, model);
        setupMeasureUnits(engine, model);
        // The precision spinner is optional. When present, it shows the negated number of fraction
        // digits, e.g. fractionDigits 3 appears as -3.
        final IntegerSpinner precisionSpinner = (IntegerSpinner) engine.find("$precision");
        if (null != precisionSpinner) {
            BindingHelper.connect(new InverseValueModel(model.getValueModel("fractionDigits")), precisionSpinner.getModel());
        }
    }

    /**
     * Family and size of "style.font" in "$font-family" and "$font-size" (and bold in
     * "$font-bold" when the page has it); missing controls are skipped.
     */
    public static void setupStyleTab(SwingEngine engine, BeanModel model) {
        final FontsListBox cmbFontFamily = (FontsListBox) engine.find("$font-family");
        final JComboBox cmbFontSize = (JComboBox) engine.find("$font-size");
        final JCheckBox chkBold = (JCheckBox) engine.find("$font-bold");
        // Nothing is bound unless both the family and the size controls exist. Bold alone is
        // optional.
        if (null == cmbFontFamily || null == cmbFontSize)
            return;
        // The sizes must be in the box before the current size is selected in it.
        for (final int fs : FontsUtils.FONT_SIZES) {
            cmbFontSize.addItem(Integer.valueOf(fs));
        }
        final ValueModel fontModel = model.getValueModel("style.font");
        final Font font = (Font) fontModel.getValue();
        // A null font leaves the controls at their defaults.
        if (null != font) {
            cmbFontFamily.setSelectedFont(font);
            cmbFontSize.setSelectedItem(Integer.valueOf(font.getSize()));
            if (null != chkBold)
                chkBold.setSelected(font.isBold());
        }
        // Attached only after the initial values are shown, so loading them writes no font back to
        // the model.
        final ActionListener listener = new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                final Font family = cmbFontFamily.getSelectedFont();
                final Object size = cmbFontSize.getSelectedItem();
                // Ignored while either box has no usable selection.
                if (null == family || !(size instanceof Number))
                    return;
                final int style = null != chkBold && chkBold.isSelected() ? Font.BOLD : Font.PLAIN;
                // The new style is only bold or plain, so any italic of the current font is lost.
                fontModel.setValue(family.deriveFont(style, ((Number) size).floatValue()));
            }
        };
        cmbFontFamily.addActionListener(listener);
        cmbFontSize.addActionListener(listener);
        if (null != chkBold)
            chkBold.addActionListener(listener);
    }

    /**
     * "measureUnits" in the editable box "$measureUnits"; "$showMeasureUnits" (when present)
     * switches it on and off.
     */
    public static void setupMeasureUnits(SwingEngine engine, BeanModel model) {
        final JComboBox cmbUnits = (JComboBox) engine.find("$measureUnits");
        if (null == cmbUnits)
            return;
        // Editable, so units not in MEASURE_UNITS can be typed in.
        cmbUnits.setEditable(true);
        for (String unit : MEASURE_UNITS) {
            cmbUnits.addItem(unit);
        }
        final ValueModel unitsModel = model.getValueModel("measureUnits");
        // The listener comes after this, so showing the stored unit does not write it back.
        cmbUnits.setSelectedItem(unitsModel.getValue());
        cmbUnits.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Object item = cmbUnits.getSelectedItem();
                // A null selection is stored as an empty string.
                unitsModel.setValue(null == item ? "" : item.toString());
            }
        });
        final JCheckBox chkShow = (JCheckBox) engine.find("$showMeasureUnits");
        if (null != chkShow) {
            final ValueModel showModel = model.getValueModel("showMeasureUnits");
            chkShow.setSelected(Boolean.TRUE.equals(showModel.getValue()));
            // The units box is enabled only while the check box is ticked. A stored value that is
            // not Boolean.TRUE counts as unticked.
            cmbUnits.setEnabled(chkShow.isSelected());
            chkShow.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    showModel.setValue(Boolean.valueOf(chkShow.isSelected()));
                    cmbUnits.setEnabled(chkShow.isSelected());
                }
            });
        }
    }

    /**
     * The opposite of a value: a number negated (the number of fraction digits shown as the
     * power of ten of the precision, e.g. 2 as -2 for 0.01), a boolean inverted.
     */
    public static class InverseValueModel extends AbstractValueModel {
        private final ValueModel subject;

        public InverseValueModel(final ValueModel subject) {
            this.subject = subject;
            subject.addValueChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    // Old and new values are inverted too, so listeners see values in this model's
                    // terms.
                    fireValueChange(inverse(evt.getOldValue()), inverse(evt.getNewValue()));
                }
            });
        }

        /**
         * An Integer stays an Integer, while other numbers become Double, e.g. a Long 5 gives
         * -5.0. Null and other types pass unchanged. Negating Integer.MIN_VALUE overflows back to
         * Integer.MIN_VALUE.
         */
        private static Object inverse(Object value) {
            if (value instanceof Boolean)
                return Boolean.valueOf(!((Boolean) value).booleanValue());
            if (value instanceof Integer)
                return Integer.valueOf(-((Integer) value).intValue());
            if (value instanceof Number)
                return Double.valueOf(-((Number) value).doubleValue());
            return value;
        }

        public Object getValue() {
            return inverse(subject.getValue());
        }

        public void setValue(Object newValue) {
            // For Boolean and Integer values the inversion undoes itself, so a value set here
            // reads back the same.
            subject.setValue(inverse(newValue));
        }
    }
}
