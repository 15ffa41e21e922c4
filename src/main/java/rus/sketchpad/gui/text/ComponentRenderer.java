/*
 * Ties one document to one render target. The constructor takes the target's view from the
 * document model and registers as a view listener, so each document change makes stateChanged ask
 * the target to repaint. paint asks the model for the view again on every call, while measure and
 * createView use the view taken at construction.
 */
package rus.sketchpad.gui.text;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rus.sketchpad.gui.text.editor.TextCursor;
import tex.tree.Element2;
import tex.tree.View2;

/**
 * Renders the {@link View2} of a {@link TextDocument} for a {@link RenderTarget}
 * and asks the target to repaint when the document changes.
 */
public class ComponentRenderer
        implements ChangeListener
{
    private final TextDocument document;
    private final RenderTarget target;
    private final View2 layout;

    public ComponentRenderer(TextDocument document, RenderTarget target)
    {
        this.document = document;
        this.target = target;
        layout = document.getModel().getView(target);
        document.addViewListener(this);
    }


    /**
     * Saves the clip and three rendering hints, narrows the clip, turns antialiasing on and
     * fractional metrics off, and then restores all four in finally even when the view throws.
     */
    public void paint(Graphics2D g, Rectangle bounds)
    {
        Shape clip = g.getClip();
        Object aa = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        Object aa2 = g.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
        Object fmet = g.getRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS);
        try
        {
            // Intersecting with the current clip's bounding rectangle keeps painting inside both
            // the given bounds and the existing clip.
            g.setClip(bounds.intersection(clip.getBounds()));
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
            document.getModel().getView(target).paint(g, bounds);
        } finally
        {
            g.setClip(clip);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, aa);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, aa2);
            g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, fmet);
        }
    }

    public Element2.Metrics measure()
    {
        return layout.getMetrics();
    }

    public TextCursor createView(Element2.Point2 point)
    {
        return layout.getCursor(point);
    }

    public void stateChanged(ChangeEvent e)
    {
        target.mustBeRerendered();
    }
}

// End of File
