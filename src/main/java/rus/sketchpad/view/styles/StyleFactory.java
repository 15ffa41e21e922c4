/*
 * Supplies default style objects for sketch elements through a single eagerly created factory,
 * choosing the style by the requested class and filling in fixed colours, line and point types and
 * sizes.
 */
package rus.sketchpad.view.styles;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import rus.sketchpad.view.AngleType;
import rus.sketchpad.view.FilledPatternType;
import rus.sketchpad.view.IStyle;
import rus.sketchpad.view.LineType;
import rus.sketchpad.view.PointType;
import rus.sketchpad.view.TextMode;

public class StyleFactory {

    public static StyleFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Created when the class loads, so getInstance returns the same factory on every call.
     */
    private static final StyleFactory INSTANCE = new StyleFactory();

    private StyleFactory() {

    }

    /**
     * Matches by exact class identity, so a subclass of a listed style gets no default and reaches
     * the exception.
     */
    public IStyle createDefaultStyle(Class clazz) {
        if (clazz == AngleStyle.class) {
            return new AngleStyle(Color.BLACK, LineType.NORMAL, AngleType.ARC, 2.0, 1.0, Color.GREEN, 1, 0.2, false);
        }

        if (clazz == ComponentStyle.class) {
            // The second colour has alpha 0, so the default background is fully transparent
            // despite its green components.
            return new ComponentStyle("Arial", 14, Font.PLAIN, new Color(0, 0, 0, 255),
                    new Color(0, 255, 0, 0), new Dimension(80, 30),
                    true, false, TextMode.SIMPLE);
        }

        if (clazz == FrameStyle.class) {
            return new FrameStyle(Color.BLACK, Color.GRAY, Color.GRAY.darker(), Color.WHITE, false);
        }

        if (clazz == CurveStyle.class) {
            return new CurveStyle(Color.BLACK, LineType.NORMAL);
        }

        if (clazz == PointStyle.class) {
            return new PointStyle(Color.BLACK, PointType.CIRCLE, Color.CYAN);
        }

        if (clazz == FilledStyle.class) {
            return new FilledStyle(Color.CYAN, Color.BLACK, FilledPatternType.SOLID);
        }

        if (clazz == LabelStyle.class) {
            // Unlike the other branches, this one delegates to LabelStyle instead of constructing
            // a style here.
            return LabelStyle.getDefaultInstance();
        }

        // Any other class, including null, ends here.
        throw new UnsupportedOperationException("No default style for "+clazz);
    }
}
