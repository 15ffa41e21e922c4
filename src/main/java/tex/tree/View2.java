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
	
	TextCursor getCursor(Element2.Point2 where);

	TextCursor getEndPosition();

	TextCursor getStartPosition();
}
