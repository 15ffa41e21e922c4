package rus.sketchpad.view.renderers;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.io.IOException;
import java.io.ObjectOutputStream;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.swing.RepaintManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Hidden, layout-less container that lends a parent to components painted as stamps, so they can
 * be painted onto any Graphics2D without joining a visible hierarchy.
 */
public class CellRendererPaneEx extends Container implements Accessible
{
    /**
     * Default Object.Log for the class.
     */
    private static final Log log = LogFactory.getLog(CellRendererPaneEx.class);

    /**
     * Accessible context associated to this component
     */
    protected AccessibleContext accessibleContext = null;


    public CellRendererPaneEx()
    {
        // With no layout manager, each component keeps the bounds the caller set; paintComponent
        // asserts those bounds match w and h.
        setLayout(null);
        setVisible(false);
    }


    /**
     * Left empty so that adding and removing renderers on every paint does not send invalidation
     * up to this container's parents.
     */
    @Override
    public void invalidate()
    {
        /* Do nothing! */
    }

    /**
     * Painting happens only through paintComponent, so normal AWT painting of this container draws
     * nothing.
     */
    @Override
    public void paint(Graphics graphics)
    {
    }

    @Override
    public void update(Graphics graphics)
    {
    }

    @Override
    public AccessibleContext getAccessibleContext()
    {
        if (accessibleContext == null)
            accessibleContext = new AccessibleCellRendererPane();
        return accessibleContext;
    }


    @Override
    protected void addImpl(Component c, Object constraints, int index)
    {
        // Re-adding a component that is already a child would remove it and add it again, so that
        // step is skipped.
        if (c.getParent() == this)
        {
            return;
        }

        super.addImpl(c, constraints, index);
    }


    /**
     * Paint a component on a graphics object.
     */
    public void paintComponent(Graphics2D g2, Component c, Container p, int x, int y, int w, int h, boolean shouldValidate)
    {
        assert c != null : "Component should not be null";
        assert p != null : "Container should not be null";
        assert c.getBounds().getWidth() == w : "Component width(" + c.getBounds().getWidth() + ") <> width (" + w + ")";
        assert c.getBounds().getHeight() == h : "Component height(" + c.getBounds().getHeight() + ") <> height (" + h + ")";
        assert h >= 0 : "Component height(" + h + ") can't be <= 0";
        assert w >= 0 : "Component width(" + w + ") can't be <= 0";

        // Each call takes the component over from any other parent and drops it again in the
        // finally block, so it is never left attached.
        if (c.getParent() != this)
        {
            add(c);
        }

        if (shouldValidate)
        {
            // Validation needs a displayable, visible parent, so the pane is shown and given a
            // peer only for the duration of the paint.
            setVisible(true);
            addNotify();
            c.validate();
        }


        RepaintManager rpmgr = RepaintManager.currentManager(c);
        boolean doubleBuffered = rpmgr.isDoubleBufferingEnabled();
        // Double buffering is switched off so that the component draws straight into g2 and not
        // into a back buffer.
        // Not while the shown canvas paints: toggling the flag disposes the back buffer being painted.
        if (!p.isShowing()) rpmgr.setDoubleBufferingEnabled(false);

        // save font
        Font oldFont = g2.getFont();
        // save color
        Color oldColor = g2.getColor();
        // save clip
        Rectangle oldClip = g2.getClipBounds();

        Rectangle newClip = new Rectangle(x, y, w, h);
        // The clip must stay inside both the caller's clip and the cell; with no clip set, the
        // cell rectangle is used.
        Rectangle clip = null == oldClip ? newClip : oldClip.intersection(newClip);

        // The clip moves into cell coordinates to match the translate below, for example a cell at
        // (30, 40) with a clip at (35, 40) gives a clip at (5, 0).
        clip.translate(-x, -y);

        Object savedHint = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        try
        {
            g2.translate(x, y);
            g2.setClip(clip);

            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            // print, not paint: with double buffering on, paint would go to the RepaintManager's
            // back buffer of a window this windowless component does not have.
            c.print(g2);
        }
        finally
        {
            // Every change to g2 is undone even if paint throws, so the caller's translation,
            // clip, font, color and antialiasing hint come back.
            g2.translate(-x, -y);
            // restore clip, font and color
            g2.setClip(oldClip);
            g2.setFont(oldFont);
            g2.setColor(oldColor);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, savedHint);

            if (shouldValidate)
            {
                setVisible(false);
                removeNotify();
            }

            if (!p.isShowing()) rpmgr.setDoubleBufferingEnabled(doubleBuffered);
            remove(c);
        }
    }


    private void writeObject(ObjectOutputStream s) throws IOException
    {
        // Children are removed before serialization so that stamped components are not written
        // with the pane.
        removeAll();
        s.defaultWriteObject();
    }


    /**
     * This class implements accessibility support for the
     * <code>CellRendererPaneEx</code> class.
     */
    protected class AccessibleCellRendererPane extends AccessibleAWTContainer
    {
        protected AccessibleCellRendererPane()
        {
            super();
        }


        /**
         * Get the role of this object
         *
         * @return AccessibleRole instance describing the role of the object
         */
        @Override
        public AccessibleRole getAccessibleRole()
        {
            return AccessibleRole.PANEL;
        }

    }

}
