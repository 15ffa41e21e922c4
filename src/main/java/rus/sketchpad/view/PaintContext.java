package rus.sketchpad.view;

import java.awt.Color;
import java.awt.geom.Rectangle2D;

import rus.sketchpad.storage.ApplicationSettings;

/**
 * What a renderer needs to know while it paints one object: the state the object is shown in
 * (selected, rollover, highlighted, hidden, traced), the colors for those states and the clip
 * rectangle. Holds a {@link RenderHints} and speaks for it.
 */
public class PaintContext {
    /**
     * Every setter writes into these hints. A context made with of() therefore shares its flags
     * with whoever else holds the same hints; deriveFor gives separate ones.
     */
    private final RenderHints hints;

    public PaintContext(Rectangle2D clipRect, ApplicationSettings settings) {
        // Each context built from a clip and settings gets hints of its own.
        this(new RenderHints(clipRect, settings));
    }

    public PaintContext(RenderHints hints) {
        this.hints = hints;
    }

    /**
     * The given hints as a paint context.
     */
    public static PaintContext of(RenderHints hints) {
        return new PaintContext(hints);
    }

    public RenderHints getHints() {
        return hints;
    }

    /**
     * A copy with its own flags and the given clip rectangle.
     */
    public PaintContext deriveFor(Rectangle2D clipRect) {
        return new PaintContext(hints.create(clipRect));
    }

    public Rectangle2D getClipRect() {
        return hints.getClipRect();
    }

    public boolean isSelected() {
        return hints.isSelected();
    }

    public void setSelected(boolean selected) {
        hints.setSelected(selected);
    }

    public boolean isRollover() {
        return hints.isRollover();
    }

    public void setRollover(boolean rollover) {
        hints.setRollover(rollover);
    }

    public boolean isHighlighted() {
        return hints.isHighlighted();
    }

    public void setHighlighted(boolean highlighted) {
        hints.setHighlighted(highlighted);
    }

    public boolean isHidden() {
        return hints.isHidden();
    }

    public void setHidden(boolean hidden) {
        hints.setHidden(hidden);
    }

    public boolean isTracing() {
        return hints.isTracing();
    }

    public void setTracing(boolean tracing) {
        hints.setTracing(tracing);
    }

    /**
     * Color to draw with: the state's color, or the object's own color in the normal state.
     */
    public Color toDisplayColor(Color color) {
        return hints.getColor(color);
    }

    /**
     * This and the other color methods below all return hints.getColor, the same as
     * toDisplayColor.
     */
    public Color adjustColor(Color color) {
        return hints.getColor(color);
    }

    public Color getColor(Color color) {
        return hints.getColor(color);
    }

    public Color toPaintColor(Color color) {
        return hints.getColor(color);
    }

    public Color resolveColor(Color color) {
        return hints.getColor(color);
    }

    public Color adjustLineColor(Color color) {
        return hints.getColor(color);
    }

    /**
     * Fill to paint with: the object's own fill made translucent when selected or rollover, the
     * hidden color when hidden.
     */
    public Color getFillColor(Color fill) {
        return hints.getFillColor(fill);
    }

    /**
     * Every fill variant here returns hints.getFillColor, the same as getFillColor.
     */
    public Color adjustFillColor(Color fill) {
        return hints.getFillColor(fill);
    }

    public Color adjustFillingColor(Color fill) {
        return hints.getFillColor(fill);
    }

    public Color resolveFillColor(Color fill) {
        return hints.getFillColor(fill);
    }

    public FilledPatternType getFillPatternType(FilledPatternType fill) {
        return hints.getFillPatternType(fill);
    }

    public Color getComponentDecorationColor() {
        return hints.getComponentDecorationColor();
    }

    public Color getSelectedColor() {
        return hints.getSelectedColor();
    }

    public Color getRolloverColor() {
        return hints.getRolloverColor();
    }

    public Color getHiddenColor() {
        return hints.getHiddenColor();
    }

    public String toString() {
        // The hints' own toString follows the class name directly, with no separator.
        return "PaintContext" + hints;
    }
}
