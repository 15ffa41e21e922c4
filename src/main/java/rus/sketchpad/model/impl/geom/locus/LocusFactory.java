/*
 * Creates and reloads loci and the glues that drive them. The static type set lists the locus id,
 * the factory id, two glue ids and a grid style id. load dispatches on the stored 'type' attribute
 * to a LocusObject, a LocusGlue or a PlotLocusGlue, and passes any other id to the superclass
 * loader. Controllers are LocusObjectController instances, which also serve as renderers, and uids
 * come from the curve uid generator.
 */
package rus.sketchpad.model.impl.geom.locus;

import java.util.HashSet;
import java.util.Set;

import rus.sketchpad.control.SheetController;
import rus.sketchpad.control.impl.canvascontrollers.LocusObjectController;
import rus.sketchpad.global.IUIDChecker;
import rus.sketchpad.helpers.idgen.Factory;
import rus.sketchpad.helpers.idgen.ILabelGenerator;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IGeomObject;
import rus.sketchpad.model.impl.geom.lines.AbstractGeomObjectFactory;
import rus.sketchpad.model.impl.geom.transformed.IObjectTransformer;
import rus.sketchpad.storage.ConstructionDefaults;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.view.IObjectRenderer;

/**
 * Factory for geometric locuses
 */
public final class LocusFactory extends AbstractGeomObjectFactory {
    public static final String FACTORY_LOCUS_TYPE_ID = "component-locus";

    public static final String LOCUS_TYPE_ID = "locus";
    public static final String LOCUS_NAME = "Locus";
    public static final String LOCUS_GLUE_TYPE_ID = "locus-glue:locus";
    public static final String GRAPH_GLUE_TYPE_ID = "locus-glue:plot";

    public static final String GRID_STYLE_TYPE_ID = "grid-style";

    /**
     * Filled once in the static block below and shared by every instance through the constructor.
     */
    private static final Set types = new HashSet(10);

    static {
        types.add(LOCUS_TYPE_ID);
        types.add(FACTORY_LOCUS_TYPE_ID);
        types.add(LOCUS_GLUE_TYPE_ID);
        types.add(GRAPH_GLUE_TYPE_ID);
        types.add(GRID_STYLE_TYPE_ID);
    }

    public LocusFactory() {
        super(types, LOCUS_NAME, FACTORY_LOCUS_TYPE_ID, null);
    }

    public IObjectRenderer getRenderer(ICanvasObject object) {
        // Returns the object's controller itself as the renderer; the cast throws unless that
        // controller is a LocusObjectController.
        return (LocusObjectController) object.getController();
    }

    protected ILabelGenerator createUidGenerator() {
        return Factory.getCurveUidGenerator();
    }

    public SheetController createController(ICanvasObject obj) {
        // The cast means only a LocusObject can get a controller from this factory; any other
        // object throws ClassCastException.
        return new LocusObjectController(this, (LocusObject) obj);
    }

    public Object load(StorageReadNode wrapper) throws StorageException {
        String typeId = wrapper.getAttribute("type");
        if (LOCUS_TYPE_ID.equals(typeId)) {
            return new LocusObject(this, wrapper);
        } else if (LOCUS_GLUE_TYPE_ID.equals(typeId)) {
            return new LocusGlue(wrapper);
        } else if (GRAPH_GLUE_TYPE_ID.equals(typeId)) {
            return new PlotLocusGlue(wrapper);
        } else {
            // Any id not matched above, grid-style included, is handed to the superclass loader
            // instead of failing here.
            return super.load(wrapper);
        }
    }

    public IObjectTransformer getObjectTransformer() {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    public IGeomObject copy(IGeomObject original, IUIDChecker checker, ConstructionDefaults newDefault) {
        throw new UnsupportedOperationException("Not implemented yet");
    }
}
