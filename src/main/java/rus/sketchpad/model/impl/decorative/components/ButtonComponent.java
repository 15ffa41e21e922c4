/*
 * Defines the component kind that owns button, checkbox and parameter canvas objects. A static set
 * of type ids is handed to the superclass at construction. load picks the object class from a
 * node's "type" attribute, createController pairs each object with its controller, and castAs
 * turns checkbox and parameter objects into Boolean or numeric values before deferring to the
 * superclass. The nested ParameterTemplate holds default settings for parameter objects. It reads
 * and writes them under matching storage child names, and setup copies them onto a
 * ParameterObject.
 */
package rus.sketchpad.model.impl.decorative.components;

import gnu.trove.THashSet;

import java.awt.Font;
import java.util.Set;

import rus.sketchpad.control.impl.canvascontrollers.ButtonComponentController;
import rus.sketchpad.control.impl.canvascontrollers.CheckboxController;
import rus.sketchpad.control.impl.canvascontrollers.ComponentResizeController;
import rus.sketchpad.control.impl.canvascontrollers.ParameterSpinnerController;
import rus.sketchpad.gui.TypeDescription;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.storage.ConstructionDefaults;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.view.CanvasView;
import rus.sketchpad.view.styles.ComponentStyle;
import sketchpad.elements.ComponentTemplate;

public class ButtonComponent extends rus.sketchpad.model.impl.decorative.components.ComponentKind {

    public static final String FACTORY_TYPE_ID = "component-button";
    public static final String BUTTON_NAME = "Button";
    public static final String CHECKBOX_NAME = "Checkbox";
    public static final String PARAMETER_NAME = "Parameter";

    public static final String BUTTON_TYPE_ID = "button";
    public static final String CHECKBOX_TYPE_ID = "checkbox";
    public static final String PARAMETER_TYPE_ID = "parameter";
    public static final String SIMPLE_BUTTON_TYPE_ID = "simple-button";
    public static final String ANIMATE_BUTTON_TYPE_ID = "animate-button";

    /**
     * Filled once in the static block below and passed to the superclass. It holds the same six
     * ids that load dispatches on.
     */
    private static final Set TYPE_IDS = new THashSet(10);

    /**
     * Boxed constants that castAs returns when a checkbox is read as a Number: a selected checkbox
     * gives ONE and an unselected one gives ZERO.
     */
    @SuppressWarnings({"UnaryPlus"})
    public static final Double ONE = +1.0;
    @SuppressWarnings({"UnaryPlus"})
    public static final Double ZERO = +0.0;


    static {
        TYPE_IDS.add(BUTTON_TYPE_ID);
        TYPE_IDS.add(CHECKBOX_TYPE_ID);
        TYPE_IDS.add(PARAMETER_TYPE_ID);
        TYPE_IDS.add(SIMPLE_BUTTON_TYPE_ID);
        TYPE_IDS.add(ANIMATE_BUTTON_TYPE_ID);
        TYPE_IDS.add(ParameterTemplate.TYPE_ID);
    }

    public ButtonComponent() {
        super(BUTTON_NAME, FACTORY_TYPE_ID, TYPE_IDS);
    }

    @Override
    public ComponentResizeController createController(ICanvasObject object) {
        // The checks run in order, CheckboxObject first and then ButtonObject. Every other object
        // reaches the last branch, which casts to ParameterObject, so any other kind of object
        // throws ClassCastException there.
        if (object instanceof CheckboxObject) {
            return new CheckboxController(this, (CheckboxObject) object);
        } else if (object instanceof ButtonObject) {
            ButtonObject buttonObject = (ButtonObject) object;
            return new ButtonComponentController(this, buttonObject);
        } else {
            return new ParameterSpinnerController(this, (ParameterObject) object);
        }
    }

    /**
     * Each of the six registered ids maps to exactly one constructor. Any other value ends in
     * IllegalArgumentException naming it; comparing with constant.equals also handles a null type.
     */
    public Object load(StorageReadNode node) throws StorageException {
        String type = node.getAttribute("type");
        if (BUTTON_TYPE_ID.equals(type)) {
            return new ButtonObject(this, node);
        } else if (CHECKBOX_TYPE_ID.equals(type)) {
            return new CheckboxObject(this, node);
        } else if (SIMPLE_BUTTON_TYPE_ID.equals(type)) {
            return new SimpleButton(this, node);
        } else if (PARAMETER_TYPE_ID.equals(type)) {
            return new ParameterObject(this, node);
        } else if (ANIMATE_BUTTON_TYPE_ID.equals(type)) {
            return new AnimateButtonObject(this, node);
        } else if (ParameterTemplate.TYPE_ID.equals(type)) {
            // The template is built from the node alone, without this component, unlike the canvas
            // objects above.
            return new ParameterTemplate(node);
        } else {
            throw new IllegalArgumentException("Unknown type '" + type + "'");
        }
    }

    /**
     * Only parameter objects get the parameter template. Buttons, checkboxes and any other object
     * get the button template.
     */
    public ConstructionDefaults.Template findTemplate(ConstructionDefaults constructionDefaults, ICanvasObject object) {
        if (object instanceof ParameterObject) {
            return constructionDefaults.getParameterTemplate();
        } else {
            return constructionDefaults.getButtonTemplate();
        }
    }

    @Override
    public Object castAs(ICanvasObject object, Class type) {
        if (object instanceof CheckboxObject) {
            CheckboxObject checkboxObject = (CheckboxObject) object;
            // A null type means no preference, so the selection state comes back as a boxed
            // Boolean.
            if (type == null || type == Boolean.class || type == boolean.class) {
                return checkboxObject.isSelected();
            } else if (type == Number.class) {
                if (checkboxObject.isSelected()) {
                    return ONE;
                } else {
                    return ZERO;
                }
            }
        } else if (object instanceof ParameterObject) {
            ParameterObject parameterObject = (ParameterObject) object;
            // Accepts null, Number or any subclass of it, and four primitive classes. The value is
            // returned exactly as getValue gives it, with no conversion to the requested type
            // here.
            if (type == null || Number.class.isAssignableFrom(type) || double.class == type || float.class == type || int.class == type
                    || long.class == type) {
                return parameterObject.getValue();
            }
        }
        // Reached for other objects, and for requested types not handled above.
        return super.castAs(object, type);
    }

    @TypeDescription(description = "/rus/sketchpad/model/impl/decorative/components/parameter-template.xml")
    public static class ParameterTemplate extends ComponentTemplate {
        public static final String TYPE_ID = "parameter-template";
        private boolean showMeasureUnits = true;
        private boolean showParameterName = true;
        private boolean showParameterValue = true;
        private String measureUnits = "";
        /**
         * An exponent of ten, not a step itself. setup turns it into a step of 10^changingDigit,
         * so the default -1 gives 0.1 and 0 gives 1.
         */
        private int changingDigit = -1;
        private int fractionDigits = 1;
        private double maxValue = 5;
        private double minValue = -5;

        public ParameterTemplate(ComponentStyle style, CanvasView view) {
            super(style, view);
        }

        /**
         * Each read passes the field's initial value as its default argument, for example 1 for
         * fraction-digits and -5 and 5 for the range.
         */
        public ParameterTemplate(StorageReadNode node) throws StorageException {
            super(node);
            this.changingDigit = node.getChild("changing-digit").getInt(changingDigit);
            this.fractionDigits = node.getChild("fraction-digits").getInt(fractionDigits);
            this.measureUnits = node.getChild("measure-units").getString(measureUnits);
            this.showMeasureUnits = node.getChild("show-measure-units").getBooleanOrDefault(showMeasureUnits);
            this.showParameterName = node.getChild("show-parameter-name").getBooleanOrDefault(showParameterName);
            this.showParameterValue = node.getChild("show-parameter-value").getBooleanOrDefault(showParameterValue);
            setMinValue(node.getChild("min-value").getDoubleOrDefault(minValue));
            setMaxValue(node.getChild("max-value").getDoubleOrDefault(maxValue));
        }

        @Override
        public void setup(ICanvasObject object) {
            super.setup(object);

            // The cast means only ParameterObject is accepted. Any other object throws
            // ClassCastException after super.setup has already run.
            ParameterObject parameter = (ParameterObject) object;
            parameter.setMinValue(minValue);
            parameter.setMaxValue(maxValue);
            parameter.setFractionDigits(fractionDigits);
            parameter.setMeasureUnits(measureUnits);
            // For example, changingDigit -1 gives Math.pow(10, -1) = 0.1, and 2 gives 100.0.
            parameter.setStepSize(Math.pow(10, changingDigit));
            parameter.setShowMeasureUnits(showMeasureUnits);
            parameter.setShowParameterName(showParameterName);
            parameter.setShowParameterValue(showParameterValue);
            // The font is replaced only when the template is bold or italic; otherwise the
            // parameter keeps the style super.setup left. The flags are OR-ed into a style mask:
            // bold alone gives Font.BOLD, and both give BOLD|ITALIC. That mask derives a font from
            // this template's style font, which is then set on the parameter's style.
            if (isBold() || isItalic()) {
                int fstyle = Font.PLAIN;
                if (isBold()) fstyle |= Font.BOLD;
                if (isItalic()) fstyle |= Font.ITALIC;
                final Font font = ((ComponentStyle) getStyle()).getFont().deriveFont(fstyle);
                ((ComponentStyle) parameter.getStyle()).setFont(font);
            }
        }

        @Override
        public String getTypeID() {
            return TYPE_ID;
        }

        public double getMaxValue() {
            return maxValue;
        }

        public void setMaxValue(double maxValue) {
            this.maxValue = maxValue;
        }

        public double getMinValue() {
            return minValue;
        }

        public void setMinValue(double minValue) {
            this.minValue = minValue;
        }

        public boolean isShowMeasureUnits() {
            return showMeasureUnits;
        }

        public void setShowMeasureUnits(boolean showMeasureUnits) {
            this.showMeasureUnits = showMeasureUnits;
        }

        public boolean isShowParameterName() {
            return showParameterName;
        }

        public void setShowParameterName(boolean showParameterName) {
            this.showParameterName = showParameterName;
        }

        public boolean isShowParameterValue() {
            return showParameterValue;
        }

        public void setShowParameterValue(boolean showParameterValue) {
            this.showParameterValue = showParameterValue;
        }

        public String getMeasureUnits() {
            return measureUnits;
        }

        public void setMeasureUnits(String measureUnits) {
            this.measureUnits = measureUnits;
        }

        public int getChangingDigit() {
            return changingDigit;
        }

        public void setChangingDigit(int changingDigit) {
            this.changingDigit = changingDigit;
        }

        public int getFractionDigits() {
            return fractionDigits;
        }

        public void setFractionDigits(int fractionDigits) {
            this.fractionDigits = fractionDigits;
        }

        @Override
        public void save(StorageWriteNode node) throws StorageException {
            // After the superclass content, this writes the same eight child names the storage
            // constructor reads, so a saved template reloads with the same values.
            super.save(node);
            node.createChild("changing-digit").setInt(changingDigit);
            node.createChild("fraction-digits").setInt(fractionDigits);
            node.createChild("measure-units").setString(measureUnits);
            node.createChild("show-measure-units").setBoolean(showMeasureUnits);
            node.createChild("show-parameter-name").setBoolean(showParameterName);
            node.createChild("show-parameter-value").setBoolean(showParameterValue);
            node.createChild("min-value").setDouble(minValue);
            node.createChild("max-value").setDouble(maxValue);
        }

        @Override
        public void setup(Object object) {
            // The Object overload forwards to the ICanvasObject version. An argument that is not
            // an ICanvasObject throws ClassCastException.
            setup((ICanvasObject) object);
        }
    }
}
