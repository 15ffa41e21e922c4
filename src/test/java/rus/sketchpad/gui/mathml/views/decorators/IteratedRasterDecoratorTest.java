package rus.sketchpad.gui.mathml.views.decorators;

import static org.junit.Assert.assertNotNull;

import java.awt.Image;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class IteratedRasterDecoratorTest {

    /**
     * A BufferedImage needs no loading, so building must finish; the timeout turns a hang into a
     * failure.
     */
    @Test(timeout = 10000)
    public void decoratorOfLoadedImagesIsBuilt() {
        Image image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
        assertNotNull(IteratedRasterDecorator.createIteratedRasterDecorator(
                AbstractRasterDecorator.TOP_DECORATION, 0.5f, image, image, image, 1));
    }
}
