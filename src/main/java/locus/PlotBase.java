/*
 * Shared base for plot glues: it stores the rasterizer tuning values that subclasses read during
 * validation, saves them, and listens to the space of the frame that owns its LocusObject. attach
 * looks up that space and registers as its listener, detach unregisters, and space stays null when
 * the owner has no frame. On validate, autotune converts the screen resolution into logical units
 * through the space and stores the result as the resolution. Setters mark the plot dirty and raise
 * an invalidation, so ParametricPlot's next validate rebuilds its curve.
 */
package locus;

import app.canvas.factory.MovableCanvasObject;
import rus.sketchpad.model.HintedProperty;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IFrameObject;
import rus.sketchpad.model.INamedGlue;
import rus.sketchpad.model.InvalidateableParts;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.model.ScreenSize;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.view.ISpace;
import rus.sketchpad.view.SpaceListener;

/**
 * 
 *   Base abstract class for function plotting glues.
 *   
 *   Holds the rasterizer settings shared by plots, tunes the
 *   resolution to the screen when autotune is on and listens
 *   to the space the plot is drawn in.
 */
public abstract class PlotBase extends MovableCanvasObject
	implements IntersectionSource, INamedGlue, SpaceListener
{
    // common params to configure rasterize algorithm
    private int maxPoints = 250000;
    private double minStep = 1e-10;    
    private double smoothness = 0;    
    /**
     * Number of points in the initial grid.
     */
    private int startPoints = 31;
    private boolean adaptiveGrid = true;
    protected boolean autotune = true;
    /**
     * In logical units; overwritten on each validate while autotune is on and a space is attached.
     */
    private double resolution = 0.05;
    /**
     * transient only excludes it from Java serialization; save still writes it under
     * screen-resolution.
     */
    private transient double screenResolution = 0.5;    
    private double maxDeviation = 0.1;
    
    /**
     * Set in attach from the owner's frame and cleared in detach.
     */
    protected transient ISpace space;
    /**
     * Starts true so the first validate builds a curve.
     */
    protected transient boolean dirty = true;
    
    // common ctors
    protected PlotBase(String name) {
        super(name);
    }
    
    protected PlotBase(StorageReadNode node, String name) throws StorageException {
        super(node, name);
        // Each key falls back to the field's default when absent.
        this.autotune = node.getChild("autotune").getBooleanOrDefault(autotune);
        this.resolution = node.getChild("resolution").getDoubleOrDefault(resolution);
        this.screenResolution = node.getChild("screen-resolution").getDoubleOrDefault(screenResolution);
        // Unlike the other keys this one is read with no fallback value.
        this.smoothness = node.getChild("smoothness").getDouble();        
        this.minStep = node.getChild("min-step").getDoubleOrDefault(minStep);
        this.startPoints = node.getChild("start-points").getInt(startPoints);
        this.maxPoints = node.getChild("max-points").getInt(maxPoints);
        // The key "max-derivation" matches the one save writes.
        this.maxDeviation = node.getChild("max-derivation").getDoubleOrDefault(maxDeviation);
        this.adaptiveGrid = node.getChild("adaptive-grid").getBooleanOrDefault(adaptiveGrid);
    }
    
    
    
    public double getResolution() {
    	return resolution;
    }

    public void setResolution(double value) {
    	// Marks dirty and fires a change rather than raising MATH invalidation;
    	// adjustResolutionToScreen goes through here.
    	resolution = value;
        markDirty();
        fireChanged();    	
    }
   
    public double getScreenResolution() {
		return screenResolution;
	}
    
    public void setScreenResolution(double screenResolution) {
		this.screenResolution = screenResolution;
		markDirty();
        fireChanged();		
	}
    
    public double getSmoothness() {
        return smoothness;
    }

    @HintedProperty(invalidates = InvalidateableParts.MATH_PROPS)
    public void setSmoothness(double value) {
    	smoothness = value;
        invalidateMath();        
    }

    /**
     * Start points is used as initial number of points in grid.
     */
    public int getStartPoints() {
        return startPoints;
    }

    @HintedProperty(invalidates = InvalidateableParts.MATH_PROPS)
    public void setStartPoints(int startPoints) {
        this.startPoints = startPoints;
        invalidateMath();
    }
    
    public boolean isAdaptiveGrid() {
        return adaptiveGrid;
    }

    @HintedProperty(invalidates = InvalidateableParts.MATH_PROPS)
    public void setAdaptiveGrid(boolean value) {
        adaptiveGrid = value;
        invalidateMath();
    }
    
    /**
     * Both steps are needed: dirty makes validate rebuild, and the MATH invalidation makes
     * validate run.
     */
    protected void invalidateMath() {
        markDirty();
        invalidate(InvalidationFlags.MATH);
    }
    
    public boolean isAutotune() {
    	return autotune;
    }
    @HintedProperty(invalidates = InvalidateableParts.MATH_PROPS)
    public void setAutotune(boolean autotune) {
    	this.autotune = autotune;
        invalidateMath();        
    }
    
    public double getMaxDeviation() {
        return maxDeviation;
    }
    
    @HintedProperty(invalidates = InvalidateableParts.MATH_PROPS)
    public void setMaxDeviation(double d) {
        maxDeviation = d;
        invalidateMath();
    }
    
    public double getMinStep() {
        return minStep;
    }
    
    @HintedProperty(invalidates = InvalidateableParts.MATH_PROPS)
    public void setMinStep(double step) {
        minStep = step;
        invalidateMath();
    }
    
    /**
     * Maximum points for plotting
     */
    public int getMaxPoints() {
        return maxPoints;
    }
    
    @HintedProperty(invalidates = InvalidateableParts.MATH_PROPS)
    public void setMaxPoints(int points) {
        maxPoints = points;
        invalidateMath();
    }
    
    public void attach(LocusObject object) {
    	super.attach(object);
    	// The LocusObject's owner must be a frame or null; with null, no space is tracked.
    	IFrameObject frame = (IFrameObject)object.getOwner();
    	if (frame != null) {
    		space = frame.getSpace();
    		// Registers this object so spaceMoved, spaceResized and transformationChanged are
    		// called; detach removes it.
    		space.addChangeListener(this);
    	}
    }

    @Override
    public void detach() {
        super.detach();
        if (space != null) {
            space.removeChangeListener(this);
            space = null;
        }
    }    
    
    private void adjustResolutionToScreen() {
        if (space != null && autotune) {
            // a little trick to make resolution comply with screen resolution
            ScreenSize scale = space.scaleToLogical(screenResolution, screenResolution);
            
            double resolution = Math.min(scale.width, scale.height);            
            // The setter marks the plot dirty and fires a change on every call, even when the
            // value is the same.
            setResolution(resolution);            
        }        	
    }
    
    public void validate(InvalidationFlags flags) {
        // The flags are ignored; only the autotune step runs here.
        adjustResolutionToScreen();
    }

    @Override
    public void save(StorageWriteNode node) throws StorageException {
        super.save(node);
        
        // Keys match those read in the storage constructor, including "max-derivation".
        node.createChild("start-points").setInt(startPoints);
        node.createChild("adaptive-grid").setBoolean(adaptiveGrid);
        node.createChild("autotune").setBoolean(autotune);
        node.createChild("resolution").setDouble(resolution);
        node.createChild("screen-resolution").setDouble(screenResolution);
        node.createChild("smoothness").setDouble(smoothness);        
        node.createChild("max-derivation").setDouble(maxDeviation);
        node.createChild("min-step").setDouble(minStep);
        node.createChild("max-points").setInt(maxPoints);
    }

    protected void markDirty() {
        dirty = true;        
    }

    public void spaceMoved() {
        // noop
    }

    public void spaceResized() {
        // The resolution depends on the scale only under autotune; BoundedPlot adds its own
        // handling for a frame-tracking window.
        if (autotune) invalidateMath();    
    }

    public void transformationChanged() {
        if (autotune) invalidateMath();    
    }
    
    // intersectionsource methods
    public Vector2D[] intersection(Vector2D v1, Vector2D v2) {
        // no own intersections, callers fall back to the rasterized curve
        return null;        
    }    
    
    // bridges to the typed attach
    
    @Override
    public void attach(ICanvasObject object) {
        // Both bridges cast to LocusObject, so attaching any other object fails with
        // ClassCastException.
        attach((LocusObject)object);
    }
    
    @Override
    public void attach(Object object) {
        attach((LocusObject)object);
    }
}
