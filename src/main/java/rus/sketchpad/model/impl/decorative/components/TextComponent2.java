/*
 * Implements the component kind for text, expression and text-input-field objects and for their
 * glue objects. load uses a node's "type" attribute to build the matching object, glue or
 * template. createController and getRenderer choose by object class, and a TextObject2 uses its
 * own controller as its renderer. findTemplate picks construction defaults by object and glue
 * type. castAs converts the values of TextObject, IValueObject and TextGlue objects to a requested
 * class. The nested ExpressionTemplate stores expression defaults; its storage constructor and
 * save persist them, and setup copies the text parts, show flags, attribute sets, alignment and
 * default expression onto a TextObject's ExpressionGlue.
 */
package rus.sketchpad.model.impl.decorative.components;

import gnu.trove.THashSet;

import java.util.Set;

import app.canvas.factory.ParentMetadata;
import rus.sketchpad.control.SheetController;
import rus.sketchpad.control.impl.canvascontrollers.ComponentContentController;
import rus.sketchpad.control.impl.canvascontrollers.TextCanvasController;
import rus.sketchpad.control.impl.canvascontrollers.TextEditController;
import rus.sketchpad.gui.TypeDescription;
import rus.sketchpad.helpers.AttributeSet2;
import rus.sketchpad.helpers.scripting.ScriptSource;
import rus.sketchpad.model.AngleMU;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IParentMetadata;
import rus.sketchpad.model.IValueObject;
import rus.sketchpad.storage.ConstructionDefaults;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.view.CanvasView;
import rus.sketchpad.view.ObjectRenderer;
import rus.sketchpad.view.styles.ComponentStyle;
import sketchpad.elements.ComponentTemplate;

public class TextComponent2 extends rus.sketchpad.model.impl.decorative.components.ComponentKind {

    public static final String TEXT_NAME = "Text";
    public static final String TEXT_INPUT_FIELD_NAME = "TextInputField";
    public static final String FACTORY_TYPE_ID = "component-text";
    public static final String TEXT_INPUT_FIELD_FACTORY_TYPE_ID = "component-text-input-field";
    public static final String TEXT_TYPE_ID = "text";
    public static final String EXPRESSION_GLUE_TYPE_ID = "expression-glue";
    public static final String EXPRESSION_TYPE_ID = "expression";
    public static final String EXPRESSION_GLUE_NEW_TYPE_ID = "expression-glue-new";
    /**
     * Although deprecated, this id is still registered in TYPE_IDS and still loaded as
     * ExpressionDelegateGlue.
     */
    @Deprecated public static final String EXPRESSION_DELEGATE_GLUE_TYPE_ID = "expression-delegate-glue";
    public static final String TEXT_INPUT_FIELD_TYPE_ID = "text-input-field";
    /**
     * Filled by the static block with the seven ids that load dispatches on, then passed to the
     * superclass.
     */
    private static final Set TYPE_IDS = new THashSet(10);

    static {
        TYPE_IDS.add(TEXT_TYPE_ID);
        TYPE_IDS.add(EXPRESSION_TYPE_ID);
        TYPE_IDS.add(EXPRESSION_GLUE_TYPE_ID);
        TYPE_IDS.add(EXPRESSION_GLUE_NEW_TYPE_ID);
        TYPE_IDS.add(EXPRESSION_DELEGATE_GLUE_TYPE_ID);
        TYPE_IDS.add(TEXT_INPUT_FIELD_TYPE_ID);
        TYPE_IDS.add(ExpressionTemplate.TYPE_ID);
    }

    public TextComponent2() {
        super(TEXT_NAME, FACTORY_TYPE_ID, TYPE_IDS);
    }

    @Override
    public SheetController createController(ICanvasObject object) {
        if (object instanceof TextObject) {
            return new TextCanvasController(this, (TextObject) object);
        } else if (object instanceof TextInputField) {
            return new TextEditController(this, (TextInputField) object);
        } else if (object instanceof TextObject2) {
            return new ComponentContentController(this, (TextObject2) object);
        } else {
            throw new UnsupportedOperationException("Can't create controller for text component object " + object.toString());
        }
    }

    @Override
    public ObjectRenderer getRenderer(ICanvasObject object) {
        if (object instanceof TextObject2) {
            return (ComponentContentController) ((TextObject2) object).getController();
        } else {
            return super.getRenderer(object);
        }
    }

    /**
     * Glue types are built from the node alone, while text objects also receive this component.
     * Any type outside the seven registered ids throws IllegalArgumentException naming it.
     */
    public Object load(StorageReadNode node) throws StorageException {
        String type = node.getAttribute("type");
        if (TEXT_TYPE_ID.equals(type)) {
            return new TextObject(this, node);
        } else if (EXPRESSION_GLUE_TYPE_ID.equals(type)) {
            return new ExpressionGlue(node);
        } else if (EXPRESSION_GLUE_NEW_TYPE_ID.equals(type)) {
            return new ExpressionGlue2(node);
        } else if (EXPRESSION_DELEGATE_GLUE_TYPE_ID.equals(type)) {
            return new ExpressionDelegateGlue(node);
        } else if (EXPRESSION_TYPE_ID.equals(type)) {
            return new TextObject2(this, node);
        } else if (TEXT_INPUT_FIELD_TYPE_ID.equals(type)) {
            return new TextInputField(this, node);
        } else if (ExpressionTemplate.TYPE_ID.equals(type)) {
            return new ExpressionTemplate(node);
        } else {
            throw new IllegalArgumentException("Unknown type '" + type + "'");
        }
    }

    /**
     * A TextObject gets the expression template if its glue is an ExpressionGlue, and the plain
     * text template otherwise. Every other object, not only input fields, gets the text-input
     * template.
     */
    public ConstructionDefaults.Template findTemplate(ConstructionDefaults constructionDefaults, ICanvasObject object) {
        if (object instanceof TextObject) {
            if (object.getGlue() instanceof ExpressionGlue) {
                return constructionDefaults.getExpressionTemplate();
            } else {
                return constructionDefaults.getTextTemplate();
            }
        } else {
            return constructionDefaults.getTextInputTemplate();
        }
    }

    @Override
    public IParentMetadata getParentMetadata(ICanvasObject object, int parentNumber) {
        if (object instanceof TextObject) {
            return new ParentMetadata(object.getParentType(parentNumber), false, true);
        } else {
            return super.getParentMetadata(object, parentNumber);
        }
    }

    @Override
    public Object castAs(ICanvasObject object, Class type) {
        if (object instanceof TextObject) {
            TextObject it = (TextObject) object;
            // The value must be an Object[] whose first element is the payload, the same slot that
            // TextObject.value() reads. Any other value type throws ClassCastException.
            Object[] values = (Object[]) it.getValue();
            // A null type, or a type that already fits element 0, returns the element unchanged.
            if (type == null || type.isInstance(values[0])) {
                return values[0];
            } else if (type.isPrimitive()) {
                if (values[0] instanceof Number) {
                    final Number number = (Number) values[0];
                    if (double.class == type || Double.class == type) {
                        return number.doubleValue();
                    } else if (int.class == type || Integer.class == type) {
                        return number.intValue();
                    } else if (float.class == type || Float.class == type) {
                        return number.floatValue();
                    } else if (long.class == type || Long.class == type) {
                        return number.longValue();
                    } else if (boolean.class == type || Boolean.class == type) {
                        return number.doubleValue() > 0;
                    } else {
                        return null;
                    }
                }
                // non-numeric values fall back to the result below
            } else if (type == String.class) {
                // Formatted objects answer with getText(), while unformatted ones return the raw
                // element 0, which need not be a String.
                if (it.isFormatted()) {
                    return it.getText();
                } else {
                    return values[0];
                }
            }
        } else if (object instanceof IValueObject) {
            // Used only when hasValue is true; otherwise control falls to super.castAs. Narrowing
            // uses Java casts, so a value of 2.9 gives 2 as int and as long. Booleans are true
            // only for values above zero, and any other requested type gets null.
            IValueObject it = (IValueObject) object;
            if (it.hasValue()) {
                final double value = it.value();

                // A null type or Number.class both receive the boxed Double.
                if (type == null || double.class == type || Double.class == type || Number.class == type) {
                    return value;
                } else if (int.class == type || Integer.class == type) {
                    return (int) value;
                } else if (float.class == type || Float.class == type) {
                    return (float) value;
                } else if (long.class == type || Long.class == type) {
                    return (long) value;
                } else if (boolean.class == type || Boolean.class == type) {
                    return value > 0;
                } else return null;
            }
        } else if (object instanceof TextGlue) {
            // A plain TextGlue converts only to String, through getText.
            TextGlue it = (TextGlue) object;
            if (type == String.class) {
                return it.getText();
            }
        }
        // Reached for other objects and for requests not answered above.
        return super.castAs(object, type);
    }

    @TypeDescription(description = "/rus/sketchpad/model/impl/decorative/components/expression-template.xml")
    public static class ExpressionTemplate extends ComponentTemplate {
        public static final String TYPE_ID = "expression-template";
        /**
         * prefix, the result pattern and suffix have no initial values. The first constructor
         * takes them as arguments, and the storage constructor reads them without a fallback.
         */
        private String prefix;
        private String resultFormatPattern;
        private String suffix;

        private boolean showPrefix = true;
        private boolean showFormula = true;
        private boolean showResult = true;
        private boolean showSuffix = true;

        /**
         * Restored with true as the fallback and written by save.
         */
        private boolean lightweight = true;

        /**
         * Final sets, filled in place by load and copied into a glue by setup, never reassigned.
         */
        private final AttributeSet2 prefixAttributes = new AttributeSet2();
        private final AttributeSet2 formulaAttributes = new AttributeSet2();
        private final AttributeSet2 resultAttributes = new AttributeSet2();
        private final AttributeSet2 suffixAttributes = new AttributeSet2();

        private String defaultExpression = "";

        /**
         * All four formats start with the same MessageFormat pattern. It prints one fractional
         * digit and uses the Unicode minus sign for negatives, so 3.14159 gives "3.1" and -2 gives
         * "−2.0".
         */
        private String distanceFormat = "{0,number,0.0;'\u2212'0.0}";
        private String distanceUnits = "cm";
        private String areaFormat = "{0,number,0.0;'\u2212'0.0}";
        private String areaUnits = "sq. cm";
        private String angleFormat = "{0,number,0.0;'\u2212'0.0}";
        /**
         * Angles default to radians; save stores the enum through put, and load casts it back.
         */
        private AngleMU angleUnits = AngleMU.RADIAN;
        private String calculationFormat = "{0,number,0.0;'\u2212'0.0}";

        /**
         * The arguments come in the order pattern, suffix, prefix, which is not the order the
         * fields are declared in, so callers must match it.
         */
        public ExpressionTemplate(ComponentStyle style, CanvasView view, String pattern, String suffix, String prefix) {
            super(style, view);
            this.resultFormatPattern = pattern;
            this.suffix = suffix;
            this.prefix = prefix;
        }

        /**
         * The text parts and show flags are read with no default argument. default-expression, the
         * formats, units and lightweight pass their initial values as defaults.
         */
        public ExpressionTemplate(StorageReadNode node) throws StorageException {
            super(node);
            this.resultFormatPattern = node.getChild("result-format-pattern").getString();
            this.suffix = node.getChild("suffix").getString();
            this.prefix = node.getChild("prefix").getString();
            this.defaultExpression = node.getChild("default-expression").getString(defaultExpression);
            this.showPrefix = node.getChild("show-prefix").getBoolean();
            this.showFormula = node.getChild("show-formula").getBoolean();
            this.showResult = node.getChild("show-result").getBoolean();
            this.showSuffix = node.getChild("show-suffix").getBoolean();
            this.prefixAttributes.load(node.getChild("prefix-attributes"));
            this.formulaAttributes.load(node.getChild("formula-attributes"));
            this.resultAttributes.load(node.getChild("result-attributes"));
            this.suffixAttributes.load(node.getChild("suffix-attributes"));
            this.distanceFormat = node.getChild("distance-format").getString(distanceFormat);
            this.distanceUnits = node.getChild("distance-units").getString(distanceUnits);
            this.areaFormat = node.getChild("area-format").getString(areaFormat);
            this.areaUnits = node.getChild("area-units").getString(areaUnits);
            this.angleFormat = node.getChild("angle-format").getString(angleFormat);
            // The stored object is cast back to AngleMU, and the current radian value is the
            // fallback.
            this.angleUnits = (AngleMU) node.getChild("angle-units").getObjectOrDefault(angleUnits);
            this.calculationFormat = node.getChild("calculation-format").getString(calculationFormat);
            this.lightweight = node.getChild("lightweight").getBooleanOrDefault(true);
        }

        public String getDistanceFormat() {
            return distanceFormat;
        }

        public void setDistanceFormat(String distanceFormat) {
            this.distanceFormat = distanceFormat;
        }

        public String getDistanceUnits() {
            return distanceUnits;
        }

        public void setDistanceUnits(String distanceUnits) {
            this.distanceUnits = distanceUnits;
        }

        public String getAreaFormat() {
            return areaFormat;
        }

        public void setAreaFormat(String areaFormat) {
            this.areaFormat = areaFormat;
        }

        public String getAreaUnits() {
            return areaUnits;
        }

        public void setAreaUnits(String areaUnits) {
            this.areaUnits = areaUnits;
        }

        public String getAngleFormat() {
            return angleFormat;
        }

        public void setAngleFormat(String angleFormat) {
            this.angleFormat = angleFormat;
        }

        public AngleMU getAngleUnits() {
            return angleUnits;
        }

        public void setAngleUnits(AngleMU angleUnits) {
            this.angleUnits = angleUnits;
        }

        public String getCalculationFormat() {
            return calculationFormat;
        }

        public void setCalculationFormat(String calculationFormat) {
            this.calculationFormat = calculationFormat;
        }

        public String getPrefix() {
            return prefix;
        }

        public void setPrefix(String prefix) {
            this.prefix = prefix;
        }

        public String getResultFormatPattern() {
            return resultFormatPattern;
        }

        public void setResultFormatPattern(String resultFormatPattern) {
            this.resultFormatPattern = resultFormatPattern;
        }

        public String getSuffix() {
            return suffix;
        }

        public void setSuffix(String suffix) {
            this.suffix = suffix;
        }

        public boolean isShowPrefix() {
            return showPrefix;
        }

        public void setShowPrefix(boolean showPrefix) {
            this.showPrefix = showPrefix;
        }

        public boolean isShowFormula() {
            return showFormula;
        }

        public void setShowFormula(boolean showFormula) {
            this.showFormula = showFormula;
        }

        public boolean isShowResult() {
            return showResult;
        }

        public void setShowResult(boolean showResult) {
            this.showResult = showResult;
        }

        public boolean isShowSuffix() {
            return showSuffix;
        }

        public void setShowSuffix(boolean showSuffix) {
            this.showSuffix = showSuffix;
        }

        /**
         * All four attribute getters return the live sets, so a caller's edits change this
         * template directly.
         */
        public AttributeSet2 getPrefixAttributes() {
            return prefixAttributes;
        }

        public AttributeSet2 getFormulaAttributes() {
            return formulaAttributes;
        }

        public AttributeSet2 getResultAttributes() {
            return resultAttributes;
        }

        public AttributeSet2 getSuffixAttributes() {
            return suffixAttributes;
        }

        public boolean isLightweight() {
            return lightweight;
        }

        public void setLightweight(boolean lightweight) {
            this.lightweight = lightweight;
        }

        public String getDefaultExpression() {
            return defaultExpression;
        }

        public void setDefaultExpression(String defaultExpression) {
            this.defaultExpression = defaultExpression;
        }

        @Override
        public void setup(ICanvasObject object) {
            super.setup(object);
            final ExpressionGlue glue = (ExpressionGlue) ((TextObject) object).getGlue();
            glue.setResultFormatPattern(resultFormatPattern);
            glue.setSuffix(suffix);
            glue.setPrefix(prefix);
            glue.setShowPrefix(showPrefix);
            glue.setShowFormula(showFormula);
            glue.setShowResult(showResult);
            glue.setShowSuffix(showSuffix);
            glue.getPrefixAttributes().copyFrom(prefixAttributes);
            glue.getFormulaAttributes().copyFrom(formulaAttributes);
            glue.getResultAttributes().copyFrom(resultAttributes);
            glue.getSuffixAttributes().copyFrom(suffixAttributes);
            glue.setAlignment(getAlignment());
            // The default expression becomes the glue's scriptlet source, wrapped by
            // ScriptSource.ofExpression.
            glue.setScriptletSource(ScriptSource.ofExpression(defaultExpression));
        }

        @Override
        public String getTypeID() {
            return TYPE_ID;
        }

        @Override
        public void save(StorageWriteNode node) throws StorageException {
            // After the superclass content, this writes every child the storage constructor reads,
            // including lightweight and default-expression.
            super.save(node);
            node.createChild("result-format-pattern").setString(resultFormatPattern);
            node.createChild("suffix").setString(suffix);
            node.createChild("prefix").setString(prefix);
            node.createChild("show-prefix").setBoolean(showPrefix);
            node.createChild("show-formula").setBoolean(showFormula);
            node.createChild("show-result").setBoolean(showResult);
            node.createChild("show-suffix").setBoolean(showSuffix);
            prefixAttributes.save(node.createChild("prefix-attributes"));
            formulaAttributes.save(node.createChild("formula-attributes"));
            resultAttributes.save(node.createChild("result-attributes"));
            suffixAttributes.save(node.createChild("suffix-attributes"));
            node.createChild("lightweight").setBoolean(lightweight);
            node.createChild("distance-format").setString(distanceFormat);
            node.createChild("distance-units").setString(distanceUnits);
            node.createChild("area-format").setString(areaFormat);
            node.createChild("area-units").setString(areaUnits);
            node.createChild("angle-format").setString(angleFormat);
            node.createChild("angle-units").put(angleUnits);
            node.createChild("calculation-format").setString(calculationFormat);
            node.createChild("default-expression").setString(defaultExpression);
        }

        @Override
        public void setup(Object object) {
            // The Object overload forwards to the ICanvasObject version, and a non-ICanvasObject
            // argument throws ClassCastException.
            setup((ICanvasObject) object);
        }
    }
}
