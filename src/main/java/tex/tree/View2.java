/*
 * Contract every view meets: painting into bounds, taking render hints, reporting metrics and
 * bounds, and turning points into cursors, plus a few aliases.
 */
package tex.tree;

import java.awt.Graphics2D;
import java.awt.Rectangle;

import rus.sketchpad.gui.text.RenderHints;
import rus.sketchpad.gui.text.editor.TextCursor;

public interface View2 {
	void paint(Graphics2D g, Rectangle bounds);

	void setHints(RenderHints newHints);

	Element2.Metrics getMetrics();

	Rectangle getBounds();
	
	/**
	 * The cursor at the point; a view implements either this or cursorAt.
	 */
	default TextCursor getCursor(Element2.Point2 where) {
		return cursorAt(where);
	}

	default TextCursor cursorAt(Element2.Point2 where) {
		return getCursor(where);
	}

	TextCursor getEndPosition();

	TextCursor getStartPosition();

	default Element2.Metrics getSize() {
		return getMetrics();
	}

	default Element2.Metrics measure() {
		return getMetrics();
	}

	default TextCursor positionAt(Element2.Point2 where) {
		return getCursor(where);
	}
}
