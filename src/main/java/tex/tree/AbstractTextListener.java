package tex.tree;

import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rus.sketchpad.gui.text.RenderHints;
import rus.sketchpad.gui.text.RenderTarget;

/**
 * Registers itself on the block in the constructor, so every block change calls update.
 */
public abstract class AbstractTextListener implements ChangeListener, Indexer{

    protected final RenderTarget context;
    /** The same render target as context, under the name the block views use. */
    protected final RenderTarget locator;
    protected final RenderHints hints;

    /**
     * Holds the last painted area and stays null until paint is first called.
     */
    private transient Rectangle bounds;

    public AbstractTextListener( Block block, RenderTarget context ) {
        this.context = context;
        this.locator = context;
        this.hints = new RenderHints();
        block.addChangeListener( this );
    }

    public Rectangle getBounds() {
        return bounds;
    }


    public void paint( Graphics2D g, Rectangle area ){
        this.bounds = area;
    }

    /**
     * Hints are copied in, not kept by reference, and update runs only when they differ.
     */
    public void setHints( RenderHints hints  ){
        if (!this.hints.equals(hints)) {
            this.hints.set(hints);

            update();
        }
    }


    public void stateChanged(ChangeEvent e) {
        update();
    }

    /**
     * Called on every block change and hint change; by default it drops the cached layout.
     */
    protected void update() {
        invalidate();
    }

    /**
     * Views that cache a layout drop it here.
     */
    protected void invalidate() {
    }
}
