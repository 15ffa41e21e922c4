/*
 * A canvas slider that exposes its current value as a constant function through IValueObject. Its
 * range and its script name come from a ParameterObject reached through its glue, which must be a
 * SliderParameterGlue or getParameter throws. Display settings (orientation, extent, ticks, track,
 * labels) are fields whose setters call invalidate, and many getters call validate first so
 * callers see recalculated state. Recalculation resizes the style to the content when the style
 * asks for it, then refreshes the on-screen border. save writes the fields to named child nodes,
 * and the storage constructor reads them back with the current field values as defaults.
 */
package rus.sketchpad.model.impl.decorative.components;

import java.awt.Dimension;

import app.canvas.factory.BaseCanvasObject;
import app.math.interval.Interval;
import rus.sketchpad.helpers.scripting.ScriptSource;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IValueObject;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.view.CanvasView;
import rus.sketchpad.view.renderers.SliderRenderer;
import rus.sketchpad.view.styles.ComponentStyle;

public class SliderObject extends BaseCanvasObject implements IValueObject {
	/**
	 * Anchor in canvas coordinates; updateComponentBorder maps it to the screen through the
	 * owner's space.
	 */
	private Vector2D origin = Vector2D.ZERO;

	private ComponentBorder componentBorder = new DefaultBorder();

	/**
	 * Reads the style bounds each time the border asks, so the border follows any resize done in
	 * recalculate.
	 */
	private final SizeProvider sizeProvider = new SizeProvider() {
		public Dimension getSize() {
			return ((ComponentStyle) getStyle()).getBounds();
		}
	};

	/**
	 * Kept within the parameter's range only by setValue; updateValue stores values unclamped.
	 */
	private double value = 0;

	private double majorTicksSize = 1;
	private double minorTicksSize = 1;
	private boolean horizontal = true;
	private int extent = 0;
	private boolean paintTicksLabels = true;
	private boolean paintMajorTicks = true;
	private boolean paintMinorTicks = true;
	private boolean snapToTicks = true;
	private boolean paintTrack = true;


	public SliderObject(ComponentFactory parent,
	                    String uid, Vector2D origin, ComponentStyle initialStyle, CanvasView view) {
		this(parent, "slider", "Slider",uid, origin, initialStyle, view);
	}

	protected SliderObject(ComponentFactory parent, String type, String name,
	                       String uid, Vector2D origin, ComponentStyle initialStyle, CanvasView view) {
		super(parent, type, name, uid, initialStyle, view);

		this.origin = origin;
	}


	public SliderObject(ComponentFactory parent, StorageReadNode root) throws StorageException {
		this(parent, "slider", "Slider", root);
	}

	protected SliderObject(ComponentFactory parent, String type, String name, StorageReadNode root) throws StorageException {
		super(parent, type, name, root);

		// Uses updateValue, which does not clamp, and runs before the range below is applied, so a
		// stored value is kept even when it lies outside that range.
		updateValue(root.getChild("value").getDoubleOrDefault(value));
		// The range is applied only when "min-value" holds a value; a missing "max-value" then
		// falls back to 100, so a node with only min-value 5 gives the range 5 to 100.
		if (root.getChild("min-value").hasValue()) {
			double minValue = root.getChild("min-value").getDoubleOrDefault(0);
			double maxValue = root.getChild("max-value").getDoubleOrDefault(100);
			getParameter().setMinValue(minValue);
			getParameter().setMaxValue(maxValue);
		}
		setMajorTicksSize(root.getChild("step-size").getDoubleOrDefault(majorTicksSize));
		setHorizontal(root.getChild("horizontal").getBooleanOrDefault(horizontal));
		setExtent(root.getChild("extent").getInt(extent));
		setPaintMajorTicks(root.getChild("paint-major-ticks").getBooleanOrDefault(paintMajorTicks));
		setPaintMinorTicks(root.getChild("paint-minor-ticks").getBooleanOrDefault(paintMinorTicks));
		setSnapToTicks(root.getChild("snap-to-ticks").getBooleanOrDefault(snapToTicks));
		// Read after "step-size" with the field as default, so a stored major-ticks-size overrides
		// step-size and an absent one keeps the step-size value.
		setMajorTicksSize(root.getChild("major-ticks-size").getDoubleOrDefault(majorTicksSize));
		setMinorTicksSize(root.getChild("minor-ticks-size").getDoubleOrDefault(minorTicksSize));
		setPaintTrack(root.getChild("paint-track").getBooleanOrDefault(paintTrack));
		setPaintTicksLabels(root.getChild("paint-ticks-labels").getBooleanOrDefault(paintTicksLabels));

		// Restored last and kept at ZERO when the node has no "origin".
		origin = (Vector2D) root.getChild("origin").getObjectOrDefault(origin);
	}


	public Vector2D getOrigin() {
		return origin;
	}

	public void setOrigin(Vector2D origin) {
		this.origin = origin;

		invalidate();
	}

	public int getExtent() {
		validate();
		return extent;
	}

	public void setExtent(int extent) {
		this.extent = extent;
		invalidate();
	}

	public boolean isPaintTicksLabels() {
		validate();
		return paintTicksLabels;
	}

	public void setPaintTicksLabels(boolean paintTicksLabels) {
		this.paintTicksLabels = paintTicksLabels;
		invalidate();
	}

	public boolean isPaintMajorTicks() {
		validate();
		return paintMajorTicks;
	}

	public void setPaintMajorTicks(boolean paintMajorTicks) {
		this.paintMajorTicks = paintMajorTicks;
		invalidate();
	}

	public boolean isPaintMinorTicks() {
		return paintMinorTicks;
	}

	public void setPaintMinorTicks(boolean paintMinorTicks) {
		this.paintMinorTicks = paintMinorTicks;
		invalidate();
	}

	public boolean isPaintTrack() {
		return paintTrack;
	}

	public void setPaintTrack(boolean paintTrack) {
		this.paintTrack = paintTrack;
		invalidate();
	}

	/**
	 * Moves the anchor by t in canvas coordinates, for example (10, 5) moved by (2, -1) becomes
	 * (12, 4).
	 */
	public void shiftLocation(Vector2D t) {
		origin = origin.translate(t);
		invalidate();
	}

	/**
	 * Sets the value without clamping and invalidates only when it actually changes.
	 */
	void updateValue(double svalue) {
		if (value != svalue) {
			this.value = svalue;
			invalidate();
		}
	}

	public boolean hasValue() {
		return true;
	}

	public Interval getDefinitionInterval() {
		return Interval.unbounded();
	}

	/**
	 * Names the parameter's uid rather than the slider's, so scripts read the value through the
	 * parameter.
	 */
	public ScriptSource getSource() {
		return ScriptSource.ofExpression(getParameter().getUid());
	}

	public String getVariableName() {
		return "x";
	}

	/**
	 * x -> const
	 * @param x argument
	 * @return const
	 */
	public double eval(double x) {
		// Ignores x and returns the slider's current value, validated first through getValue.
		return value();
	}

	public Double eval(Object... args) {
		return value();
	}

	public double value() {
		return getValue();
	}

	public double getValue() {
		validate();
		return value;
	}

	public void setValue(double value) {
		// Compares against the raw input before clamping; for example, with range 0 to 10 and a
		// current value of 10, setValue(15) stores 15, clamps it to 10 and still invalidates.
		if (this.value != value) {
			this.value = value;

			double minValue = getMinValue();
			double maxValue = getMaxValue();
			if (this.value < minValue) this.value = minValue;
			if (this.value > maxValue) this.value = maxValue;

			invalidate();
		}
	}

	public double getMaxValue() {
		return getParameter().getMaxValue();
	}

	public double getMinValue() {
		return getParameter().getMinValue();
	}

	public double getMajorTicksSize() {
		validate();
		return majorTicksSize;
	}

	public void setMajorTicksSize(double majorTicksSize) {
		if (this.majorTicksSize != majorTicksSize) {
			this.majorTicksSize = majorTicksSize;
			invalidate();
		}
	}

	public boolean isHorizontal() {
		validate();
		return horizontal;
	}

	public void setHorizontal(boolean horizontal) {
		if (this.horizontal != horizontal) {
			this.horizontal = horizontal;
			invalidate();
		}
	}

	public double getMinorTicksSize() {
		return minorTicksSize;
	}

	public void setMinorTicksSize(double minorTicksSize) {
		this.minorTicksSize = minorTicksSize;
		invalidate();
	}

	public boolean isSnapToTicks() {
		return snapToTicks;
	}

	public void setSnapToTicks(boolean snapToTicks) {
		this.snapToTicks = snapToTicks;
		invalidate();
	}

	/**
	 * Throws IllegalStateException when the glue is missing or of another type, so every range and
	 * source lookup depends on the glue being set.
	 */
	public ParameterObject getParameter() {
		if (getGlue() instanceof SliderParameterGlue) {
			return ((SliderParameterGlue) getGlue()).getParameter();
		} else {
			throw new IllegalStateException("Glue is not a SliderParameterGlue:" + getGlue());
		}
	}

	public ComponentBorder getComponentBorder() {
		validate();
		return componentBorder;
	}

	@Override
	protected void recalculate(InvalidationFlags flags) {
		super.recalculate(flags);

		// Resizing and the border refresh are skipped when the superclass leaves the object
		// invalid.
		if (isValid()) {
			ComponentStyle style = (ComponentStyle) getStyle();
			if (style.isResizeByContent()) {
				// The renderer computes the bounds from this slider's current settings.
				style.setBounds(SliderRenderer.computeSize(this));
			}

			updateComponentBorder();
		}
	}

	private void updateComponentBorder() {
		// Always invalidated, but updated only when attached, because mapping the origin to the
		// screen needs the owner's space.
		componentBorder.invalidate();
		if (attached) {
			componentBorder.update(sizeProvider, getOwner().getSpace().toScreen(origin));
		}
	}

	@Override
	public void save(StorageWriteNode root) throws StorageException {
		super.save(root);

		// Min and max are not written here, so a saved slider reloads the range only through
		// whatever the parameter stores.
		root.createChild("origin").put(origin);
		root.createChild("value").setDouble(value);
		root.createChild("horizontal").setBoolean(horizontal);
		root.createChild("extent").setInt(extent);
		root.createChild("paint-major-ticks").setBoolean(paintMajorTicks);
		root.createChild("paint-minor-ticks").setBoolean(paintMinorTicks);
		root.createChild("paint-track").setBoolean(paintTrack);
		root.createChild("paint-ticks-labels").setBoolean(paintTicksLabels);
		root.createChild("snap-to-ticks").setBoolean(snapToTicks);
		root.createChild("major-ticks-size").setDouble(majorTicksSize);
		root.createChild("minor-ticks-size").setDouble(minorTicksSize);
	}

	/**
	 * Scans the objects of the parameter's owner and returns the first slider whose glue holds
	 * this very parameter (compared by identity), or null when none does.
	 */
	public static SliderObject findSlider(ParameterObject o) {
		for (ICanvasObject o1 : o.getOwner().getObjects()) {
			if (o1 instanceof SliderObject) {
				SliderObject slider = (SliderObject) o1;
				if ((slider.getGlue() instanceof SliderParameterGlue) &&
					(((SliderParameterGlue) slider.getGlue()).getParameter() == o)) {
					return slider;
				}
			}
		}
		return null;
	}
}
