/*
 * A view that finds where a child element sits; offsetOf only aliases locate.
 */
package tex.tree;

public interface Locator extends View2 {
	Element2.Point2 locate(Element2 e);

	default Element2.Point2 offsetOf(Element2 e) {
		return locate(e);
	}
}
