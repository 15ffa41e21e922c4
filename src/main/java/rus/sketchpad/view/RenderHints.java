/*
 * Carries the per-draw state of one object (selected, rollover, highlighted, hidden, tracing)
 * together with a palette taken from ApplicationSettings, and resolves the color, fill and pattern
 * a renderer should use. The getters apply a fixed priority: selected, then rollover, then hidden,
 * then highlighted where it applies, falling back to the caller's own default. create copies a
 * configured instance for a new clip region, so flags already set carry over to the copy.
 */
package rus.sketchpad.view;

import java.awt.Color;
import java.awt.geom.Rectangle2D;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.storage.ApplicationSettings;
import rus.sketchpad.view.renderers.PaintUtils;

/**
 * This class incapsulates all hints that are known at the time when drawing
 * takes place: whether the shape is drawn selected, rollovered, highlighted,
 * hidden or as a trace, and which colors and fill patterns to use for it.
 */
public class RenderHints implements Cloneable {
    private static final Log LOG = LogFactory.getLog(RenderHints.class);

    /**
     * Alpha out of 255 used for selected, rollover and hidden fills and for TRANSPARENT.
     */
    public static final int FILL_SELECTION_ALPHA = 50;
    public static final Color TRANSPARENT = new Color(0, 0, 0, FILL_SELECTION_ALPHA);
    /**
     * All flags start false and change only through their setters.
     */
    private boolean selected = false;
    private boolean rollover = false;
    private boolean highlighted = false;
    private boolean hidden = false;
    private boolean tracing = false;

    private Color selectedColor;
    private Color rolloverColor;
    private Color highlightColor;
    private Color hiddenColor;

    private FilledPatternType selectedPattern;
    private FilledPatternType rolloverPattern;
    private FilledPatternType hiddenPattern;

    private Color selectedDecorationColor;
    private Color rolloverDecorationColor;
    private Color hiddenDecorationColor;

    /**
     * Allows renderer to detect what part of object should be painted.
     */
    private Rectangle2D clipRect;

    /**
     * The clone keeps every flag and color of this instance; clipRect must be non-null, as both
     * this line and clone() call clipRect.clone().
     */
    public RenderHints create(Rectangle2D clipRect) {
        RenderHints hints = (RenderHints) clone();
        hints.clipRect = (Rectangle2D) clipRect.clone();
        return hints;
    }

    /**
     * Selected and rollover shapes use the plain grid pattern, hidden ones a solid pattern, and
     * each decoration color equals the matching outline color from settings.
     */
    public RenderHints(Rectangle2D clipRect, ApplicationSettings settings) {
        this(
                settings.getSelectionColor(),
                settings.getRolloverColor(),
                settings.getHighlightColor(),
                settings.getHiddenColor(),

                TRANSPARENT,
                TRANSPARENT,
                settings.getHiddenColor(),

                FilledPatternType.PLAIN_GRID,
                FilledPatternType.PLAIN_GRID,
                FilledPatternType.SOLID,

                settings.getSelectionColor(),
                settings.getRolloverColor(),
                settings.getHiddenColor(),

                clipRect
        );
    }

    private RenderHints(
            Color selectedColor,
            Color rolloverColor,
            Color highlightColor,
            Color hiddenColor,

            Color selectedFillColor,
            Color rolloverFillColor,
            Color hiddenFillColor,

            FilledPatternType selectedPattern,
            FilledPatternType rolloverPattern,
            FilledPatternType hiddenPattern,

            Color selectedDecorationColor,
            Color rolloverDecorationColor,
            Color hiddenDecorationColor,

            Rectangle2D clipRect
    ) {
        this.selectedColor = selectedColor;
        this.rolloverColor = rolloverColor;
        this.highlightColor = highlightColor;
        this.hiddenColor = hiddenColor;
        this.selectedPattern = selectedPattern;
        this.rolloverPattern = rolloverPattern;
        this.hiddenPattern = hiddenPattern;
        this.selectedDecorationColor = selectedDecorationColor;
        this.rolloverDecorationColor = rolloverDecorationColor;
        this.hiddenDecorationColor = hiddenDecorationColor;
        this.clipRect = clipRect;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isRollover() {
        return rollover;
    }

    public void setRollover(boolean rollover) {
        this.rollover = rollover;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isTracing() {
        return tracing;
    }

    public void setTracing(boolean tracing) {
        this.tracing = tracing;
    }

    public Color getColor(Color defaultColor) {
        // Tracing overrides every other flag and keeps the default color.
        if (tracing)
            return defaultColor;

        // When flags overlap, the first in this chain wins: an object both selected and hidden
        // gets selectedColor.
        return selected ? selectedColor :
                rollover ? rolloverColor :
                        hidden ? hiddenColor :
                                highlighted ? highlightColor : defaultColor;
    }

    public Color getSelectedColor() {
        return selectedColor;
    }

    public Color getRolloverColor() {
        return rolloverColor;
    }

    public Color getHiddenColor() {
        return hiddenColor;
    }

    public Color getFillColor(Color fill) {
        // Selected and rollover pass the caller's fill to PaintUtils.alpha with
        // FILL_SELECTION_ALPHA, hidden does the same with hiddenColor instead, and highlighting
        // and tracing leave the fill unchanged.
        return selected ? PaintUtils.alpha(fill, FILL_SELECTION_ALPHA) :
                rollover ? PaintUtils.alpha(fill, FILL_SELECTION_ALPHA) :
                        hidden ? PaintUtils.alpha(hiddenColor, FILL_SELECTION_ALPHA) :
                                fill;
    }

    public Color getComponentDecorationColor() {
        // Returns null when none of selected, rollover or hidden is set, so callers must handle
        // null.
        return selected ? selectedDecorationColor :
                rollover ? rolloverDecorationColor :
                        hidden ? hiddenDecorationColor : null;
    }

    public FilledPatternType getFillPatternType(FilledPatternType fill) {
        // Same priority as the fill color; without a matching flag the caller's pattern is
        // returned.
        return selected ? selectedPattern :
                rollover ? rolloverPattern :
                        hidden ? hiddenPattern : fill;
    }

    /**
     * Limits of repainting region
     */
    public Rectangle2D getClipRect() {
        return clipRect;
    }

    public Object clone() {
        try {
            RenderHints hints = (RenderHints) super.clone();
            // Copies the rectangle so the clone and the original do not share a mutable clip
            // region; the other fields are shared references.
            hints.clipRect = (Rectangle2D) clipRect.clone();
            return hints;
        } catch (CloneNotSupportedException e) {
            // Reached only if super.clone refuses, which implementing Cloneable prevents here.
            throw new RuntimeException(e);
        }
    }

    public String toString() {
        // Order is rollover, selected, highlighted, hidden, tracing.
        return "[" + rollover + "," + selected + "," + highlighted + "," + hidden + "," + tracing + "]";
    }
}
