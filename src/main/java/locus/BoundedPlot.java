/*
 * Adds a rectangular plotting window to the plot glue: four bounds plus a flag that makes the
 * window follow the space frame instead. Bounds are read under camelCase keys, with hyphenated
 * keys as the fallback, and are saved only under the hyphenated keys. Each setter stores its value
 * and calls invalidateMath. Resize and transformation events also mark the plot dirty and fire a
 * change, but only while the flag is on. getActualBorders turns these settings into the rectangle
 * a subclass rasterizes in.
 */
package locus;

import java.awt.geom.Rectangle2D;
import java.util.Collections;
import java.util.List;

import rus.sketchpad.model.HintedProperty;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.InvalidateableParts;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;

public abstract class BoundedPlot extends PlotBase {
	
	// common bounds for parametric plot
	protected double minX = 0;
	/**
	 * The unit square is only a starting value; ParametricPlot's direct constructor widens every
	 * bound to -10..10.
	 */
	protected double maxX = 1;
	protected double minY = 0;
	protected double maxY = 1;
    
    // if this flag is set, bounds are taken from the space frame
    private boolean autoAdjustFrame = true;    

    
    // common ctors

    public BoundedPlot(StorageReadNode node, String name) throws StorageException {
        super(node, name);
        // A camelCase key that holds a value wins. Otherwise the hyphenated key that save writes
        // is read, and if that is absent too the field keeps its default, e.g. maxX stays 1.
        if (node.getChild("maxX").hasValue()) {
	        maxX = node.getChild("maxX").getDoubleOrDefault(maxX);
        } else {
            maxX = node.getChild("max-x").getDoubleOrDefault(maxX);
        }
        
        if (node.getChild("minX").hasValue()) {
	        minX = node.getChild("minX").getDoubleOrDefault(minX);
        } else {
            minX = node.getChild("min-x").getDoubleOrDefault(minX);
        }
        
        if (node.getChild("maxY").hasValue()) {
	        maxY = node.getChild("maxY").getDoubleOrDefault(maxY);
        } else {
            maxY = node.getChild("max-y").getDoubleOrDefault(maxY);
        }
        
        if (node.getChild("minY").hasValue()) {
	        minY = node.getChild("minY").getDoubleOrDefault(minY);
        } else {
            minY = node.getChild("min-y").getDoubleOrDefault(minY);
        }
        
        autoAdjustFrame = node.getChild("auto-adjust-frame").getBooleanOrDefault(autoAdjustFrame);
    }

    public BoundedPlot(String name) {
        super(name);
    }
        
    public String name() {
    	return "Plot";
    }
    
    public boolean isAutoAdjustFrame() {
        return autoAdjustFrame;
    }
    
    @HintedProperty(invalidates = InvalidateableParts.MATH_PROPS)
    public void setAutoAdjustFrame(boolean flag) {
    	this.autoAdjustFrame = flag;
        // invalidateMath marks the plot dirty and raises MATH invalidation, so the next validate
        // rebuilds the curve with the new setting.
        invalidateMath();    
    }
    
    public double getMinX() {
        return minX;
    }
    
    @HintedProperty(invalidates = InvalidateableParts.MATH_PROPS)
    public void setMinX(double x) {        
        minX = x;
        invalidateMath();    
    }
    
    public double getMinY() {
    	return minY;
    }
    
    @HintedProperty(invalidates = InvalidateableParts.MATH_PROPS)
    public void setMinY(double y) {
    	minY = y;
        invalidateMath();
    }
    
    public double getMaxX() {
        return maxX;
    }
    
    @HintedProperty(invalidates = InvalidateableParts.MATH_PROPS)
    public void setMaxX(double x) {
        maxX = x;
        invalidateMath();
    }
    
    public double getMaxY() {
    	return maxY;
    }
    
    @HintedProperty(invalidates = InvalidateableParts.MATH_PROPS)
    public void setMaxY(double y) {
    	maxY = y;
        invalidateMath();
    }
            
    @Override
    public void save(StorageWriteNode writeNode) throws StorageException {
        super.save(writeNode);
        
        // Only hyphenated keys are written; the constructor finds them through its fallback
        // branch.
        writeNode.createChild("min-x").setDouble(minX);
        writeNode.createChild("max-x").setDouble(maxX);
        writeNode.createChild("min-y").setDouble(minY);
        writeNode.createChild("max-y").setDouble(maxY);
        writeNode.createChild("auto-adjust-frame").setBoolean(autoAdjustFrame);
    }

    @Override
    public void spaceMoved() {
         super.spaceMoved();
    }

    @Override
    public void spaceResized() {
         super.spaceResized();
         // The base call invalidates math only under autotune. When the window tracks the frame, a
         // resize changes the bounds themselves, so the plot is marked dirty and listeners are
         // told whatever autotune is.
         if (autoAdjustFrame) {
             this.markDirty();
             fireChanged();
         }
    }

    @Override
    public void transformationChanged() {
         super.transformationChanged();
         if (autoAdjustFrame) {
             markDirty();
             fireChanged();
         }
    }
    
    public Rectangle2D getActualBorders() {
    	Rectangle2D frame = new Rectangle2D.Double();
        if (autoAdjustFrame) {
            // While the flag is on, the stored bounds are ignored and the frame is copied as is.
            frame.setFrame(space.getFrame());
        } else {
            // setFrameFromDiagonal orders the corners, so swapped bounds still give a proper
            // rectangle: minX 5 and maxX 1 yield x from 1 with width 4.
            frame.setFrameFromDiagonal(minX, minY, maxX, maxY);
            
            // Clips the window to the visible frame. With no overlap, e.g. x 0..1 against a frame
            // spanning x 2..3, the result has width -1, which isEmpty reports as empty.
            if (space!=null)
	            Rectangle2D.intersect(frame, space.getFrame(), frame);
        }    	
        
        return frame;
    }

	@Override
	public List getMovementParents(ICanvasObject object) {		
		// no parents are moved along with a plot
		return Collections.EMPTY_LIST;
	}
}
