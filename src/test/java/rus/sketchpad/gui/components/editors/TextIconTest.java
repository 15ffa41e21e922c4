/*
 * Paints a TextIcon holding a bold 30-point "W" in red onto a white 60 × 40 image, then scans
 * every pixel for one that is strongly red.
 */
package rus.sketchpad.gui.components.editors;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.Test;

/** Job: a TextIcon paints its string in the colour it was constructed with. */
public class TextIconTest {
    @Test
    public void glyphsArePaintedInTheGivenColour() {
        TextIcon icon = new TextIcon("W", new Font("Dialog", Font.BOLD, 30), Color.RED, 60, 40);
        BufferedImage image = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 60, 40);
        // The icon is painted with no component, at the image's origin.
        icon.paintIcon(null, g, 0, 0);
        g.dispose();
        boolean red = false;
        for (int x = 0; x < 60; x++)
            for (int y = 0; y < 40; y++) {
                Color c = new Color(image.getRGB(x, y));
                // The thresholds let antialiased edges pass: pure red (255, 0, 0) counts, while
                // the white background (255, 255, 255) fails on green and blue.
                red |= c.getRed() > 200 && c.getGreen() < 60 && c.getBlue() < 60;
            }
        assertTrue("some glyph pixel is red", red);
    }
}
