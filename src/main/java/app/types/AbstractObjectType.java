package app.types;

import java.util.Set;

import app.canvas.factory.AbstractCanvasObjectFactory;
import app.uid.UidGenerator;
import app.uid.UidPresets;
import rus.sketchpad.global.IUIDChecker;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IGeomObject;
import rus.sketchpad.model.IGeomObjectFactory;
import rus.sketchpad.model.ILabelableFactory;
import rus.sketchpad.storage.ConstructionDefaults;
import rus.sketchpad.view.ObjectRenderer;

/**
 * Factory of a type of geometric objects (points, circles, vectors, polygons): it stores and loads
 * the type ids it knows, names new objects, labels them with its label generator, and copies
 * objects for the transformations.
 */
public abstract class AbstractObjectType extends AbstractCanvasObjectFactory
        implements IGeomObjectFactory, ILabelableFactory
{
    /**
     * findTypeByName returns this for any kind name it doesn't match.
     */
    private final UidGenerator labelGenerator;

    protected AbstractObjectType(Set typeIds, String name, String factoryId, ObjectRenderer renderer,
            UidGenerator labelGenerator)
    {
        super(typeIds, name, factoryId, renderer);
        this.labelGenerator = labelGenerator;
    }

    public UidGenerator getLabelGenerator()
    {
        return labelGenerator;
    }

    /**
     * @return the label generator for objects of the named kind ("Point", "Curve", "Line",
     *         "Vector"); any other name gives this factory's own generator
     */
    protected UidGenerator findTypeByName(String type)
    {
        // Matching is exact and case-sensitive, so null or "point" gets this factory's own
        // generator.
        if ("Point".equals(type))
            return UidPresets.getPointUidGenerator();
        if ("Curve".equals(type))
            return UidPresets.getCurveUidGenerator();
        if ("Line".equals(type))
            return UidPresets.lineUid;
        if ("Vector".equals(type))
            return UidPresets.vectorLowerUid;
        return labelGenerator;
    }

    /**
     * @return a new object of the same geometry under a free uid, with copies of the style and
     *         restriction of the original
     */
    public abstract IGeomObject copy(IGeomObject original, IUIDChecker checker);

    /**
     * @return a new object of the same geometry under a free uid, styled by the defaults
     */
    public abstract IGeomObject copy(IGeomObject original, IUIDChecker checker, ConstructionDefaults defaults);

    /**
     * @return the template of the defaults that styles objects of this type
     */
    public abstract ConstructionDefaults.Template findTemplate(ConstructionDefaults defaults, ICanvasObject object);
}
