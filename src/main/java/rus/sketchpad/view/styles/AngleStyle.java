/*
 * Keeps an angle's drawing settings: the line color and line type from CurveStyle, plus the angle
 * type and a filling color, stored under an "angle-style" node. Both setters store the value and
 * then call fireChange, and the palette color is the filling color.
 */
package rus.sketchpad.view.styles;

import java.awt.Color;

import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.view.AngleType;
import rus.sketchpad.view.LineType;

/**
 * Contains the visual properties that
 * are used for drawing angles.
 *
 */
public class AngleStyle extends CurveStyle {
	public AngleStyle(final Color lineColor, final LineType lineType,
			final AngleType angleType, final Color fillingColor) {
		super("angle-style", lineColor, lineType);
		this.angleType = angleType;
		this.fillingColor = fillingColor;
	}

	/**
	 * filling-color is read with getObject and no fallback value, while a missing angle-type
	 * becomes ARC.
	 */
	public AngleStyle(final StorageReadNode node) throws StorageException {
		super(node, "angle-style");
		this.fillingColor = (Color) node.getChild("filling-color").getObject();
		this.angleType = (AngleType) node.getChild("angle-type")
				.getObjectOrDefault(AngleType.ARC);
		// A stored FILLED is turned into ARC on reading, so a style saved with FILLED comes back
		// as ARC after a reload.
		if (this.angleType == AngleType.FILLED)
			this.angleType = AngleType.ARC;
	}


	public AngleType getAngleType() {
		return this.angleType;
	}

	public void setAngleType(final AngleType angleType) {
		this.angleType = angleType;
		this.fireChange("angleType");
	}

	@Override
	public void save(final StorageWriteNode node) throws StorageException {
		// Base entries are written first, then the two keys that the reading constructor looks up.
		super.save(node);
		node.createChild("angle-type").put(this.angleType);
		node.createChild("filling-color").put(this.fillingColor);
	}

	public Color getFillingColor() {
		return this.fillingColor;
	}

	public void setFillingColor(final Color fillingColor) {
		this.fillingColor = fillingColor;
		this.fireChange("fillingColor");
	}

	@Override
	public void setPaletteColor(final Color color) {
		this.setFillingColor(color);
	}

	@Override
	public Color getPaletteColor() {
		return this.getFillingColor();
	}

	protected AngleType angleType;

	protected Color fillingColor;
}
