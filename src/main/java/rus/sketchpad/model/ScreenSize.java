/*
 * Mutable double-precision Dimension2D with public fields, so callers can read and write width and
 * height directly.
 */
package rus.sketchpad.model;

import java.awt.geom.Dimension2D;

/**
 * A width and a height in double precision.
 */
public class ScreenSize extends Dimension2D {
	public double width;
	public double height;

	public ScreenSize() {
	}

	public ScreenSize(double width, double height) {
		this.width = width;
		this.height = height;
	}

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}

	public void setSize(double width, double height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Accepts any Dimension2D and compares with exact double equality, so a NaN size never equals
	 * anything, not even itself.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof Dimension2D)) return false;
		Dimension2D d = (Dimension2D) o;
		return width == d.getWidth() && height == d.getHeight();
	}

	public int hashCode() {
		// Combines the raw bit patterns of both sizes and folds the 64-bit result into 32 bits.
		long bits = Double.doubleToLongBits(width) * 31 + Double.doubleToLongBits(height);
		return (int) (bits ^ (bits >>> 32));
	}

	public String toString() {
		return getClass().getName() + "[width=" + width + ",height=" + height + "]";
	}
}
