package rus.sketchpad.model;

/**
 * Older name of ScreenSize.
 */
public class Size2D extends ScreenSize {
	/**
	 * Adds no behaviour; both constructors hand on to ScreenSize.
	 */
	public Size2D() {
	}

	public Size2D(double width, double height) {
		super(width, height);
	}
}
