/*
 * A point model object that holds its coordinates in one vector and saves them under "location".
 * Reading the coordinates runs validate first, and setting them invalidates the object. attach
 * registers the point in the dependency trackers of the objects its glue depends on.
 */
package rus.sketchpad.model.impl.geom.points;

import java.util.Iterator;

import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IFrame;
import rus.sketchpad.model.ILabelObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.dependencies.DependencyType;
import rus.sketchpad.model.dependencies.IDependencyTracker;
import rus.sketchpad.model.impl.geom.AbstractGeomObject;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.view.IModelRestriction;
import rus.sketchpad.view.styles.PointStyle;

public final class PointObject extends AbstractGeomObject implements IPointObject {

    private Vector2D vector;

    public PointObject(PointFactory factory, String uid, String label, Vector2D v,
                       PointStyle pointStyle, IModelRestriction mr) {
        super(factory, PointFactory.POINT_TYPE_ID, PointFactory.POINT_NAME, uid, label, pointStyle, mr);
        vector = v;
    }

    public PointObject(PointFactory factory, StorageReadNode loadNode) throws StorageException {
        super(factory, PointFactory.POINT_TYPE_ID, PointFactory.POINT_NAME, loadNode);
        vector = (Vector2D) loadNode.subNode("location").getObject();
    }

    /**
     * Runs only on the first attach while attached is false; each parent of the glue gets this
     * point's tracker added as a SMART child, which registers the point as dependent on that
     * parent.
     */
    public void attach(IFrame frame) {
        if (!attached) {
            super.attach(frame);
            IDependencyTracker dependencyTracker = getDependencyTracker();
            for (Iterator iterator = getGlue().getParents().iterator(); iterator.hasNext();) {
                ICanvasObject curve = (ICanvasObject) iterator.next();
                curve.getDependencyTracker().addChild(DependencyType.SMART, dependencyTracker);
            }
        }
    }

    /**
     * A null vector marks the point invalid before invalidate is called; a non-null one only
     * invalidates it.
     */
    public void setVector(Vector2D v) {
        vector = v;
        if (vector == null) {
            markInvalid();
        }
        invalidate();
    }

    public Vector2D getVector() {
        // validate runs before the field is read, so callers get the value after any pending
        // recomputation.
        validate();
        return vector;
    }

    public void stickLabel(ILabelObject lbl, Vector2D location, double distance) {
        lbl.setGlue(new PointLabelGlue(this, location, distance));
    }

    public void save(StorageWriteNode storeNode) throws StorageException {
        super.save(storeNode);
        storeNode.subNode("location").put(vector);
    }
}
