/*
 * Paints text into a rectangle with a given font and colour, measures it, and reports its
 * alignment.
 */
package richtext;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Dimension2D;

public interface TextLayout
{
    public void paint(Graphics2D g, Font font, Color color, Rectangle rectangle);
    public Dimension2D measure(Font font);

    public double getAlignmentX();
    public double getAlignmentY();
}
