/*
 * Holds the fill settings of an area bounded by a locus: which side to shade, and the start and
 * end boundary parameters. Each setter stores its value and then invalidates the object. save
 * writes the same 'side', 'start-param' and 'end-param' subnodes that the storage constructor
 * reads.
 */
package rus.sketchpad.model.impl.geom.locus;

import rus.sketchpad.model.ICanvasObjectFactory;
import rus.sketchpad.model.ILabelObject;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.impl.geom.AbstractGeomObject;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.view.IModelRestriction;
import rus.sketchpad.view.styles.FilledStyle;

/**
 * Filled area bounded by a locus.
 */
public class FilledLocusAreaObject extends AbstractGeomObject {
    /**
     * What side to shade.
     */
    private boolean fillDown;

    /**
     * First parameter on boundary to shade.
     */
    private double startParam;

    /**
     * Second parameter on boundary to shade.
     */
    private double endParam;


    /**
     * A new area starts with fillDown false and both parameters at 0, unlike a loaded one whose
     * missing parameters default to -1000 and 1000.
     */
    public FilledLocusAreaObject(FilledLocusAreaFactory factory, String uid, String label, FilledStyle s,
                                 IModelRestriction canvas) {
        super(factory, FilledLocusAreaFactory.FLA_TYPE_ID, FilledLocusAreaFactory.FLA_NAME, uid, label, s, canvas);
    }

    public FilledLocusAreaObject(ICanvasObjectFactory factory, StorageReadNode wrapper) throws StorageException {
        super(factory, FilledLocusAreaFactory.FLA_TYPE_ID, FilledLocusAreaFactory.FLA_NAME, wrapper);
        fillDown = wrapper.subNode("side").getBoolean(false);
        // Missing parameters default to -1000 and 1000, and a missing side defaults to false.
        startParam = wrapper.subNode("start-param").getDouble(-1000);
        endParam = wrapper.subNode("end-param").getDouble(1000);
    }

    public boolean isFillDown() {
        // Unlike the other getters, this one calls validate() before returning the flag.
        validate();
        return fillDown;
    }

    public void setFillDown(boolean fillDown) {
        this.fillDown = fillDown;
        invalidate();
    }

    public double getStartParam() {
        return startParam;
    }

    public void setStartParam(double startParam) {
        this.startParam = startParam;
        invalidate();
    }

    public double getEndParam() {
        return endParam;
    }

    public void setEndParam(double endParam) {
        this.endParam = endParam;
        invalidate();
    }

    public void save(StorageWriteNode node) throws StorageException {
        super.save(node);
        node.subNode("side").put(fillDown);
        node.subNode("start-param").put(startParam);
        node.subNode("end-param").put(endParam);
    }


    public void stickLabel(ILabelObject label, Vector2D location, double angle) {
        throw new UnsupportedOperationException("Not implemented yet");
    }
}
