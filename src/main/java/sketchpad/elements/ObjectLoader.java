/*
 * Builds stored objects from storage nodes by reading their "type" attribute. The constructor
 * hands the static set of type IDs to the base factory, and load dispatches on the same IDs by
 * string comparison, calling each type's storage-node constructor. The set and the branches in
 * load cover the same ten IDs, so adding a type means adding both an entry and a branch.
 */
package sketchpad.elements;

import app.selnonia.CommonModelRestriction;
import gnu.trove.THashSet;

import java.util.Set;

import rus.sketchpad.model.ExpressionProperty;
import rus.sketchpad.model.impl.decorative.components.EmptyComponentGlue;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.impl.AbstractObjectFactory;
import rus.sketchpad.view.styles.ComponentStyle;
import rus.sketchpad.view.styles.CurveStyle;

public class ObjectLoader extends AbstractObjectFactory
{
    /**
     * Lists the ten IDs passed to the base factory; each has a matching branch in load.
     */
    private static final Set typeIds3 = new THashSet();

    static
    {
        typeIds3.add("common-mr");
        typeIds3.add("curve-style");
        typeIds3.add("component-style");
        typeIds3.add("curve-label-glue");
        typeIds3.add("component-glue:empty");
        typeIds3.add("component-glue:point-on-curve");
        typeIds3.add("simple-event-listener");
        typeIds3.add("property-expression");
        typeIds3.add("lazy-wrapper");
        typeIds3.add("component-template");
    }

    public ObjectLoader()
    {
        super(typeIds3);
    }

    public Object load(StorageReadNode readNode) throws StorageException
    {
        // A null or unlisted type matches no branch and reaches the final StorageException.
        String typeID = readNode.getAttribute("type");

        if ("curve-style".equals(typeID))
            return new CurveStyle(readNode);

        if ("component-style".equals(typeID))
            return new ComponentStyle(readNode);

        if ("curve-label-glue".equals(typeID))
            return new CurveLabelGlue(readNode);

        if ("component-glue:empty".equals(typeID))
            return new EmptyComponentGlue(readNode);

        // This ID is still listed in the set, but loading it always fails with a StorageException.
        if ("component-glue:point-on-curve".equals(typeID))
            throw new StorageException("PointComponentGlue (" + typeID + ") is not supported anymore");

        if ("common-mr".equals(typeID))
            return new CommonModelRestriction(readNode);

        if ("simple-event-listener".equals(typeID))
            return new SimpleEventListener(readNode);

        if ("property-expression".equals(typeID))
            return new ExpressionProperty(readNode);

        if ("lazy-wrapper".equals(typeID))
            return new LazyWrapper(readNode);

        if ("component-template".equals(typeID))
            return new ComponentTemplate(readNode);

        throw new StorageException("Can't load object of type:" + typeID);
    }
}
