/*
 * Renders a TordeLiaObject by replaying each ShapeRenderer in its snapshot list, and reports the
 * combined bounds of those snapshots. Painting computes the owner space's transform once and hands
 * it to every snapshot. Bounds are gathered from every snapshot, merged into one rectangle and
 * widened by 1.0. Both ObjectRenderer methods cast their object to TordeLiaObject, and every
 * snapshot list element must be a ShapeRenderer.
 */
package rus.sketchpad.view.renderers;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;
import java.util.List;

import tordelia.TordeLiaObject;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.helpers.GeometryHelper;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.view.BoundsContext;
import rus.sketchpad.view.ISpace;
import rus.sketchpad.view.ObjectRenderer;
import rus.sketchpad.view.PaintContext;
import rus.sketchpad.view.ShapeRenderer;

public class SnapshotRenderer implements ObjectRenderer
{
    public void paintSnapshots(ISheet sheet, TordeLiaObject trace, Graphics2D g2, PaintContext context, BoundsContext boundsContext)
    {
        ISpace space = trace.getOwner().getSpace();

        List snapshots = trace.getSnapshots();
        if (!snapshots.isEmpty())
        {
            // The transform is computed once and shared by every snapshot in the list.
            AffineTransform tx = space.toTransform();

            for (Iterator it = snapshots.iterator(); it.hasNext();)
            {
                ((ShapeRenderer) it.next()).paint(space, tx, g2, context);
            }
        }

    }


    public Rectangle2D getSnapshotsBounds(TordeLiaObject trace, ISheet sheet, BoundsContext boundsContext)
    {
        ISpace space = trace.getOwner().getSpace();

        List snapshots = trace.getSnapshots();
        Rectangle2D rect = null;

        // With no snapshots the method returns the shared EMPTY_BOUNDS. Otherwise the first
        // snapshot's bounds seed rect, and each later one is merged into it with union, which
        // writes into rect.
        if (snapshots.isEmpty()) return RenderUtils.EMPTY_BOUNDS;

        AffineTransform tx = space.toTransform();

        for (Iterator it = snapshots.iterator(); it.hasNext();)
        {
            ShapeRenderer renderer = (ShapeRenderer) it.next();
            Rectangle2D bounds = renderer.getBounds(space, tx);
            if (null == rect)
            {
                rect = bounds;
            }
            else
            {
                Rectangle2D.union(rect, bounds, rect);
            }
        }

        // The merged bounds are widened by 1.0 with GeometryHelper.inflate before being returned.
        GeometryHelper.inflate(rect, 1.0);

        return rect;
    }


    /**
     * Both ObjectRenderer methods cast to TordeLiaObject and pass on to the snapshot methods
     * above.
     */
    public Rectangle2D getBounds(ICanvasObject object, ISheet sheet, BoundsContext boundsContext)
    {
        return getSnapshotsBounds((TordeLiaObject) object, sheet, boundsContext);
    }


    public void draw(ISheet sheet, ICanvasObject object, Graphics2D g2, PaintContext context, BoundsContext boundsContext)
    {
        paintSnapshots(sheet, (TordeLiaObject) object, g2, context, boundsContext);
    }
}
