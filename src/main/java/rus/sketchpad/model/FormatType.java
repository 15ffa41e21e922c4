package rus.sketchpad.model;

/**
 * How an object is turned into text.
 */
public enum FormatType {
	/**
	 * Passed to ICanvasObject.toString(FormatType), which returns RichText for both values.
	 */
	STRICT_PLAIN,
	RICH_TEXT
}
