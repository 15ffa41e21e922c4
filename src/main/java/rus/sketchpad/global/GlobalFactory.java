/*
 * Routes saving and loading of objects to the first registered serializer that accepts a type ID
 * or a read node, and also indexes canvas object factories by their factory ID. The constructor
 * registers every serializer before any canvas factory, so registration order decides which
 * serializer wins when several accept the same input. A canvas factory is both stored in the ID
 * map and appended to the serializer list, so it takes part in lookups through either path.
 */
package rus.sketchpad.global;

import gnu.trove.THashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.model.ICanvasObjectFactory;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.Storable;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.storage.TypeSerializer;

/**
 * Это глобальная фабрика, являющаяся единой точкой входа тех зарегистрированных фабрик,
 * которые реализуют различные типы.
 */
public class GlobalFactory implements IGlobalFactory {
    private static final Log log = LogFactory.getLog(GlobalFactory.class);

    /**
     * Ordered list of every registered serializer, canvas factories included; canStore, store,
     * canLoad and load scan it from the start and stop at the first match.
     */
    private final List factories = new ArrayList(100);
    /**
     * Canvas factories keyed by the ID each reports from getFactoryID.
     */
    private final Map factoriesById = new THashMap(25);

    /**
     * Both lists are cast element by element, so an element of the wrong type throws
     * ClassCastException while the constructor runs.
     */
    public GlobalFactory(List serializers, List canvasFactories) {
        for (Object serializer: serializers)
            registerFactory((TypeSerializer)serializer);
        for (Object factory: canvasFactories)
            registerFactory((ICanvasObjectFactory)factory);
    }

    /**
     * Returns null when no factory was registered under this ID.
     */
    public ICanvasObjectFactory getFactory(String id) {
        return (ICanvasObjectFactory)factoriesById.get(id);
    }

    public void registerFactory(TypeSerializer serializer) {
        factories.add(serializer);
    }

    public void registerFactory(ICanvasObjectFactory canvasFactory) {
        String id = canvasFactory.getFactoryID();
        // A duplicate ID only logs a warning: the map then points to the newer factory, but the
        // older one stays in the list and is still tried first in store and load.
        if (factoriesById.containsKey(id))
        {
            log.warn("CanvasObjectFactory with id='"+id+"' is already registered");
        }
        factoriesById.put(id, canvasFactory);
        // The cast requires each canvas factory to be a TypeSerializer as well, so that it can
        // serve store and load requests.
        registerFactory((TypeSerializer)canvasFactory);
    }

    public boolean canStore(String typeID) {
        for (Object factory: factories)
            if (((TypeSerializer)factory).canStore(typeID))
                return true;
        return false;
    }

    public void store(Storable object, StorageWriteNode node) throws StorageException {
        String id = object.getTypeID();
        for (Object factory: factories)
            if (((TypeSerializer) factory).canStore(id))
            {
                ((TypeSerializer) factory).store(object, node);
                return;
            }
        // Reached only when no registered serializer accepts the object's type ID.
        throw new StorageException("Where is no factories for '"+id+"' registered");
    }

    public boolean canLoad(StorageReadNode node) {
        for (Object factory: factories)
            if (((TypeSerializer) factory).canLoad(node))
                return true;
        return false;
    }

    public Object load(StorageReadNode node) throws StorageException {
        for (Object factory: factories)
            if (((TypeSerializer) factory).canLoad(node))
                return ((TypeSerializer) factory).load(node);

        // The type attribute is read only to make the error message clearer.
        String typeName = node.getAttribute("type");
        throw new StorageException("There are no factories for '"+node+"' ('"+typeName+"') registered");
    }
}
