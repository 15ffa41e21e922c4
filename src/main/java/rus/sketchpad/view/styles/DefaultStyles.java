/*
 * A single shared factory that maps a style class to a newly built style with fixed starting
 * values. Classes are matched exactly, not by subtype, so every style class needs its own branch.
 * For example, LocusStyle and VectorStyle are handled by their own branches, not by the CurveStyle
 * one.
 */
package rus.sketchpad.view.styles;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import rus.sketchpad.view.AngleType;
import rus.sketchpad.view.CanvasStyle;
import rus.sketchpad.view.FilledPatternType;
import rus.sketchpad.view.LineType;
import rus.sketchpad.view.PointType;
import rus.sketchpad.view.TextMode;
import rus.sketchpad.view.VectorArrowType;

public class DefaultStyles
{
    private static final DefaultStyles INSTANCE = new DefaultStyles();

    private DefaultStyles()
    {
    }

    public static DefaultStyles getInstance()
    {
        return INSTANCE;
    }

    @SuppressWarnings("unchecked")
    public CanvasStyle createDefaultStyle(Class styleType)
    {
        if (styleType == AngleStyle.class)
            return new AngleStyle(Color.BLACK, LineType.NORMAL, AngleType.ARC, Color.GREEN);
        // The text is opaque black, and the background is white with alpha 0. Even with the
        // opaque-background flag set, the background is therefore fully transparent. The default
        // size is 80x30, with TeX text mode.
        if (styleType == ComponentStyle.class)
            return new ComponentStyle("Arial", 14, Font.PLAIN, new Color(0, 0, 0, 255), new Color(255, 255, 255, 0),
                    new Dimension(80, 30), true, true, TextMode.TEX);
        if (styleType == FrameStyle.class)
            return new FrameStyle(Color.BLACK, Color.GRAY, Color.GRAY.darker(), Color.WHITE, false);
        if (styleType == CurveStyle.class)
            return new CurveStyle(Color.BLACK, LineType.NORMAL);
        if (styleType == LocusStyle.class)
            return new LocusStyle(Color.BLACK, LineType.NORMAL);
        if (styleType == PointStyle.class)
            return new PointStyle(Color.BLACK, PointType.CIRCLE, Color.CYAN);
        if (styleType == FilledStyle.class)
            return new FilledStyle(Color.CYAN, Color.BLACK, Color.BLACK, LineType.NORMAL, FilledPatternType.SOLID);
        // Returns LabelStyle's shared instance rather than a new object, so changes made to it
        // affect every caller that received it.
        if (styleType == LabelStyle.class)
            return LabelStyle.getDefaultInstance();
        if (styleType == VectorStyle.class)
            return new VectorStyle(Color.BLACK, LineType.NORMAL, 10, VectorArrowType.ROUNDED);

        // Any other class, including a null argument, ends up here.
        throw new UnsupportedOperationException("No default style for " + styleType);
    }
}
