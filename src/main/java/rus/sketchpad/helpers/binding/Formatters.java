/*
 * Holds shared number formatters and the default composite binder, and binds a component to a
 * bean-model property. bindComponent first pushes the parameter map into the component, then gives
 * up on properties starting with SKIP_PROPERTY_PREFIX or whose type the model can't report, and
 * otherwise delegates to DEFAULT_BINDER.
 */
package rus.sketchpad.helpers.binding;

import java.awt.Component;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Map;

import javax.swing.text.NumberFormatter;

import app.binding.widgets.CheckBoxBinder;
import app.binding.widgets.ColorSelectionBinder;
import app.binding.widgets.ComboBoxBinder;
import app.binding.widgets.CompositeBinder;
import app.binding.widgets.DimensionEditorBinder;
import app.binding.widgets.EnumBinder;
import app.binding.widgets.ExpressionablePanelBinder;
import app.binding.widgets.JSEditorPanelBinder;
import app.binding.widgets.NullBinder;
import app.binding.widgets.ObjectChooserBinder;
import app.binding.widgets.RichTextBinder;
import app.binding.widgets.SpinnerBinder;
import app.binding.widgets.TeXTextBinder;
import app.binding.widgets.TextAlignmentBinder;
import app.binding.widgets.TextFieldBinder;
import rus.sketchpad.gui.ParameterTarget;

/**
 * Handy class to create bindings with some restrictions
 */
public class Formatters {
    /**
     * At least one integer digit and one to four fraction digits: 3 formats as "3.0", 1.234567 as
     * "1.2346".
     */
    public static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("########0.0###");
    public static final NumberFormatter DOUBLE_FORMATTER = new NumberFormatter(DECIMAL_FORMAT);
    /**
     * No fraction digits, so 2.7 formats as "3".
     */
    public static final NumberFormatter INTEGER_FORMATTER = new NumberFormatter(new DecimalFormat("########0"));
    /**
     * Not final: changing it alters which properties every bindComponent call skips.
     */
    public static String SKIP_PROPERTY_PREFIX = "$";
    public static final String REVERSE_VALUE = "reverse-value";
    public static final ComponentBinder   DEFAULT_BINDER;

    static {
        // Makes the formatters parse text into Double and Integer values rather than whatever
        // DecimalFormat returns.
        DOUBLE_FORMATTER.setValueClass(Double.class);
        INTEGER_FORMATTER.setValueClass(Integer.class);
        // Built once here and shared by every bindComponent call; createBinder gives separate
        // instances.
        DEFAULT_BINDER = createBinder();
    }

    private Formatters() {}

    public static ComponentBinder createBinder() {
        final CompositeBinder binder = new CompositeBinder();
        binder.addBinder(new ColorSelectionBinder());
        binder.addBinder(new NullBinder());
        binder.addBinder(new CheckBoxBinder());
        binder.addBinder(new EnumBinder());
        binder.addBinder(new DimensionEditorBinder());
        binder.addBinder(new JSEditorPanelBinder());
        binder.addBinder(new ObjectChooserBinder());
        binder.addBinder(new SpinnerBinder());
        binder.addBinder(new ComboBoxBinder());
        binder.addBinder(new TextFieldBinder());
        binder.addBinder(new RichTextBinder());
        binder.addBinder(new TeXTextBinder());
        binder.addBinder(new ExpressionablePanelBinder());
        binder.addBinder(new TextAlignmentBinder());
        return binder;
    }

    public static boolean bindComponent(BeanModel model, String property, Component component) {
        return bindComponent(model, property, component, Collections.EMPTY_MAP);
    }

    public static boolean bindComponent(BeanModel model, String property, Component component, Map properties) {
        // Runs before the skip checks, so a component still gets its parameters when the property
        // is skipped or untyped.
        injectDependencies(component, properties);
        if (property.startsWith(SKIP_PROPERTY_PREFIX)) return false;
        if (null == model.getPropertyType(property)) return false;

        return DEFAULT_BINDER.bind(model, property, component);
    }

    /**
     * Only a ParameterTarget component receives the entries; each key must be a String or the cast
     * throws ClassCastException.
     */
    public static void injectDependencies(final Component component, Map dependencies) {
        for (Object o : dependencies.entrySet()) {
            Map.Entry e = (Map.Entry)o;
            String key = (String)e.getKey();
            Object value = e.getValue();

            if (component instanceof ParameterTarget) ((ParameterTarget)component).setParameter(key, value);
        }
    }
}
