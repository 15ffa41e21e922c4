/*
 * Paints the element's content and then an arrow above it, a horizontal shaft across the width
 * between the side insets with a two-stroke head at the right end. getInsets reserves arrowSize
 * pixels on top and two on each side, and paint draws the shaft halfway down that top strip.
 */
package rus.sketchpad.gui.mathml.views;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Line2D;

import javax.swing.text.Element;
import javax.swing.text.View;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Arrow over a vector's name
 */
public class VectorViewEx extends InsettedBoxView
{
	private static final Log LOG = LogFactory.getLog(VectorViewEx.class);

	private static float arrowSize = 4f;

	private static final BasicStroke ARROW_STROKE = new BasicStroke(1.0f);

	protected VectorViewEx(Element elem, int axis)
	{
		super(elem, axis);
	}

	public VectorViewEx(Element elem)
	{
		this(elem, View.X_AXIS);
	}

	public void paint(Graphics g, Shape shape)
	{
		super.paint(g, shape);
		Color c = getForeground();
		Rectangle alloc = shape instanceof Rectangle ? (Rectangle) shape : shape.getBounds();
		int startX = alloc.x + getLeftInset();
		int startY = alloc.y;
		float endY = startY + arrowSize / 2.0f;
		int width = alloc.width - getLeftInset() - getRightInset();
		Graphics2D g2d = (Graphics2D) g;
		// Saved and restored so the arrow's colour and stroke do not affect later painting on the
		// same graphics.
		Stroke originalStroke = g2d.getStroke();
		Paint originalPaint = g2d.getPaint();

		g2d.setPaint(c);
		g2d.setStroke(ARROW_STROKE);
		Line2D.Float line = new Line2D.Float(startX, endY, startX + width, endY);
		g2d.draw(line);
		// The head strokes run from the top of the allocation and from arrowSize below it to the
		// shaft's right end; with arrowSize 4 the head spans y 0 to 4 and meets the shaft at 2.
		line.setLine(startX + width - arrowSize, startY, startX + width, endY);
		g2d.draw(line);
		line.setLine(startX + width - arrowSize, startY + arrowSize, startX + width, endY);
		g2d.draw(line);
		g2d.setStroke(originalStroke);
		g2d.setPaint(originalPaint);
	}

	/**
	 * Because we want to reserve place for the arrow
	 */
	protected Insets getInsets(float width, float height)
	{
		// The top inset is arrowSize truncated to an int, matching the strip the arrow is drawn
		// in.
		return new Insets((int) arrowSize, 2, 0, 2);
	}
}
