package app.view;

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

/**
 * Horizontal rule with an arrow on the right side.
 */
@Deprecated
public class ArrowView extends LayoutView {

    /**
     * Sets both the arrow-head length and its height; the top inset is made equal to it so the
     * head fits above the child content.
     */
    private static float arrowSize = 4.0f;


    public ArrowView(Element elem) {
        super(elem, View.X_AXIS);
    }


    /**
     * Renders the children and then draws a horizontal line with an
     * arrow head at its right end, inside the insets.
     *
     * @param g     the rendering surface to use
     * @param alloc the allocated region to render into
     * @see View#paint
     */
    public void paint(Graphics g, Shape alloc) {
        super.paint(g, alloc);
        Color foregroundColor = getForeground();
        Rectangle a = (alloc instanceof Rectangle) ? (Rectangle) alloc : alloc.getBounds();

        int x = a.x + getLeftInset();
        int y = a.y + getTopInset();
        // The shaft sits halfway down the arrow head, and the two head strokes meet the shaft at
        // its right end.
        float lineY = y + (arrowSize / 2);
        // This is the shaft length, the inner width, not an x coordinate.
        int lineX = a.width - getLeftInset() - getRightInset();

        Graphics2D g2 = (Graphics2D) g;

        Stroke prevStroke = g2.getStroke();
        Paint prevPaint = g2.getPaint();

        g2.setPaint(foregroundColor);
        g2.setStroke(unitStroke);

        Line2D.Float line = new Line2D.Float(x, lineY, x + lineX, lineY);
        g2.draw(line);
        line.setLine(x + lineX - arrowSize, y, x + lineX, lineY);
        g2.draw(line);
        line.setLine(x + lineX - arrowSize, y + arrowSize, x + lineX, lineY);
        g2.draw(line);

        g2.setStroke(prevStroke);
        g2.setPaint(prevPaint);
    }

    protected Insets computeInsets(float i, float j) {
        return new Insets((int) arrowSize, 2, 0, 2);
    }

    private static final BasicStroke unitStroke = new BasicStroke(1.0f);
}
