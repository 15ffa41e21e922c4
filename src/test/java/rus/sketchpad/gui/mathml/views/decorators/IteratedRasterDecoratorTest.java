/*
 * Builds iterated raster decorators from plain images and checks three things: that one is created
 * at all, that its width and height add two corners and the repeated lengtheners along its
 * orientation, and that a drawn left decoration shows corner, lengthener and corner colours from
 * top to bottom. Each test has a ten-second timeout, so a hang fails the test instead of stalling
 * the run.
 */
package rus.sketchpad.gui.mathml.views.decorators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class IteratedRasterDecoratorTest {

    @Test(timeout = 10000)
    public void decoratorOfLoadedImagesIsBuilt() {
        Image image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
        // One blank 4 × 4 image serves as every part; only a non-null decorator is required.
        assertNotNull(IteratedRasterDecorator.createIteratedRasterDecorator(
                AbstractRasterDecorator.TOP_DECORATION, 0.5f, image, image, image, 1));
    }

    /**
     * Each part is painted in one colour so that pixel checks can tell the parts apart.
     */
    private static BufferedImage filled(int width, int height, Color color) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics g = image.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.dispose();
        return image;
    }

    /** Corners 4 wide and 5 high, lengtheners 2 wide and 3 high: the parts line up along the orientation. */
    @Test(timeout = 10000)
    public void decorationSpansItsCornersAndLengthenersAlongItsOrientation() {
        Image corner = filled(4, 5, Color.RED), lengthener = filled(2, 3, Color.BLUE);
        Decorator top = IteratedRasterDecorator.createIteratedRasterDecorator(
                AbstractRasterDecorator.TOP_DECORATION, 0f, corner, lengthener, corner, 3);
        // Along the top the width is 4 + 3 × 2 + 4 = 14, and the height is the corner's 5.
        assertEquals(4 + 3 * 2 + 4, top.getDecorationWidth(null, 100, 100), 0);
        assertEquals(5, top.getDecorationHeight(null, 100, 100), 0);
        Decorator left = IteratedRasterDecorator.createIteratedRasterDecorator(
                AbstractRasterDecorator.LEFT_DECORATION, 0f, corner, lengthener, corner, 2);
        assertEquals(4, left.getDecorationWidth(null, 100, 100), 0);
        // Along the left the width is the corner's 4, and the height is 5 + 2 × 3 + 5 = 16.
        assertEquals(5 + 2 * 3 + 5, left.getDecorationHeight(null, 100, 100), 0);
    }

    @Test(timeout = 10000)
    public void decorationDrawsItsCornersAndLengtheners() {
        // Here the lengthener is as wide as the corner, so the column is filled all the way
        // across.
        Image corner = filled(4, 5, Color.RED), lengthener = filled(4, 3, Color.BLUE);
        Decorator left = IteratedRasterDecorator.createIteratedRasterDecorator(
                AbstractRasterDecorator.LEFT_DECORATION, 0f, corner, lengthener, corner, 2);
        BufferedImage canvas = new BufferedImage(20, 20, BufferedImage.TYPE_INT_ARGB);
        // The 4 × 16 rectangle matches the height 5 + 2 × 3 + 5: a corner in rows 0–4, lengtheners
        // in rows 5–10 and a corner in rows 11–15. So (1, 1) must be red, (1, 6) blue and (1, 14)
        // red.
        left.drawDecoration(canvas.getGraphics(), new Rectangle(0, 0, 4, 16));
        assertEquals(Color.RED.getRGB(), canvas.getRGB(1, 1));
        assertEquals(Color.BLUE.getRGB(), canvas.getRGB(1, 6));
        assertEquals(Color.RED.getRGB(), canvas.getRGB(1, 14));
    }
}
