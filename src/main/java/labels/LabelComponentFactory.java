/*
 * Creates the label objects of one component: labels, label styles and label templates, picked
 * from storage by their type id. It also creates the controller for a label and gives the default
 * template for new labels. LabelTemplate holds those defaults, namely the label distance and the
 * automatic labelling switches. It reads and writes them as named child nodes, so the names used
 * in load and save must stay in step.
 */
package labels;

import java.util.HashSet;
import java.util.Set;

import app.canvas.factory.AbstractCanvasObjectFactory;

import rus.sketchpad.control.impl.canvascontrollers.LabelCanvasController;
import rus.sketchpad.gui.TypeDescription;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.storage.ConstructionDefaults;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.view.CanvasView;
import rus.sketchpad.view.renderers.LabelRenderer;
import rus.sketchpad.view.styles.LabelStyle;

public final class LabelComponentFactory extends AbstractCanvasObjectFactory {
    public static final String FACTORY_TYPE_ID = "component-label";
    
    public static final String LABEL_TYPE_ID = "label";
    public static final String LABEL_STYLE_TYPE_ID = "label-style";
    /**
     * Holds the three type ids this factory answers for; load accepts exactly these three.
     */
    private static final Set SUPPORTED_TYPES = new HashSet(10);
    static {
        SUPPORTED_TYPES.add(LABEL_TYPE_ID);
        SUPPORTED_TYPES.add(LABEL_STYLE_TYPE_ID);
        SUPPORTED_TYPES.add(LabelTemplate.TYPE_ID);
    }


    public static final String LABEL_NAME = "Label";
    
    /*===========================================
    	Constructor
     ===========================================*/
    public LabelComponentFactory() {
        // Hands the supported type ids, display name, factory id and one shared renderer to the
        // base factory.
        super(SUPPORTED_TYPES, LABEL_NAME, FACTORY_TYPE_ID,
            new LabelRenderer());
    }
    
    /*===========================================
    	AbstractCanvasObjectFactory implementation
     ===========================================*/
    public LabelCanvasController createController(ICanvasObject model) {
    	// The model must be a Label; any other object fails the cast.
    	return new LabelCanvasController(this, (Label) model);
    }

    /**
     * Picks the class by the node's "type" attribute, matched exactly and case-sensitively. A
     * missing or unknown type matches none of the three checks and ends in a StorageException.
     */
    public Object load(StorageReadNode node) throws StorageException {
        String type = node.getAttribute("type");
        if (LABEL_TYPE_ID.equals(type)) {
            return new Label(this, node);
        }
        if (LABEL_STYLE_TYPE_ID.equals(type)) {
            return new LabelStyle(node);
        }
        if (LabelTemplate.TYPE_ID.equals(type)) {
            return new LabelTemplate(node);
        }
        throw new StorageException("Can't load object of type:" + type);        
    }    
    /**
     * The object is not consulted, so every label gets the same template from the defaults.
     */
    public ConstructionDefaults.Template findTemplate(ConstructionDefaults defaults, ICanvasObject obj) {        
        return defaults.getLabelTemplate();
    }

    @TypeDescription(
        description = "/rus/sketchpad/model/impl/decorative/labels/label-template.xml"
    )
    public static class LabelTemplate extends ConstructionDefaults.BaseTemplate {
        public static final String TYPE_ID = "label-template";    
        /**
         * Field values are set before any constructor body runs. With the storage constructor they
         * act as fallbacks: distance 10 and every switch false when a child carries no value.
         */
        private int distance = 10;
        private boolean autoLabelPoint;
        private boolean autoLabelTransform;
        private boolean autoLabelMeasured;
        private boolean autoItalicLetters;
        private boolean autoBeautify;
        private boolean anglesLabelGreek;        
         
        public LabelTemplate(
            LabelStyle style, CanvasView view, 
            int distance,
            boolean autoLabelPoint, boolean autoLabelMeasured, boolean autoLabelTransform,
            boolean autoItalicLetters, boolean autoBeautify, boolean anglesLabelGreek                        
        ) {
        	super(style, view);
            this.distance = distance;
            this.autoLabelPoint = autoLabelPoint;
            this.autoLabelMeasured = autoLabelMeasured;
            this.autoLabelTransform = autoLabelTransform;
            this.autoItalicLetters = autoItalicLetters;
            this.autoBeautify = autoBeautify;
            this.anglesLabelGreek = anglesLabelGreek;
        }
        public LabelTemplate(StorageReadNode node) throws StorageException {
            super(node);
            // Each read passes the current field as its default, so a missing value keeps the
            // initial value above. The key for autoLabelPoint is the plural "auto-label-points",
            // the same key that save writes.
            distance = node.getChild("distance").getInt(distance);
            autoLabelPoint = node.getChild("auto-label-points").getBooleanOrDefault(autoLabelPoint);
            autoLabelMeasured = node.getChild("auto-label-measured").getBooleanOrDefault(autoLabelMeasured);
            autoLabelTransform = node.getChild("auto-label-transform").getBooleanOrDefault(autoLabelTransform);
            
            autoItalicLetters = node.getChild("auto-italic-letters").getBooleanOrDefault(autoItalicLetters);
            autoBeautify = node.getChild("auto-beautify").getBooleanOrDefault(autoBeautify);
            anglesLabelGreek = node.getChild("angles-label-greek").getBooleanOrDefault(anglesLabelGreek);
        }

        public String getTypeID() {
            return TYPE_ID;
        }
        public boolean isAutoLabelPoint() {
            return autoLabelPoint;
        }
        public void setAutoLabelPoint(boolean autoLabelPoint) {
            this.autoLabelPoint = autoLabelPoint;
        }
        public boolean isAutoLabelMeasured() {
            return autoLabelMeasured;
        }
        public void setAutoLabelMeasured(boolean autoLabelMeasured) {
            this.autoLabelMeasured = autoLabelMeasured;
        }
        public boolean isAutoItalicLetters() {
            return autoItalicLetters;
        }
        public void setAutoItalicLetters(boolean autoItalicLetters) {
            this.autoItalicLetters = autoItalicLetters;
        }
        public boolean isAutoBeautify() {
            return autoBeautify;
        }
        public void setAutoBeautify(boolean autoBeautify) {
            this.autoBeautify = autoBeautify;
        }
        public boolean isAnglesLabelGreek() {
            return anglesLabelGreek;
        }
        public void setAnglesLabelGreek(boolean anglesLabelGreek) {
            this.anglesLabelGreek = anglesLabelGreek;
        }
        public int getDistance() {
            return distance;
        }
        public void setDistance(int distance) {
            this.distance = distance;
        }
        public boolean isAutoLabelTransform() {
            return autoLabelTransform;
        }
        public void setAutoLabelTransform(boolean autoLabelTransform) {
            this.autoLabelTransform = autoLabelTransform;
        }
        

        /**
         * Writes the same child names that the storage constructor reads, after the base
         * template's own data. Changing a key here without changing it there loses that setting on
         * reload.
         */
        @Override
        public void save(StorageWriteNode node) throws StorageException {
            super.save(node); 
            node.createChild("auto-label-points").setBoolean(autoLabelPoint);
            node.createChild("auto-label-measured").setBoolean(autoLabelMeasured);
            node.createChild("auto-label-transform").setBoolean(autoLabelTransform);
            node.createChild("auto-italic-letters").setBoolean(autoItalicLetters);
            node.createChild("auto-beautify").setBoolean(autoBeautify);
            node.createChild("angles-label-greek").setBoolean(anglesLabelGreek);

            node.createChild("distance").setInt(distance);            
        }
        
    }


}
