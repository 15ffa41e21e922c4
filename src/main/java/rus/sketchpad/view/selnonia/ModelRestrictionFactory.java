package rus.sketchpad.view.selnonia;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.view.IModelRestriction;

/**
 * Singleton factory to load/save SelnoNia over models objects.
 */
public class ModelRestrictionFactory {

    private static final Log LOG = LogFactory.getLog(ModelRestrictionFactory.class);

    //instance of factory is a singleton
    private static final ModelRestrictionFactory INSTANCE = new ModelRestrictionFactory();

    //default MR for ordinals model objects
    private static final IModelRestriction DEFAULT = new CommonModelRestriction(false, true, true, true, false);

    /**
     * Components start neither movable nor selectable, only removable.
     */
    private static final IModelRestriction DEFAULT_FOR_COMPONENTS = new CommonModelRestriction(false, false, false, true, false);

    /**
     * Both maps must stay in step, so register types only through associate.
     */
    private Map classNames = new HashMap();//kind of ModelRestriction -> String
    private Map nameClasses = new HashMap();//String -> kind of ModelRestriction

    private ModelRestrictionFactory() {
        // This registered name differs from what getTypeID returns, so lookups by that ID will not
        // match.
        associate("model-restriction", CommonModelRestriction.class);
    }

    private void associate(String text, Class clazz) {
        classNames.put(clazz, text);
        nameClasses.put(text, clazz);
    }

    /** Returns the one and only instance of factory */
    public static ModelRestrictionFactory getInstance() {
        return INSTANCE;
    }

    /** Returns the type name (string) for given model-restriction */
    public String getMRTypeName(IModelRestriction restriction) {
        // Lookup is by exact class, so a subclass gets null unless it is associated itself.
        Class cls = restriction.getClass();
        return (String) classNames.get(cls);
    }

    /** Returns model restriction kind from its type name (string) */
    public Class getMRClass(String mrTypeName) {
        return (Class) nameClasses.get(mrTypeName);
    }

    /** Returns true if given restriction equals the default one */
    public boolean isDefault(IModelRestriction restriction) {
        // Compares the flags with those of the shared DEFAULT, so unchanged clones count too.
        return restriction != null && restriction.isEditable() == DEFAULT.isEditable() && restriction.isMovable() == DEFAULT.isMovable()
                && restriction.isSelectable() == DEFAULT.isSelectable() && restriction.isRemovable() == DEFAULT.isRemovable();
    }


    /** Returns default model-restriction for creating new model object */
    public IModelRestriction createDefaultInstance() {
        // Hands out a clone so callers cannot change the shared default.
        return (IModelRestriction) DEFAULT.clone();
    }

    /** Returns MR for new component */
    public IModelRestriction createDefaultInstanceForComponents() {
        return (IModelRestriction) DEFAULT_FOR_COMPONENTS.clone();
    }

    /** Returns model-restriction loaded from given ILoadNode */
    public IModelRestriction createMR(String typeName, StorageReadNode loader) throws StorageException {
        Class cls = getMRClass(typeName);
        if (cls == null) {
            throw new StorageException("Can't recognize model restriction name:'" + typeName + "'");
        }
        IModelRestriction instance;
        try {
            Constructor cnst = cls.getConstructor(new Class[]{StorageReadNode.class});
            instance = (IModelRestriction) cnst.newInstance(new Object[]{loader});
            return instance;
        } catch (Exception e) {
            LOG.error("Error in instantiation model restriction", e);
            throw new StorageException("Can't instantiate model restriction object:'" + typeName + "'", e);
        }
    }
}
