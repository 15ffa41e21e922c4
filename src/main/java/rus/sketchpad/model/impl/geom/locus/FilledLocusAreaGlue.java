/*
 * Ties a filled area to one locus, its only parent. The glue computes no geometry: validate does
 * nothing, and movement of the locus is passed straight on. Replacing the locus, through setLocus
 * or substitute, re-reads the field from the parent list. It then calls invalidateHierarchy on the
 * controlled area.
 */
package rus.sketchpad.model.impl.geom.locus;

import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.impl.AbstractDependentGlue;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.storage.StorageException;

/**
 * Binds filled locus area to locus
 */
public class FilledLocusAreaGlue extends AbstractDependentGlue {
    private LocusObject locus;

    public FilledLocusAreaGlue(LocusObject locus) {
        super(FilledLocusAreaFactory.FLA_GLUE_TYPE_ID);
        // The locus is the only parent, at index 0, which getParentType and substitute rely on.
        addParent(locus);
        this.locus = locus;
    }

    public FilledLocusAreaGlue(StorageReadNode node) throws StorageException {
        super(node, FilledLocusAreaFactory.FLA_GLUE_TYPE_ID);
        // Loading reads the 'locus' subnode that save writes, then registers it as the single
        // parent.
        locus = (LocusObject) node.subNode("locus").getObject();
        addParent(locus);
    }

    public LocusObject getLocus() {
        return locus;
    }

    public void setLocus(LocusObject newLocus) {
        // Goes through substitute so that the parent list, the field and the area's invalidation
        // change together. The boolean result is not used, so a replacement that replaceParent
        // rejects leaves the glue as it was.
        substitute(locus, newLocus);
    }

    public Class getParentType(int n) {
        if (n == 0) {
            return LocusObject.class;
        } else {
            throw new IllegalArgumentException("Index can be 0(Locus) only, but got " + n);
        }
    }

    /**
     * Empty: the glue keeps no derived values to update.
     */
    public void validate() {
    }

    public boolean isParentsValid() {
        return locus.isValid();
    }

    public boolean isDepends(ICanvasObject object) {
        return locus == object || locus.isDepends(object);
    }

    public Vector2D transferMovement(ICanvasObject parent, Vector2D movement) {
        // Only the locus is a parent, so any other object gets the zero vector.
        if (parent == locus) {
            return movement;
        } else {
            return Vector2D.ZERO;
        }
    }

    public boolean substitute(ICanvasObject before, ICanvasObject after) {
        if (!replaceParent(before, after)) {
            return false;
        }
        locus = (LocusObject) getParentsInternal().get(0);
        getControlledObject().invalidateHierarchy();
        return true;
    }

    public void save(StorageWriteNode node) throws StorageException {
        super.save(node);
        node.subNode("locus").put(locus);
    }
}
