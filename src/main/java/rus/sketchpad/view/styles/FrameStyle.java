/*
 * Holds a coordinate frame's drawing settings: border, axes, a main and a secondary grid with a
 * step and unit per axis, tick marks and their labels, and the background. Each setter stores its
 * field and then calls fireChange with that field's name. One constructor takes colors directly
 * and leaves everything else at the field initializers. The other reads a StorageReadNode and, for
 * most missing keys, falls back to those initializers. The reader accepts three key layouts, while
 * save writes only the per-axis layout, so a style that is read and saved again is converted to
 * it.
 */
package rus.sketchpad.view.styles;

import java.awt.Color;
import java.awt.Font;

import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.view.LineType;

/**
 * The stiles for a frame.
 *
 */
public class FrameStyle extends BaseStyle {
	/**
	 * frameColor goes to the base style. Every other field, borderColor included (it stays black),
	 * keeps its initializer value.
	 */
	public FrameStyle(final Color frameColor, final Color frameAxisColor,
			final Color frameMajorGridColor, final Color frameBackgroundColor,
			final boolean opaqueBackground) {
		super("frame-style", frameColor);
		this.axisColor = frameAxisColor;
		this.mainGridColor = frameMajorGridColor;
		this.backgroundColor = frameBackgroundColor;
		this.opaqueBackground = opaqueBackground;
	}

	/**
	 * Field initializers run once super returns, so most getXOrDefault calls below fall back to
	 * the initializer value of the same field.
	 */
	public FrameStyle(final StorageReadNode node) throws StorageException {
		super(node, "frame-style");
		this.clipBounds = node.getChild("clip-bounds").getBooleanOrDefault(
				this.clipBounds);
		this.drawBounds = node.getChild("draw-bounds").getBooleanOrDefault(
				this.drawBounds);
		// A missing bounds-color takes the base color from getColor, not the black initializer.
		this.borderColor = (Color) node.getChild("bounds-color")
				.getObjectOrDefault(this.getColor());
		this.boundsType = (LineType) node.getChild("bounds-style")
				.getObjectOrDefault(this.boundsType);
		this.drawAxis = node.getChild("draw-axis").getBooleanOrDefault(
				this.drawAxis);
		this.axisColor = (Color) node.getChild("axis-color").getObjectOrDefault(
				this.axisColor);
		this.axisStyle = (LineType) node.getChild("axis-style")
				.getObjectOrDefault(this.axisStyle);
		// A node holding draw-axis-ex uses a single-value layout in which one grid-step serves
		// both axes. In this layout the units, the unit symbols and every secondary grid entry are
		// not read and keep their defaults.
		if (node.getChild("draw-axis-ex").hasValue()) {
			this.drawMainGrid = node.getChild("draw-axis-ex")
					.getBooleanOrDefault(this.drawMainGrid);
			this.mainGridColor = (Color) node.getChild("axis-color-ex")
					.getObjectOrDefault(this.mainGridColor);
			this.mainGridStyle = (LineType) node
					.getChild("extended-axis-style").getObjectOrDefault(
							this.mainGridStyle);
			// Example: grid-step 0.5 gives mainGridStepX = mainGridStepY = 0.5 with both units
			// left at 1, so getMainGridX and getMainGridY both return 0.5.
			this.mainGridStepX = node.getChild("grid-step").getDoubleOrDefault(
					this.mainGridStepX);
			this.mainGridStepY = this.mainGridStepX;
			// The one draw-ticks entry fills both the axis and the border tick flags, so they
			// always start equal in this layout.
			this.drawAxisTicks = node.getChild("draw-ticks")
					.getBooleanOrDefault(this.drawAxisTicks);
			this.drawBorderTicks = node.getChild("draw-ticks")
					.getBooleanOrDefault(this.drawBorderTicks);
		} else {
			// Otherwise the main-grid keys are read, with the steps taken either from one shared
			// entry or from per-axis entries.
			this.drawMainGrid = node.getChild("draw-main-grid")
					.getBooleanOrDefault(this.drawMainGrid);
			this.mainGridColor = (Color) node.getChild("main-grid-color")
					.getObjectOrDefault(this.mainGridColor);
			this.mainGridStyle = (LineType) node.getChild("main-grid-style")
					.getObjectOrDefault(this.mainGridStyle);
			// A shared main-grid-step sets both steps to one value and resets both main units to
			// 1, so main-grid-step 3 gives spacing 3 on both axes. The secondary step and unit are
			// likewise read once and copied to X and Y. No unit symbols are read in this branch.
			if (node.getChild("main-grid-step").hasValue()) {
				this.mainGridStepY = this.mainGridStepX = node
						.getChild("main-grid-step").getDoubleOrDefault(
								this.mainGridStepX);
				this.mainGridUnitY = this.mainGridUnitX = 1;
				this.secondaryGridStepY = this.secondaryGridStepX = node
						.getChild("secondary-grid-step").getDoubleOrDefault(
								this.secondaryGridStepX);
				this.secondaryGridUnitY = this.secondaryGridUnitX = node
						.getChild("secondary-grid-unit").getDoubleOrDefault(
								this.secondaryGridUnitX);
			} else {
				// These per-axis keys are the ones save writes, so this branch restores a saved
				// style field by field.
				this.mainGridStepX = node.getChild("main-grid-step-x")
						.getDoubleOrDefault(this.mainGridStepX);
				this.mainGridStepY = node.getChild("main-grid-step-y")
						.getDoubleOrDefault(this.mainGridStepY);
				this.mainGridUnitX = node.getChild("main-grid-unit-x")
						.getDoubleOrDefault(this.mainGridUnitX);
				this.mainGridUnitY = node.getChild("main-grid-unit-y")
						.getDoubleOrDefault(this.mainGridUnitY);
				this.mainGridUnitXSymbol = node
						.getChild("main-grid-unit-x-symbol").getString(
								this.mainGridUnitXSymbol);
				this.mainGridUnitYSymbol = node
						.getChild("main-grid-unit-y-symbol").getString(
								this.mainGridUnitYSymbol);
				this.secondaryGridStepX = node
						.getChild("secondary-grid-step-x")
						.getDoubleOrDefault(this.secondaryGridStepX);
				this.secondaryGridStepY = node
						.getChild("secondary-grid-step-y")
						.getDoubleOrDefault(this.secondaryGridStepY);
				this.secondaryGridUnitX = node
						.getChild("secondary-grid-unit-x")
						.getDoubleOrDefault(this.secondaryGridStepX);
				this.secondaryGridUnitY = node
						.getChild("secondary-grid-unit-y")
						.getDoubleOrDefault(this.secondaryGridStepY);
				this.secondaryGridUnitXSymbol = node
						.getChild("secondary-grid-unit-x-symbol").getString(
								this.secondaryGridUnitXSymbol);
				this.secondaryGridUnitYSymbol = node
						.getChild("secondary-grid-unit-y-symbol").getString(
								this.secondaryGridUnitYSymbol);
			}
			// Tick flags, the secondary grid switch, color and style, and the secondary tick flags
			// are read the same way for both the shared-step and the per-axis layouts.
			this.drawAxisTicks = node.getChild("draw-main-axis-ticks")
					.getBooleanOrDefault(this.drawAxisTicks);
			this.drawBorderTicks = node.getChild("draw-main-border-ticks")
					.getBooleanOrDefault(this.drawBorderTicks);
			this.drawSecondaryGrid = node.getChild("draw-secondary-grid")
					.getBooleanOrDefault(this.drawSecondaryGrid);
			this.secondaryGridColor = (Color) node
					.getChild("secondary-grid-color").getObjectOrDefault(
							this.secondaryGridColor);
			this.secondaryGridStyle = (LineType) node
					.getChild("secondary-grid-style").getObjectOrDefault(
							this.secondaryGridStyle);
			this.drawSecondaryAxisTicks = node
					.getChild("draw-secondary-axis-ticks").getBooleanOrDefault(
							this.drawSecondaryAxisTicks);
			this.drawSecondaryBorderTicks = node
					.getChild("draw-secondary-border-ticks")
					.getBooleanOrDefault(this.drawSecondaryBorderTicks);
		}
		// The background, tick label and font entries below are read in every layout.
		this.opaqueBackground = node.getChild("background-opaque")
				.getBooleanOrDefault(this.opaqueBackground);
		this.backgroundColor = (Color) node.getChild("background-color")
				.getObjectOrDefault(this.backgroundColor);
		this.labelAxisTicks = node.getChild("label-axis-ticks")
				.getBooleanOrDefault(this.labelAxisTicks);
		this.labelBorderTicks = node.getChild("label-border-ticks")
				.getBooleanOrDefault(this.labelBorderTicks);
		this.ticksColor = (Color) node.getChild("ticks-color")
				.getObjectOrDefault(this.ticksColor);
		// When ticks-font is present, its value becomes the fallback for labels-font. labels-font
		// still wins if both exist, and ticks-font is used only when labels-font is missing.
		if (node.getChild("ticks-font").hasValue()) {
			final Object o = node.getChild("ticks-font").getObjectOrDefault(
					this.labelsFont);
			this.labelsFont = (Font) node.getChild("labels-font")
					.getObjectOrDefault(o);
		} else
			this.labelsFont = (Font) node.getChild("labels-font")
					.getObjectOrDefault(this.labelsFont);
		// A missing labels-color copies the ticks color just read rather than the black
		// initializer. For example, a stored red ticks-color with no labels-color gives red
		// labels.
		this.labelsColor = (Color) node.getChild("labels-color")
				.getObjectOrDefault(this.ticksColor);
	}

	public Color getBorderColor() {
		return this.borderColor;
	}

	/**
	 * The field is assigned before fireChange runs, so whatever fireChange triggers already sees
	 * the new value. Every setter here follows this order.
	 */
	public void setBorderColor(final Color borderColor) {
		this.borderColor = borderColor;
		this.fireChange("borderColor");
	}

	public boolean isDrawSecondaryGrid() {
		return this.drawSecondaryGrid;
	}

	public void setDrawSecondaryGrid(final boolean drawSecondaryGrid) {
		this.drawSecondaryGrid = drawSecondaryGrid;
		this.fireChange("drawSecondaryGrid");
	}

	public double getMainGridStepX() {
		return this.mainGridStepX;
	}

	/**
	 * Main grid spacing along X is step times unit; step 2 with unit 1 gives 2, and step 0.5 with
	 * unit 4 also gives 2.
	 */
	public double getMainGridX() {
		return this.mainGridStepX * this.mainGridUnitX;
	}

	/**
	 * Same product for Y, so setting either mainGridStepY or mainGridUnitY changes this result.
	 */
	public double getMainGridY() {
		return this.mainGridStepY * this.mainGridUnitY;
	}

	/**
	 * Changing only the step or only the unit alters getMainGridX. Each of the two setters fires
	 * its own change name.
	 */
	public void setMainGridStepX(final double mainGridStepX) {
		this.mainGridStepX = mainGridStepX;
		this.fireChange("mainGridStepX");
	}

	public double getMainGridUnitX() {
		return this.mainGridUnitX;
	}

	public void setMainGridUnitX(final double mainGridUnitX) {
		this.mainGridUnitX = mainGridUnitX;
		this.fireChange("mainGridUnitX");
	}

	public double getMainGridStepY() {
		return this.mainGridStepY;
	}

	public void setMainGridStepY(final double mainGridStepY) {
		this.mainGridStepY = mainGridStepY;
		this.fireChange("mainGridStepY");
	}

	public double getMainGridUnitY() {
		return this.mainGridUnitY;
	}

	public void setMainGridUnitY(final double mainGridUnitY) {
		this.mainGridUnitY = mainGridUnitY;
		this.fireChange("mainGridUnitY");
	}

	/**
	 * Secondary spacing is also step times unit per axis; with the defaults 2 and 1 it starts at 2
	 * in both directions.
	 */
	public double getSecondaryGridX() {
		return this.secondaryGridStepX * this.secondaryGridUnitX;
	}

	public double getSecondaryGridY() {
		return this.secondaryGridStepY * this.secondaryGridUnitY;
	}

	public double getSecondaryGridStepX() {
		return this.secondaryGridStepX;
	}

	public void setSecondaryGridStepX(final double secondaryGridStepX) {
		this.secondaryGridStepX = secondaryGridStepX;
		this.fireChange("secondaryGridStepX");
	}

	public double getSecondaryGridUnitX() {
		return this.secondaryGridUnitX;
	}

	public void setSecondaryGridUnitX(final double secondaryGridUnitX) {
		this.secondaryGridUnitX = secondaryGridUnitX;
		this.fireChange("secondaryGridUnitX");
	}

	public double getSecondaryGridStepY() {
		return this.secondaryGridStepY;
	}

	public void setSecondaryGridStepY(final double secondaryGridStepY) {
		this.secondaryGridStepY = secondaryGridStepY;
		this.fireChange("secondaryGridStepY");
	}

	public double getSecondaryGridUnitY() {
		return this.secondaryGridUnitY;
	}

	public void setSecondaryGridUnitY(final double secondaryGridUnitY) {
		this.secondaryGridUnitY = secondaryGridUnitY;
		this.fireChange("secondaryGridUnitY");
	}

	public String getMainGridUnitXSymbol() {
		return this.mainGridUnitXSymbol;
	}

	/**
	 * The unit symbols are only stored and saved; none of the spacing getters in this class use
	 * them.
	 */
	public void setMainGridUnitXSymbol(final String mainGridUnitXString) {
		this.mainGridUnitXSymbol = mainGridUnitXString;
		this.fireChange("mainGridUnitXSymbol");
	}

	public String getMainGridUnitYSymbol() {
		return this.mainGridUnitYSymbol;
	}

	public void setMainGridUnitYSymbol(final String mainGridUnitYString) {
		this.mainGridUnitYSymbol = mainGridUnitYString;
		this.fireChange("mainGridUnitYSymbol");
	}

	public String getSecondaryGridUnitXSymbol() {
		return this.secondaryGridUnitXSymbol;
	}

	public void setSecondaryGridUnitXSymbol(
			final String secondaryGridUnitXString) {
		this.secondaryGridUnitXSymbol = secondaryGridUnitXString;
		this.fireChange("secondaryGridUnitXSymbol");
	}

	public String getSecondaryGridUnitYSymbol() {
		return this.secondaryGridUnitYSymbol;
	}

	public void setSecondaryGridUnitYSymbol(
			final String secondaryGridUnitYString) {
		this.secondaryGridUnitYSymbol = secondaryGridUnitYString;
		this.fireChange("secondaryGridUnitYSymbol");
	}

	public Color getSecondaryGridColor() {
		return this.secondaryGridColor;
	}

	public void setSecondaryGridColor(final Color secondaryGridColor) {
		this.secondaryGridColor = secondaryGridColor;
		this.fireChange("secondaryGridColor");
	}

	public LineType getSecondaryGridStyle() {
		return this.secondaryGridStyle;
	}

	public void setSecondaryGridStyle(final LineType secondaryGridStyle) {
		this.secondaryGridStyle = secondaryGridStyle;
		this.fireChange("secondaryGridStyle");
	}

	public boolean isDrawSecondaryAxisTicks() {
		return this.drawSecondaryAxisTicks;
	}

	public void setDrawSecondaryAxisTicks(final boolean drawSecondaryAxisTicks) {
		this.drawSecondaryAxisTicks = drawSecondaryAxisTicks;
		this.fireChange("drawSecondaryAxisTicks");
	}

	public boolean isDrawSecondaryBorderTicks() {
		return this.drawSecondaryBorderTicks;
	}

	public void setDrawSecondaryBorderTicks(
			final boolean drawSecondaryBorderTicks) {
		this.drawSecondaryBorderTicks = drawSecondaryBorderTicks;
		this.fireChange("drawSecondaryBorderTicks");
	}

	/**
	 * Axis ticks count as drawn only when the axis itself is drawn, so drawAxisTicks true with
	 * drawAxis false gives false.
	 */
	public boolean actuallyDrawAxisTicks() {
		return this.drawAxis && this.drawAxisTicks;
	}

	/**
	 * Border ticks likewise need drawBounds as well as drawBorderTicks.
	 */
	public boolean actuallyDrawBorderTicks() {
		return this.drawBounds && this.drawBorderTicks;
	}

	public boolean isLabelAxisTicks() {
		return this.labelAxisTicks;
	}

	public void setLabelAxisTicks(final boolean labelAxisTicks) {
		this.labelAxisTicks = labelAxisTicks;
		this.fireChange("labelAxisTicks");
	}

	public boolean isLabelBorderTicks() {
		return this.labelBorderTicks;
	}

	public void setLabelBorderTicks(final boolean labelBorderTicks) {
		this.labelBorderTicks = labelBorderTicks;
		this.fireChange("labelBorderTicks");
	}

	public LineType getAxisStyle() {
		return this.axisStyle;
	}

	public void setAxisStyle(final LineType axisStyle) {
		this.axisStyle = axisStyle;
		this.fireChange("axisStyle");
	}

	public LineType getMainGridStyle() {
		return this.mainGridStyle;
	}

	public void setMainGridStyle(final LineType mainGridStyle) {
		this.mainGridStyle = mainGridStyle;
		this.fireChange("mainGridStyle");
	}

	public LineType getBoundsType() {
		return this.boundsType;
	}

	public void setBoundsType(final LineType boundsType) {
		this.boundsType = boundsType;
		this.fireChange("boundsType");
	}

	public boolean isClipBounds() {
		return this.clipBounds;
	}

	public void setClipBounds(final boolean clipBounds) {
		this.clipBounds = clipBounds;
		this.fireChange("clipBounds");
	}

	public boolean isOpaqueBackground() {
		return this.opaqueBackground;
	}

	public void setOpaqueBackground(final boolean opaqueBackground) {
		this.opaqueBackground = opaqueBackground;
		this.fireChange("opaqueBackground");
	}

	public Color getBackgroundColor() {
		return this.backgroundColor;
	}

	public void setBackgroundColor(final Color backgroundColor) {
		this.backgroundColor = backgroundColor;
		this.fireChange("backgroundColor");
	}

	public Color getAxisColor() {
		return this.axisColor;
	}

	public void setAxisColor(final Color axisColor) {
		this.axisColor = axisColor;
		this.fireChange("axisColor");
	}

	/**
	 * A frame's palette color is its axis color, so a palette change fires axisColor.
	 */
	@Override
	public void setPaletteColor(final Color color) {
		this.setAxisColor(color);
	}

	@Override
	public Color getPaletteColor() {
		return this.getAxisColor();
	}

	public boolean isDrawAxis() {
		return this.drawAxis;
	}

	public void setDrawAxis(final boolean drawAxis) {
		this.drawAxis = drawAxis;
		this.fireChange("drawAxis");
	}

	public Color getMainGridColor() {
		return this.mainGridColor;
	}

	public void setMainGridColor(final Color mainGridColor) {
		this.mainGridColor = mainGridColor;
		this.fireChange("mainGridColor");
	}

	public boolean isDrawMainGrid() {
		return this.drawMainGrid;
	}

	public void setDrawMainGrid(final boolean drawMainGrid) {
		this.drawMainGrid = drawMainGrid;
		this.fireChange("drawMainGrid");
	}

	public Font getLabelsFont() {
		return this.labelsFont;
	}

	/**
	 * This sets labelsFont, the same field the reader may fill from a ticks-font entry.
	 */
	public void setLabelsFont(final Font ticksFont) {
		this.labelsFont = ticksFont;
		this.fireChange("labelsFont");
	}

	public Color getTicksColor() {
		return this.ticksColor;
	}

	public void setTicksColor(final Color ticksColor) {
		this.ticksColor = ticksColor;
		this.fireChange("ticksColor");
	}

	public boolean isDrawAxisTicks() {
		return this.drawAxisTicks;
	}

	public void setDrawAxisTicks(final boolean drawAxisTicks) {
		this.drawAxisTicks = drawAxisTicks;
		this.fireChange("drawAxisTicks");
	}

	public boolean isDrawBorderTicks() {
		return this.drawBorderTicks;
	}

	public void setDrawBorderTicks(final boolean drawBorderTicks) {
		this.drawBorderTicks = drawBorderTicks;
		this.fireChange("drawBorderTicks");
	}

	public boolean isDrawBounds() {
		return this.drawBounds;
	}

	public void setDrawBounds(final boolean drawBounds) {
		this.drawBounds = drawBounds;
		this.fireChange("drawBounds");
	}

	public Color getLabelsColor() {
		return this.labelsColor;
	}

	public void setLabelsColor(final Color labelsColor) {
		this.labelsColor = labelsColor;
		this.fireChange("labelsColor");
	}

	/**
	 * save writes the per-axis layout on every call and never the draw-axis-ex, grid-step,
	 * main-grid-step or ticks-font keys. The reader's last branch therefore restores exactly what
	 * is written here. Base entries go first through super.save.
	 */
	@Override
	public void save(final StorageWriteNode node) throws StorageException {
		super.save(node);
		node.createChild("clip-bounds").setBoolean(this.clipBounds);
		node.createChild("draw-bounds").setBoolean(this.drawBounds);
		node.createChild("bounds-style").put(this.boundsType);
		node.createChild("bounds-color").put(this.borderColor);
		node.createChild("draw-main-grid").setBoolean(this.drawMainGrid);
		node.createChild("main-grid-step-x").setDouble(this.mainGridStepX);
		node.createChild("main-grid-step-y").setDouble(this.mainGridStepY);
		node.createChild("main-grid-unit-x").setDouble(this.mainGridUnitX);
		node.createChild("main-grid-unit-y").setDouble(this.mainGridUnitY);
		node.createChild("main-grid-unit-x-symbol").setString(
				this.mainGridUnitXSymbol);
		node.createChild("main-grid-unit-y-symbol").setString(
				this.mainGridUnitYSymbol);
		node.createChild("main-grid-color").put(this.mainGridColor);
		node.createChild("main-grid-style").put(this.mainGridStyle);
		node.createChild("draw-main-axis-ticks").setBoolean(this.drawAxisTicks);
		node.createChild("draw-main-border-ticks").setBoolean(
				this.drawBorderTicks);
		node.createChild("draw-secondary-grid").setBoolean(
				this.drawSecondaryGrid);
		node.createChild("secondary-grid-step-x").setDouble(
				this.secondaryGridStepX);
		node.createChild("secondary-grid-step-y").setDouble(
				this.secondaryGridStepY);
		node.createChild("secondary-grid-unit-x").setDouble(
				this.secondaryGridUnitX);
		node.createChild("secondary-grid-unit-y").setDouble(
				this.secondaryGridUnitY);
		node.createChild("secondary-grid-unit-x-symbol").setString(
				this.secondaryGridUnitXSymbol);
		node.createChild("secondary-grid-unit-y-symbol").setString(
				this.secondaryGridUnitYSymbol);
		node.createChild("secondary-grid-color").put(this.secondaryGridColor);
		node.createChild("secondary-grid-style").put(this.secondaryGridStyle);
		node.createChild("draw-secondary-axis-ticks").setBoolean(
				this.drawSecondaryAxisTicks);
		node.createChild("draw-secondary-border-ticks").setBoolean(
				this.drawSecondaryBorderTicks);
		node.createChild("draw-axis").setBoolean(this.drawAxis);
		node.createChild("axis-color").put(this.axisColor);
		node.createChild("axis-style").put(this.axisStyle);
		node.createChild("ticks-color").put(this.ticksColor);
		node.createChild("label-axis-ticks").setBoolean(this.labelAxisTicks);
		node.createChild("label-border-ticks").setBoolean(this.labelBorderTicks);
		node.createChild("labels-font").put(this.labelsFont);
		node.createChild("labels-color").put(this.labelsColor);
		node
				.createChild("background-color")
				.put(this.backgroundColor);
		node.createChild("background-opaque").setBoolean(this.opaqueBackground);
	}

	/**
	 * These initializers are the defaults for the color-based constructor and the fallbacks for
	 * most missing entries in the node reader.
	 */
	private boolean clipBounds = true;

	private boolean drawBounds = true;

	private Color borderColor = Color.BLACK;

	private LineType boundsType = LineType.NORMAL;

	private boolean drawAxis = true;

	private Color axisColor = Color.GRAY;

	private LineType axisStyle = LineType.NORMAL;

	/**
	 * The main grid, secondary grid and every tick flag start switched off, while the axis and the
	 * bounds start on.
	 */
	private boolean drawMainGrid = false;

	/**
	 * Both grids default to step 2 with unit 1 on each axis, so each spacing getter starts at 2.
	 */
	private double mainGridStepX = 2;

	private double mainGridUnitX = 1;

	private double mainGridStepY = 2;

	private double mainGridUnitY = 1;

	private String mainGridUnitXSymbol = "";

	private String mainGridUnitYSymbol = "";

	private Color mainGridColor = Color.GRAY.brighter();

	private LineType mainGridStyle = LineType.NORMAL;

	private boolean drawAxisTicks = false;

	private boolean drawBorderTicks = false;

	private boolean labelAxisTicks = true;

	private boolean labelBorderTicks = false;

	private Color labelsColor = Color.BLACK;

	private boolean drawSecondaryGrid = false;

	private double secondaryGridStepX = 2;

	private double secondaryGridUnitX = 1;

	private double secondaryGridStepY = 2;

	private double secondaryGridUnitY = 1;

	private String secondaryGridUnitXSymbol = "";

	private String secondaryGridUnitYSymbol = "";

	private Color secondaryGridColor = Color.GRAY.brighter();

	private LineType secondaryGridStyle = LineType.NORMAL;

	private boolean drawSecondaryAxisTicks = false;

	private boolean drawSecondaryBorderTicks = false;

	private Color ticksColor = Color.BLACK;

	/**
	 * The default labels font is plain style at size 9, read and saved under labels-font.
	 */
	private Font labelsFont = new Font("Arial", Font.PLAIN, 9);

	private Color backgroundColor = Color.WHITE;

	/**
	 * The background starts non-opaque; backgroundColor is still kept and saved while
	 * opaqueBackground is false.
	 */
	private boolean opaqueBackground = false;
}
