/*
 * Builds and restores frame objects for the sketch canvas: it claims four storage type ids, turns
 * a stored node into a frame, empty glue, frame style or frame template according to its "type"
 * attribute, and makes the controller for a frame. The nested template holds the settings given to
 * new frames. It reads and writes them as named storage children and copies them onto a frame in
 * setup. There, the frame's scaled space gets a scale built from the template scale and the total
 * scale of the parent space. One shared instance is created in the static block once the id set is
 * filled.
 */
package frame;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.HashSet;
import java.util.Set;

import app.canvas.factory.AbstractCanvasObjectFactory;

import rus.sketchpad.control.SheetController;
import rus.sketchpad.control.impl.canvascontrollers.FrameCanvasController;
import rus.sketchpad.gui.TypeDescription;
import rus.sketchpad.gui.dialogs.objects.FrameViewController;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.SnapType;
import rus.sketchpad.storage.ConstructionDefaults;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.view.ISpace;
import rus.sketchpad.view.ScaledSpace;
import rus.sketchpad.view.CanvasView;
import rus.sketchpad.view.renderers.FrameRenderer;
import rus.sketchpad.view.styles.FrameStyle;

public class FrameComponent extends AbstractCanvasObjectFactory {
    public final static String NAME = "Frame";

    public final static String FACTORY_TYPE_ID = "component-frame";
    public final static String STYLE_TYPE_ID = "frame-style";
    public final static String FRAME_TYPE_ID = "frame";
    public final static String EMPTY_GLUE_TYPE_ID = "frame:empty-glue";

    /**
     * Set of type ids this factory answers for; it is handed to the superclass constructor, so it
     * must be filled before any instance is built.
     */
    private final static Set typeIds4;
    private final static FrameComponent instance;

    static {
        typeIds4 = new HashSet(10);
        typeIds4.add(STYLE_TYPE_ID);
        typeIds4.add(FRAME_TYPE_ID);
        typeIds4.add(EMPTY_GLUE_TYPE_ID);
        typeIds4.add(FrameTemplate.TYPE_ID);
        // This must stay last in the static block: creating the instance before typeIds4 is
        // assigned would pass null to the superclass constructor.
        instance = new FrameComponent();
    }

    public FrameComponent() {
        super(typeIds4, NAME, FACTORY_TYPE_ID, new FrameRenderer());
    }

    /**
     * Each branch compares the constant with the attribute, so a missing "type" attribute gives no
     * NullPointerException. It reaches the final throw instead, as any unlisted id does, and fails
     * with IllegalArgumentException rather than StorageException.
     */
    public Object load(StorageReadNode reader) throws StorageException {
        String type = reader.getAttribute("type");
        if (FRAME_TYPE_ID.equals(type)) {
            return new SketchFrameObject(this, reader);
        } else if (EMPTY_GLUE_TYPE_ID.equals(type)) {
            return new EmptyGlue(reader);
        } else if (STYLE_TYPE_ID.equals(type)) {
            return new FrameStyle(reader);
        } else if (FrameTemplate.TYPE_ID.equals(type)) {
            return new FrameTemplate(reader);
        }
        throw new IllegalArgumentException("Unknown type '" + type + "'");
    }

    public SheetController createController(ICanvasObject co) {
        // The cast requires co to be a SketchFrameObject; any other canvas object throws
        // ClassCastException here.
        return new FrameCanvasController(this, (SketchFrameObject)co);
    }

    public static FrameComponent getInstance() {
        return instance;
    }

    /**
     * The template comes from the defaults alone, so every frame gets the same one whatever its
     * parent.
     */
    public ConstructionDefaults.Template findTemplate(ConstructionDefaults defaults, ICanvasObject parent) {
        return defaults.getFrameTemplate();
    }

    @TypeDescription(description = "/rus/sketchpad/model/impl/decorative/components/frames/frame-template.xml")
    public static class FrameTemplate extends ConstructionDefaults.BaseTemplate {
        public static final String TYPE_ID = "frame-template";

        private boolean lockScales = true;
        private boolean mayChangeScaleX = true;
        private boolean mayChangeScaleY = true;
        private boolean mayChangeScales = true;
        private boolean mayChangeScalesByUnit = true;
        private boolean scrollable = true;
        private boolean mayScrollByArrows = true;
        private boolean mayScrollByOrigin = true;
        private Rectangle2D defaultSize = new Rectangle(0, 0, 400, 400);
        private double scaleX = 1, scaleY = 1;
        private SnapType snapType = SnapType.NONE;

        /**
         * Uses one scale for both axes; every other setting keeps its field default.
         */
        public FrameTemplate(double scaleXY, FrameStyle style, CanvasView canvasView) {
            super(style, canvasView);
            this.scaleX = scaleXY;
            this.scaleY = scaleXY;
        }

        public FrameTemplate(StorageReadNode reader) throws StorageException {
            super(reader);
            // For each axis, an explicit "scale-x" or "scale-y" child wins, and otherwise a shared
            // "scale" child is used. If that is absent too, the current value of 1 stays. For
            // example, a node with only scale=2 gives scaleX = scaleY = 2.
            if (reader.getChild("scale-x").hasValue()) {
                scaleX = reader.getChild("scale-x").getDoubleOrDefault(scaleX);
            } else {
                scaleX = reader.getChild("scale").getDoubleOrDefault(scaleX);
            }
            if (reader.getChild("scale-y").hasValue()) {
                scaleY = reader.getChild("scale-y").getDoubleOrDefault(scaleY);
            } else {
                scaleY = reader.getChild("scale").getDoubleOrDefault(scaleY);
            }
            // Each flag keeps its initial true value when its child has no value, so older or
            // partial nodes still load.
            scrollable = reader.getChild("scrollable").getBooleanOrDefault(scrollable);
            mayScrollByArrows = reader.getChild("may-scroll-by-arrows").getBooleanOrDefault(mayScrollByArrows);
            mayScrollByOrigin = reader.getChild("may-scroll-by-origin").getBooleanOrDefault(mayScrollByOrigin);
            mayChangeScaleX = reader.getChild("may-change-scale-x").getBooleanOrDefault(mayChangeScaleX);
            mayChangeScaleY = reader.getChild("may-change-scale-y").getBooleanOrDefault(mayChangeScaleY);
            mayChangeScales = reader.getChild("may-change-scales").getBooleanOrDefault(mayChangeScales);
            mayChangeScalesByUnit = reader.getChild("may-change-scales-by-unit").getBooleanOrDefault(mayChangeScalesByUnit);
            lockScales = reader.getChild("lock-scales").getBooleanOrDefault(lockScales);
            // The casts expect the stored objects to be a Rectangle2D and a SnapType; anything
            // else throws ClassCastException.
            defaultSize = (Rectangle2D) reader.getChild("default-size").getObjectOrDefault(defaultSize);
            snapType = (SnapType) reader.getChild("snap-type").getObjectOrDefault(snapType);
        }

        public void setup(ICanvasObject co) {
            super.setup(co);
            // setup expects a SketchFrameObject whose space is a ScaledSpace, as the two casts
            // require.
            SketchFrameObject f = (SketchFrameObject) co;
            f.setScrollable(scrollable);
            f.setMayScrollByArrows(mayScrollByArrows);
            f.setMayScrollByOrigin(mayScrollByOrigin);
            f.setMayChangeScaleX(mayChangeScaleX);
            f.setMayChangeScaleY(mayChangeScaleY);
            f.setMayChangeScalesByUnit(mayChangeScalesByUnit);
            f.setLockScales(lockScales);
            f.setSnapType(snapType);

            ScaledSpace scaledSpace = (ScaledSpace) f.getSpace();
            ISpace parentSpace = scaledSpace.getParent();
            // The second argument picks the axis, 0 for x and 1 for y, as used for scaleX1 and
            // scaleY1.
            double scaleX1 = FrameViewController.getTotalScale(parentSpace, 0);
            double scaleY1 = FrameViewController.getTotalScale(parentSpace, 1);
            // The frame's own scale is the reciprocal of the template scale times the parent's
            // total scale. For example, scaleX = 2 with a parent total of 0.5 gives 1 / 2 / 0.5 =
            // 1. A zero in either factor yields Infinity rather than an exception, since the
            // division is done in doubles.
            scaledSpace.setScaleX(1 / scaleX / scaleX1);
            scaledSpace.setScaleY(1 / scaleY / scaleY1);
        }

        public SnapType getSnapType() {
            return snapType;
        }

        public void setSnapType(SnapType snapType) {
            this.snapType = snapType;
        }

        /**
         * Returns the stored rectangle itself, so a caller that changes it also changes this
         * template's default.
         */
        public Rectangle2D getDefaultSize() {
            return defaultSize;
        }

        /**
         * The same id the factory registers in typeIds4 and matches in load.
         */
        public String getTypeID() {
            return TYPE_ID;
        }

        public boolean isLockScales() {
            return lockScales;
        }

        public void setLockScales(boolean lockScales) {
            this.lockScales = lockScales;
        }

        public boolean isMayChangeScaleX() {
            return mayChangeScaleX;
        }

        public void setMayChangeScaleX(boolean mayChangeScaleX) {
            this.mayChangeScaleX = mayChangeScaleX;
        }

        public boolean isMayChangeScaleY() {
            return mayChangeScaleY;
        }

        public void setMayChangeScaleY(boolean b) {
            mayChangeScaleY = b;
        }

        public boolean isScrollable() {
            return scrollable;
        }

        public void setScrollable(boolean scrollable) {
            this.scrollable = scrollable;
        }

        public boolean isMayScrollByArrows() {
            return mayScrollByArrows;
        }

        public void setMayScrollByArrows(boolean mayScrollByArrows) {
            this.mayScrollByArrows = mayScrollByArrows;
        }

        public boolean isMayScrollByOrigin() {
            return mayScrollByOrigin;
        }

        public void setMayScrollByOrigin(boolean mayScrollByOrigin) {
            this.mayScrollByOrigin = mayScrollByOrigin;
        }

        public double getScaleX() {
            return scaleX;
        }

        public void setScaleX(double a) {
            scaleX = a;
        }

        public double getScaleY() {
            return scaleY;
        }

        public void setScaleY(double a) {
            scaleY = a;
        }

        public boolean isMayChangeScales() {
            return mayChangeScales;
        }

        public void setMayChangeScales(boolean mayChangeScales) {
            this.mayChangeScales = mayChangeScales;
        }

        public boolean isMayChangeScalesByUnit() {
            return mayChangeScalesByUnit;
        }

        public void setMayChangeScalesByUnit(boolean mayChangeScalesByUnit) {
            this.mayChangeScalesByUnit = mayChangeScalesByUnit;
        }

        /**
         * Writes both axis scales separately and never the shared "scale" child. All child names
         * match those read by the storage constructor, so a saved template reads back with the
         * same values.
         */
        public void save(StorageWriteNode w) throws StorageException {
            super.save(w);
            w.createChild("scale-x").setDouble(scaleX);
            w.createChild("scale-y").setDouble(scaleY);
            w.createChild("scrollable").setBoolean(scrollable);
            w.createChild("may-scroll-by-arrows").setBoolean(mayScrollByArrows);
            w.createChild("may-scroll-by-origin").setBoolean(mayScrollByOrigin);
            w.createChild("may-change-scale-x").setBoolean(mayChangeScaleX);
            w.createChild("may-change-scale-y").setBoolean(mayChangeScaleY);
            w.createChild("may-change-scales").setBoolean(mayChangeScales);
            w.createChild("may-change-scales-by-unit").setBoolean(mayChangeScalesByUnit);
            w.createChild("lock-scales").setBoolean(lockScales);
            w.createChild("default-size").put(defaultSize);
            w.createChild("snap-type").put(snapType);
        }
    }
}
