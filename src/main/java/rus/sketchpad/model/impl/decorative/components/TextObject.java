/*
 * Implements a text canvas object that also serves as a value source. It keeps an arbitrary value
 * (initially its text), a rich-text format pattern and a formatted flag, and buildText displays
 * either the pattern or the value. It reports a number only when its glue is an ExpressionGlue,
 * reading element 0 of an Object[] value, and gives NaN otherwise. Setters mark changes through
 * invalidate with reparse, layout-size, content and math flags. The pattern, value and formatted
 * getters call validate before reading. Storage adds the format, formatted and lightweight
 * children to the superclass content.
 */
package rus.sketchpad.model.impl.decorative.components;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import richtext.RichText;
import app.math.interval.Interval;
import rus.sketchpad.gui.TypeDescription;
import rus.sketchpad.helpers.IoUtils;
import rus.sketchpad.helpers.scripting.ScriptSource;
import rus.sketchpad.model.IValueObject;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.view.CanvasView;
import rus.sketchpad.view.TextMode;
import rus.sketchpad.view.styles.ComponentStyle;

@TypeDescription(description = "/rus/sketchpad/model/impl/decorative/components/TextObject.xml")
public class TextObject extends TextGlue implements IValueObject {

    private static final Log log = LogFactory.getLog(TextObject.class);
    /**
     * Starts as an empty simple-mode pattern. Loading replaces it, and save writes it back.
     */
    private RichText formatPattern = RichText.create(TextMode.SIMPLE, "");


    /**
     * Set to the text at construction, and setText later stores a RichText here. value() and
     * castAs read it as an Object[] whose element 0 is the payload.
     */
    private Object value;

    private boolean formatted = false;
    private boolean lightweight = true;

    public TextObject(TextComponent2 component, String s, Vector2D vector2D, ComponentStyle attributes, CanvasView canvasContext) {
        super(component, "text", "Text", s, vector2D, attributes, canvasContext);
        // The value starts as the text field the superclass constructor has just set.
        value = text;
    }

    public TextObject(final TextComponent2 component, StorageReadNode node) throws StorageException {
        super(component, "text", "Text", node);
        formatted = node.getChild("formatted").getBooleanOrDefault(false);
        lightweight = node.getChild("lightweight").getBooleanOrDefault(true);
        // The format child may hold a RichText or a plain String, and a String is wrapped in
        // simple mode. Going through setFormatPattern also invalidates for a reparse.
        final Object format = node.getChild("format").getObjectOrDefault(formatPattern);
        if (format instanceof RichText) {
            setFormatPattern((RichText) format);
        } else {
            setFormatPattern(RichText.create(TextMode.SIMPLE, (String) format));
        }
        // Assigned last, so the value is the text the superclass read from the node.
        value = text;
    }

    public RichText getFormatPattern() {
        validate();
        return formatPattern;
    }

    public void setFormatPattern(final RichText pattern) {
        this.formatPattern = pattern;
        invalidate(UpdateType.REPARSE);
    }

    // formatted text shows the pattern, otherwise the current value is displayed
    @Override
    protected RichText buildText() {
        // Formatted mode wins. Otherwise a RichText value is shown as is, and any other value is
        // turned into a string and parsed with this object's resolver and formatter, so a null
        // value shows as "null".
        if (formatted) return formatPattern;
        if (value instanceof RichText) return (RichText) value;
        return RichText.parseWithResolver(String.valueOf(value), getNamesResolver(), getObjectFormatter());
    }

    @Override
    public void setText(RichText pattern) {
        // Stores the pattern as the value and invalidates layout before the superclass update. If
        // the pattern equals the current value, setValue returns early, but super.setText still
        // runs.
        setValue(pattern, true);
        super.setText(pattern);
    }

    public Object getValue() {
        validate();
        return value;
    }

    public Interval getDefinitionInterval() {
        return Interval.unbounded();
    }

    public ScriptSource getSource() {
        return ScriptSource.ofExpression(getUid());
    }

    public String getVariableName() {
        return "x";
    }

    public boolean hasValue() {
        // Depends only on the glue kind, not on whether a value is set; value() adds the null
        // check.
        return getGlue() instanceof ExpressionGlue;
    }

    public double value() {
        if (hasValue() && value != null) {
            // Assumes an Object[] with a Double at index 0, so a value of {3.5} gives 3.5. Any
            // other shape throws ClassCastException. getValue calls validate before reading.
            return ((Double) ((Object[]) getValue())[0]).doubleValue();
        } else {
            return Double.NaN;
        }
    }

    public double eval(double x) {
        // Both eval overloads ignore their arguments, so the object acts as a constant function of
        // x over the unbounded interval.
        return value();
    }

    public Double eval(Object... nodes) {
        return value();
    }

    public void setValue(final Object value, boolean affectsLayout) {
        // A value equal to the current one, compared null-safely, is a no-op with no invalidation.
        // Otherwise content and math are always invalidated, and layout size only when
        // affectsLayout is true.
        if (IoUtils.nullSafeEquals(value, this.value)) return;
        this.value = value;
        if (affectsLayout) invalidate(UpdateType.LAYOUT_SIZE);
        invalidate(InvalidationFlags.CONTENT);
        invalidate(InvalidationFlags.MATH);
    }

    public boolean isFormatted() {
        validate();
        return formatted;
    }

    public void setFormatted(boolean formatted) {
        // Only a real change triggers a reparse.
        if (formatted != this.formatted) {
            this.formatted = formatted;
            invalidate(UpdateType.REPARSE);
        }
    }

    @Override
    protected boolean usesPreferredSize() {
        return getGlue() instanceof ExpressionGlue;
    }

    @Override
    public void save(StorageWriteNode node) throws StorageException {
        super.save(node);
        // A null pattern is written as an empty string, which the storage constructor wraps back
        // into a simple-mode RichText.
        if (formatPattern == null) {
            node.createChild("format").setString("");
        } else {
            node.createChild("format").put(formatPattern);
        }
        node.createChild("formatted").setBoolean(formatted);
        node.createChild("lightweight").setBoolean(lightweight);
    }

}
