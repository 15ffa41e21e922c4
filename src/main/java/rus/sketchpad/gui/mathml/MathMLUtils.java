package rus.sketchpad.gui.mathml;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * Measures used when laying out math views.
 */
public final class MathMLUtils {

    private MathMLUtils() {
    }

    /**
     * Where the baseline of the font's letters lies, as a fraction of the line height counted
     * from the top: the ascent over ascent plus descent. For example ascent 9 and descent 3 give
     * 0.75.
     */
    public static float getLettersAlignment(Graphics g, Font font) {
        final FontMetrics metrics = g.getFontMetrics(font);
        final int height = metrics.getAscent() + metrics.getDescent();
        // Without ascent or descent there is nothing to divide by, so the baseline is put at
        // mid-height.
        if (height <= 0)
            return 0.5f;
        return (float) metrics.getAscent() / height;
    }
}
