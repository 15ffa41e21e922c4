/*
 * Registers and rebuilds filled locus areas. The factory declares the three type ids it handles,
 * hands out uids from the curve uid generator, and gives each area a
 * FilledLocusAreaObjectController, which it also returns as the area's renderer. load dispatches
 * on the stored 'type' attribute to rebuild either the area object or its glue from storage.
 */
package rus.sketchpad.model.impl.geom.locus;

import java.util.HashSet;
import java.util.Set;

import rus.sketchpad.control.SheetController;
import rus.sketchpad.control.impl.canvascontrollers.FilledLocusAreaObjectController;
import rus.sketchpad.helpers.idgen.Factory;
import rus.sketchpad.helpers.idgen.ILabelGenerator;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.impl.AbstractCanvasObjectFactory;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.view.IObjectRenderer;

/**
 *
 * Factory for areas bounded by locuses
 */
public final class FilledLocusAreaFactory extends AbstractCanvasObjectFactory {
    public static final String FACTORY_TYPE_ID = "component-filled-locus-area";

    public static final String FLA_TYPE_ID = "filled-locus-area";
    public static final String FLA_NAME = "Filled-locus-area";

    public static final String FLA_GLUE_TYPE_ID = "filled-locus-area:locus-glue";

    /**
     * Filled once in the static block below and handed to every instance through the constructor.
     */
    private static final Set types = new HashSet(10);

    static {
        types.add(FLA_TYPE_ID);
        types.add(FACTORY_TYPE_ID);
        types.add(FLA_GLUE_TYPE_ID);
    }

    public FilledLocusAreaFactory() {
        super(types, FLA_NAME, FACTORY_TYPE_ID, null);
    }

    protected ILabelGenerator createUidGenerator() {
        return Factory.getCurveUidGenerator();
    }

    public SheetController createController(ICanvasObject canvasObject) {
        return new FilledLocusAreaObjectController(this, canvasObject);
    }

    public IObjectRenderer getRenderer(ICanvasObject object) {
        // Returns the object's controller itself as the renderer; the cast throws for an object
        // whose controller is of another class.
        return (FilledLocusAreaObjectController) object.getController();
    }

    public Object load(StorageReadNode wrapper) throws StorageException {
        String type = wrapper.getAttribute("type");
        if (FLA_TYPE_ID.equals(type)) {
            return new FilledLocusAreaObject(this, wrapper);
        } else if (FLA_GLUE_TYPE_ID.equals(type)) {
            return new FilledLocusAreaGlue(wrapper);
        }
        // Any other type, including the factory's own id, ends in a StorageException.
        throw new StorageException("Can't load object of type:" + type);
    }
}
