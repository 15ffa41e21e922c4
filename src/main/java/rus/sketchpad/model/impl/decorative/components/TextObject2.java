/*
 * A text canvas object that also acts as a value object: it stores an arbitrary value and shows
 * either that value or a fixed rich-text format pattern, depending on the formatted flag. setText
 * routes the text through setValue before the superclass stores it. setValue compares values
 * null-safely and, on change, invalidates content and math, and layout when asked. value() yields
 * a number only for an Object[] whose first element is a Double, and NaN otherwise. The pattern
 * and both flags are saved and restored with the object.
 */
package rus.sketchpad.model.impl.decorative.components;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import app.canvas.factory.AbstractTextObject;
import app.math.interval.Interval;
import richtext.RichText;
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
public class TextObject2 extends AbstractTextObject implements IValueObject {

	private static final Log log = LogFactory.getLog(TextObject2.class);

	/**
	 * Starts as empty simple-mode text, which is also what a load without a "format" child keeps.
	 */
	private RichText formatPattern = RichText.create(TextMode.SIMPLE, "");
	private Object value;
	private boolean formatted = false;
	/**
	 * Only saved and restored in this class.
	 */
	private boolean lightweight = true;

	public TextObject2(TextComponent2 component, String uid, Vector2D start, ComponentStyle initialStyle, CanvasView view) {
		super(component, "expression", "Text", uid, initialStyle, view, start);
	}

	public TextObject2(TextComponent2 component, StorageReadNode node) throws StorageException {
		super(component, "expression", "Text", node);

		formatted = node.getChild("formatted").getBooleanOrDefault(formatted);
		lightweight = node.getChild("lightweight").getBooleanOrDefault(lightweight);

		// A stored format may be a RichText or a plain string; a string is wrapped as simple-mode
		// text, and any other stored type fails the String cast.
		Object fp = node.getChild("format").getObjectOrDefault(formatPattern);
		if (fp instanceof RichText) {
			setFormatPattern((RichText) fp);
		} else {
			setFormatPattern(RichText.create(TextMode.SIMPLE, (String)fp));
		}
	}

	public RichText getFormatPattern() {
		validate();
		return formatPattern;
	}

	public void setFormatPattern(RichText formatPattern) {
		this.formatPattern = formatPattern;
		// REPARSE is requested because getText may return this pattern directly.
		invalidate(UpdateType.REPARSE);
	}

	@Override
	public RichText getText() {
		validate();

		// With formatted set, the value is not shown at all. Otherwise a RichText value is
		// returned as is, and any other value goes through String.valueOf, so 3.5 is parsed as
		// "3.5" and null as "null", using the object's names resolver and formatter.
		if (formatted) {
			return formatPattern;
		} else {
			if (value instanceof RichText) {
				return (RichText)value;
			} else {
				return RichText.parseWithResolver(String.valueOf(value), getNamesResolver(), getObjectFormatter());
			}
		}
	}

	@Override
	public void setText(RichText text) {
		// The value is updated first with a layout update requested, then the superclass stores
		// the text.
		setValue(text, true);
		super.setText(text);
	}

	public Object getValue() {
		validate();
		return value;
	}

	public Interval getDefinitionInterval() {
		return Interval.unbounded();
	}

	public ScriptSource getSource() {
		// Uses the object's own uid as the expression, so scripts refer to the text object by its
		// uid.
		return ScriptSource.ofExpression(getUid());
	}

	public String getVariableName() {
		return "x";
	}

	public boolean hasValue() {
		return true;
	}

	public double value() {
		if (hasValue() && (getValue() instanceof Object[])) {
			// Expects the value to be an Object[] whose first element is a Double; values of
			// any other type give NaN.
			return (Double) ((Object[]) getValue())[0];
		}
		return Double.NaN;
	}

	public double eval(double x) {
		return value();
	}

	public Double eval(Object... args) {
		return value();
	}

	public void setValue(Object value, boolean updateLayout) {
		// Setting an equal value, including null onto null, changes nothing and invalidates
		// nothing.
		if (!IoUtils.nullSafeEquals(value, this.value)) {
			this.value = value;

			if (updateLayout) {
				// Layout is invalidated only on request, while content and math are invalidated on
				// every change.
				invalidate(UpdateType.LAYOUT_SIZE);
			}
			invalidate(InvalidationFlags.CONTENT);
			invalidate(InvalidationFlags.MATH);
		}
	}

	public boolean isFormatted() {
		validate();
		return formatted;
	}

	public void setFormatted(boolean formatted) {
		// Invalidates only on an actual change, with REPARSE, since getText switches between the
		// pattern and the value.
		if (formatted != this.formatted) {
			this.formatted = formatted;
			invalidate(UpdateType.REPARSE);
		}
	}

	@Override
	public void save(StorageWriteNode root) throws StorageException {
		super.save(root);

		if (formatPattern == null) {
			// A null pattern is saved as an empty string, which the loader wraps back into
			// simple-mode text.
			root.createChild("format").setString("");
		} else {
			root.createChild("format").put(formatPattern);
		}

		root.createChild("formatted").setBoolean(formatted);

		root.createChild("lightweight").setBoolean(lightweight);
	}
}
