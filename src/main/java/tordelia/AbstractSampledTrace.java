/*
 * Holds the sampling settings of a trace (point cap, minimum step, start point count, adaptive
 * grid, deviation, smoothness and resolution) and keeps them in step with storage and with the
 * view space. Once attached to a trace object whose owner is a frame, it listens to that frame's
 * space. Every sampling setter, and resize or transformation events under autotune, mark the
 * samples stale and the math part invalid. When autotune is on, validate converts the screen
 * resolution into logical units and writes it into resolution, so subclasses that call
 * super.validate first sample at a density tied to the current scale.
 */
package tordelia;

import app.canvas.factory.MovableCanvasObject;

import rus.sketchpad.model.HintedProperty;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IFrameObject;
import rus.sketchpad.model.InvalidateableParts;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.model.ScreenSize;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.view.ISpace;
import rus.sketchpad.view.SpaceListener;

public abstract class AbstractSampledTrace extends MovableCanvasObject implements SpaceListener {

    /** Maximum cap */
    private int maxPoints = 250000;

    /** Minimal x or t step */
    private double minStep = 1e-10;

    private double smoothness = 0;

    private int startPoints = 31;

    private boolean adaptiveGrid = true;

    protected boolean autotune = true;

    private double resolution = 0.05;

    /**
     * Transient, so Java serialization skips it, but the storage constructor and save do carry it
     * under the screen-resolution key.
     */
    private transient double screenResolution = 0.5;

    /**
     * Constructs new trace
     *
     * @param id identifier passed to the base object
     */
    protected AbstractSampledTrace(String id) {
        super(id);
    }

    /**
     * Each setting is read from its own child node, falling back to the field's initial value;
     * those initializers have already run, because Java runs field initializers right after super
     * returns, whatever their position in the class. Smoothness alone is read without a fallback.
     * Keys must match those written by save.
     */
    protected AbstractSampledTrace(StorageReadNode reader, String id) throws StorageException {
        super(reader, id);
        autotune = reader.getChild("autotune").getBooleanOrDefault(autotune);
        resolution = reader.getChild("resolution").getDoubleOrDefault(resolution);
        screenResolution = reader.getChild("screen-resolution").getDoubleOrDefault(screenResolution);
        smoothness = reader.getChild("smoothness").getDouble();
        minStep = reader.getChild("min-step").getDoubleOrDefault(minStep);
        startPoints = reader.getChild("start-points").getInt(startPoints);
        maxPoints = reader.getChild("max-points").getInt(maxPoints);
        maxDeviation = reader.getChild("max-derivation").getDoubleOrDefault(maxDeviation);
        adaptiveGrid = reader.getChild("adaptive-grid").getBooleanOrDefault(adaptiveGrid);
    }

    /**
     * @return Current sampling contribution for absolute step
     */
    public double getResolution() {
        return resolution;
    }

    /**
     * This setter marks the samples stale and notifies listeners, but does not go through
     * refreshSamples, so the MATH flag is not raised here; adjustResolution calls it on every
     * autotuned validate.
     */
    @HintedProperty(parts = InvalidateableParts.MATH_PROPS)
    public void setResolution(double resolution) {
        this.resolution = resolution;
        markStale();
        notifyChanged();
    }

    public double getScreenResolution() {
        return screenResolution;
    }

    @HintedProperty(parts = InvalidateableParts.MATH_PROPS)
    public void setScreenResolution(double screenResolution) {
        this.screenResolution = screenResolution;
        markStale();
        notifyChanged();
    }

    public double getSmoothness() {
        return smoothness;
    }

    @HintedProperty(parts = InvalidateableParts.MATH_PROPS)
    public void setSmoothness(double smoothness) {
        this.smoothness = smoothness;
        refreshSamples();
    }

    /**
     * Returns default number of points
     *
     * @return default number of points to start plot
     */
    public int getStartPoints() {
        return startPoints;
    }

    @HintedProperty(parts = InvalidateableParts.MATH_PROPS)
    public void setStartPoints(int startPoints) {
        this.startPoints = startPoints;
        refreshSamples();
    }

    /**
     * Returns true if adaptive grid used
     *
     * @return true for adaptive grid, false for fixed
     */
    public boolean isAdaptiveGrid() {
        return adaptiveGrid;
    }

    @HintedProperty(parts = InvalidateableParts.MATH_PROPS)
    public void setAdaptiveGrid(boolean adaptiveGrid) {
        this.adaptiveGrid = adaptiveGrid;
        refreshSamples();
    }

    /**
     * Shared by most sampling setters and the space callbacks: flags the samples stale and marks
     * the MATH part invalid. It does not call notifyChanged.
     */
    protected void refreshSamples() {
        markStale();
        markInvalid(InvalidationFlags.MATH);
    }

    public boolean isAutotune() {
        return autotune;
    }

    @HintedProperty(parts = InvalidateableParts.MATH_PROPS)
    public void setAutotune(boolean autotune) {
        this.autotune = autotune;
        refreshSamples();
    }

    /**
     * Default 0.1; stored under the key max-derivation, both when reading and when saving.
     */
    private double maxDeviation = 0.1;

    public double getMaxDeviation() {
        return maxDeviation;
    }

    @HintedProperty(parts = InvalidateableParts.MATH_PROPS)
    public void setMaxDeviation(double maxDeviation) {
        this.maxDeviation = maxDeviation;
        refreshSamples();
    }

    public double getMinStep() {
        return minStep;
    }

    @HintedProperty(parts = InvalidateableParts.MATH_PROPS)
    public void setMinStep(double minStep) {
        this.minStep = minStep;
        refreshSamples();
    }

    public int getMaxPoints() {
        return maxPoints;
    }

    @HintedProperty(parts = InvalidateableParts.MATH_PROPS)
    public void setMaxPoints(int maxPoints) {
        this.maxPoints = maxPoints;
        refreshSamples();
    }

    /**
     * Set only by attach when the trace's owner is present and cleared by detach; while it is
     * null, adjustResolution does nothing.
     */
    protected transient ISpace space;

    /**
     * Subscribes this object to the owner's space so spaceResized and transformationChanged reach
     * it. The owner must be an IFrameObject or the cast throws; a null owner leaves space unset
     * and registers no listener.
     */
    public void attach(TordeLiaObject that) {
        super.attach(that);

        IFrameObject owner = (IFrameObject) that.getOwner();
        if (owner != null) {
            this.space = owner.getSpace();
            this.space.addChangeListener(this);
        }
    }

    @Override
    public void detach() {
        // Unsubscribes before dropping the reference, so a detached trace stops reacting to space
        // changes.
        super.detach();
        if (space != null) {
            space.removeChangeListener(this);
            space = null;
        }
    }

    /**
     * Maps a square of screenResolution screen units into logical units and keeps the smaller
     * side. For example, if 0.5 screen units scale to 0.02 by 0.01 logical units, resolution
     * becomes 0.01. Runs only with autotune on and a space attached.
     */
    private void adjustResolution() {
        if (space != null && autotune) {
            ScreenSize ls = space.scaleToLogical(screenResolution, screenResolution);
            setResolution(Math.min(ls.width, ls.height));
        }
    }

    /**
     * The keyhole flags are ignored; the only work here is retuning resolution, which subclasses
     * get by calling super.validate before sampling.
     */
    public void validate(InvalidationFlags keyhole) {
        adjustResolution();
    }

    /**
     * Writes the same keys the storage constructor reads; renaming one side without the other
     * sends that setting back to its default on load.
     */
    public void save(StorageWriteNode writer) throws StorageException {
        super.save(writer);
        writer.createChild("start-points").setInt(startPoints);
        writer.createChild("adaptive-grid").setBoolean(adaptiveGrid);
        writer.createChild("autotune").setBoolean(autotune);
        writer.createChild("resolution").setDouble(resolution);
        writer.createChild("screen-resolution").setDouble(screenResolution);
        writer.createChild("smoothness").setDouble(smoothness);
        writer.createChild("max-derivation").setDouble(maxDeviation);
        writer.createChild("min-step").setDouble(minStep);
        writer.createChild("max-points").setInt(maxPoints);
    }

    protected void markStale() {
        stale = true;
    }

    /**
     * Movement of the space triggers no resampling; only resize and transformation changes do, and
     * only under autotune.
     */
    public void spaceMoved() {
    }

    public void spaceResized() {
        if (autotune)
            refreshSamples();
    }

    public void transformationChanged() {
        if (autotune)
            refreshSamples();
    }

    /**
     * Starts true and is only ever set, never cleared, within this class.
     */
    protected transient boolean stale = true;

    public void attach(ICanvasObject canvasObject) {
        // Routes the ICanvasObject overload to the TordeLiaObject one; any other implementation
        // makes the cast throw ClassCastException.
        attach(((TordeLiaObject) canvasObject));
    }

    /**
     * Any object passed here must be a TordeLiaObject, otherwise the cast throws.
     */
    public void attach(Object canvasObject) {
        attach(((TordeLiaObject) canvasObject));
    }
}
