/*
 * Canvas object for a filled region tied to a locus. It stores the fill side, a parameter range
 * and a baseline that is either the frame or a fixed value, while the Area itself is only held as
 * handed in through setArea. Each setter stores its value and then calls invalidate. The accessors
 * for area, fill side and baseline call validate before reading. The storage constructor and save
 * use the same keys, and a missing key falls back to a default.
 */
package locus;

import java.awt.geom.Area;

import rus.sketchpad.gui.TypeDescription;
import rus.sketchpad.model.IAreaObject;
import rus.sketchpad.model.ICanvasObjectFactory;
import rus.sketchpad.model.ILabelObject;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.impl.geom.cag.AreaLabelGlue;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.storage.Versions;
import rus.sketchpad.view.CanvasView;
import rus.sketchpad.view.styles.FilledStyle;
import richtext.RichText;
import canvas.CanvasObjectBase;

// area filled between a locus and a baseline, bounded by a start and an end parameter
@TypeDescription(description = "/rus/sketchpad/model/IAreaObject.xml")
public class FilledLocusArea extends CanvasObjectBase implements IAreaObject {
    /**
     * Persisted under the key "side".
     */
    private boolean fillDown;
    private double startParam;
    private double endParam;
    /**
     * Chooses between the frame and the fixed baseLine value; it defaults to true when read from
     * storage.
     */
    private boolean useFrameBaseline;
    private double baseLine;
    
    /**
     * Not saved; it is only set through setArea.
     */
    private Area area;

    public FilledLocusArea(ICanvasObjectFactory owner, String guid, FilledStyle style, CanvasView textView) {
        super(owner, "filled-locus-area", "FilledLocusArea", guid, RichText.EMPTY, style, textView);
    }

    public FilledLocusArea(ICanvasObjectFactory owner, StorageReadNode readNode) throws StorageException {
        super(owner, "filled-locus-area", "FilledLocusArea", readNode);
        // Missing keys give a range of -1000..1000 and a baseline of 0.
        startParam = readNode.getChild("start-param").getDoubleOrDefault(-1000);
        endParam = readNode.getChild("end-param").getDoubleOrDefault(1000);        
        baseLine = readNode.getChild("baseline").getDoubleOrDefault(0);
        useFrameBaseline = readNode.getChild("use-frame-baseline").getBooleanOrDefault(true);       
        // An absent "side" key gives false, and the version check below may still flip it.
        fillDown = readNode.getChild("side").getBooleanOrDefault(false);
        // files older than 2.0.0.5 store the side inverted
        if (Versions.compare(Versions.readVersion(readNode), "2.0.0.5") < 0) fillDown = !fillDown;
    }

    public boolean isFillDown() {
    	// Validate runs before the field is read; getStartParam and getEndParam do not.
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
    
    public boolean isUseFrameBaseline() {
    	return useFrameBaseline;
    }
    
    public void setUseFrameBaseline(boolean useFrameBaseline) {
    	this.useFrameBaseline = useFrameBaseline;
        invalidate();
    }

    public double getBaseLine() {
    	validate();
    	return baseLine;
    }
    
    public void setBaseLine(double baseLine) {
    	this.baseLine = baseLine;
        invalidate();
    }
    
    @Override
    public void save(StorageWriteNode writeNode) throws StorageException {
        super.save(writeNode);
        
        // The flag is written as is; the inversion applies only when reading files whose stored
        // version compares below 2.0.0.5.
        writeNode.createChild("side").setBoolean(fillDown);
        writeNode.createChild("start-param").setDouble(startParam);
        writeNode.createChild("end-param").setDouble(endParam);
        writeNode.createChild("baseline").setDouble(baseLine);
        writeNode.createChild("use-frame-baseline").setBoolean(useFrameBaseline);        
    }
    
    public void stickLabel(ILabelObject labelObject, Vector2D intersectedPoint, double clickDistance) {
        // The label glue keeps this area and the clicked point.
        labelObject.setGlue(new AreaLabelGlue(this, intersectedPoint));
    }
    
    public void setArea(Area area) {
    	this.area = area;
        // Replacing the area counts as a change, like the other setters.
        invalidate();        
    }

    public Area area() {
    	validate();
        return area;
    }
}
