package rus.sketchpad.model.impl.geom.locus;

import locus.LocusObject;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IFrameObject;
import rus.sketchpad.model.impl.AbstractDependentGlue;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.view.ISpace;

/**
 * Base class for glues, controlling locus. It stores params for locus making, and provides
 * auto-tuning facility to adjust these parameters to the screen resolution.
 * The resolution in logical units is recalculated from the space scale when autotune is on.
 */
public abstract class AbstractLocusGlue extends AbstractDependentGlue {
    /**
     * Resolution in logical units. When autotune is on it is computed
     * from the screen resolution.
     */
    private double resolution = 0.05;
    /**
     * Resolution on screen that should be preserved.
     */
    private transient double screenResolution = 0.5;
    /**
     * Parent space whose resolution is controlled by this glue
     */
    protected transient ISpace space;

    /**
     * Average number of points between two active construction points
     */
    private int startPoints = 20;

    /**
     * Maximum difference between distances between points or according of
     * two successive segments
     */
    private double smoothness = 0.1;

    /**
     * Flag whether to attach to space and adjust resolution automatically
     */
    protected boolean autotune = true;

    private final AbstractLocusGlueSpaceListener spaceListener = new AbstractLocusGlueSpaceListener(this);

    protected AbstractLocusGlue(String typeId) {
        super(typeId);
        // Fresh glues start at 0.2, not the 0.05 field default.
        resolution = 0.2;
        smoothness = 0.1;
        startPoints = 20;
    }

    protected AbstractLocusGlue(StorageReadNode sn, String typeId) throws StorageException {
        super(sn, typeId);
        // Missing keys fall back to the field initializers. Screen resolution is transient, but it
        // is still saved and loaded explicitly.
        autotune = sn.subNode("autotune").getBoolean(autotune);
        resolution = sn.subNode("resolution").getDouble(resolution);
        screenResolution = sn.subNode("screen-resolution").getDouble(screenResolution);
        // Smoothness has no default here, unlike the other keys, so the key must be present.
        smoothness = sn.subNode("smoothness").getDouble();
        startPoints = sn.subNode("start-points").getInt(startPoints);
    }

    public double getResolution() {
        return resolution;
    }

    /**
     * Every setter invalidates the controlled locus, so it must be attached first.
     */
    public void setResolution(double resolution) {
        this.resolution = resolution;
        ((LocusObject) getControlledObject()).invalidate();
    }

    public double getScreenResolution() {
        return screenResolution;
    }

    public void setScreenResolution(double screenResolution) {
        this.screenResolution = screenResolution;
        ((LocusObject) getControlledObject()).invalidate();
    }

    public double getSmoothness() {
        return smoothness;
    }

    public void setSmoothness(double smoothness) {
        this.smoothness = smoothness;
        ((LocusObject) getControlledObject()).invalidate();
    }

    public int getStartPoints() {
        return startPoints;
    }

    public void setStartPoints(int startPoints) {
        this.startPoints = startPoints;
        ((LocusObject) getControlledObject()).invalidate();
    }

    public boolean isAutotune() {
        return autotune;
    }

    public void setAutotune(boolean autotune) {
        this.autotune = autotune;
        ((LocusObject) getControlledObject()).invalidate();
    }


    /**
     * The listener is registered only when the owner is a frame. The owner must be an
     * IFrameObject, or the cast fails.
     */
    public void attach(LocusObject component) {
        super.attach(component);
        IFrameObject owner = (IFrameObject) component.getOwner();
        if (owner != null) {
            space = owner.getSpace();
            space.addChangeListener(spaceListener);
        }
    }

    /**
     * Removing the listener and clearing space stop resolution updates from the old space after
     * detach.
     */
    public void detach() {
        super.detach();
        if (space != null) {
            space.removeChangeListener(spaceListener);
            space = null;
        }
    }

    /**
     * Converts the preserved screen resolution into logical units for the current scale. Because
     * setResolution invalidates the locus, each validate call triggers this again.
     */
    protected void updateScale() {
        if (space != null && autotune) {
            setResolution(space.scaleToLogical(screenResolution));
        }
    }

    /**
     * Updates the logical resolution from the space scale
     */
    public void validate() {
        updateScale();
    }

    public void save(StorageWriteNode sn) throws StorageException {
        super.save(sn);
        sn.subNode("resolution").put(resolution);
        sn.subNode("screen-resolution").put(screenResolution);
        sn.subNode("autotune").put(autotune);
        sn.subNode("smoothness").put(smoothness);
        sn.subNode("start-points").put(startPoints);
    }

    /**
     * Every controlled object must be a LocusObject.
     */
    public void attach(ICanvasObject object) {
        attach((LocusObject) object);
    }
}
