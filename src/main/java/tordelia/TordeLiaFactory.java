/*
 * Builds and restores live trace objects. It registers its type ids with the base factory together
 * with a snapshot renderer, hands out snapshot controllers for trace objects, rebuilds traces and
 * trace glues from storage by their type attribute, and picks a plot or locus style template
 * depending on the object's glue.
 */
package tordelia;

import locus.BoundedPlot;

import gnu.trove.THashSet;

import java.util.Set;

import app.canvas.factory.AbstractCanvasObjectFactory;
import app.canvas.factory.ParentMetadata;

import rus.sketchpad.control.SheetController;
import rus.sketchpad.control.impl.canvascontrollers.SnapshotController;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IParentMetadata;
import rus.sketchpad.storage.ConstructionDefaults;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.view.renderers.SnapshotRenderer;

/**
 * Factory of live trace objects
 */
public final class TordeLiaFactory extends AbstractCanvasObjectFactory {

    public static final String FACTORY_TRACE_TYPE_ID = "component-live-trace";

    public static final String TRACE_TYPE_ID = "live-trace";

    public static final String TRACE_STYLE_TYPE_ID = "locus-style";

    public static final String TRACE_NAME = "TordeLia";

    /**
     * Same literal that TraceGlue's constructors pass as their id, and one of the two types load
     * can rebuild.
     */
    public static final String TRACE_GLUE_TYPE_ID = "trace-glue:trace";

    /**
     * Filled once in the static block with four ids, but load rebuilds only TRACE_TYPE_ID and
     * TRACE_GLUE_TYPE_ID and rejects the others with StorageException.
     */
    private static final Set supportedTypeIds = new THashSet(10);

    static {

        supportedTypeIds.add(TRACE_TYPE_ID);
        supportedTypeIds.add(TRACE_STYLE_TYPE_ID);
        supportedTypeIds.add(FACTORY_TRACE_TYPE_ID);
        supportedTypeIds.add(TRACE_GLUE_TYPE_ID);

    }

    public TordeLiaFactory() {
        super(supportedTypeIds, TRACE_NAME, FACTORY_TRACE_TYPE_ID, new SnapshotRenderer());
    }

    public SheetController createController(ICanvasObject canvasObject) {
        // Wraps the trace in a SnapshotController bound to this factory.
        if (canvasObject instanceof TordeLiaObject)
            return new SnapshotController(this, ((TordeLiaObject) canvasObject));
        else {
            // Only TordeLiaObject gets a controller here. Any other object is rejected.
            throw new IllegalArgumentException("Object has type that is not supported by LocusFactory: " + canvasObject);
        }
    }

    /**
     * Dispatches on the node's type attribute; any id other than the two handled ends in a
     * StorageException that names it.
     */
    public Object load(StorageReadNode reader) throws StorageException {
        String typeId = reader.getAttribute("type");
        if (TRACE_TYPE_ID.equals(typeId)) {
            return new TordeLiaObject(this, reader);
        } else if (TRACE_GLUE_TYPE_ID.equals(typeId)) {
            return new TraceGlue(reader);
        }
        throw new StorageException("Can't load object of type:" + typeId);
    }

    public ConstructionDefaults.Template findTemplate(ConstructionDefaults defaults, ICanvasObject canvasObject) {
        /** Simple hack to choice right locus style */
        if (canvasObject.getGlue() instanceof BoundedPlot) {
            return defaults.getPlotTemplate();
        } else {
            return defaults.getLocusTemplate();
        }
    }

    /**
     * The required parent type for each slot comes from the object's own getParentType for that
     * index.
     */
    protected IParentMetadata createParentMetadata(ICanvasObject forWhom, int index) {
        return new ParentMetadata(forWhom.getParentType(index), false, true);
    }

}
