/*
 * Holds one canvas object serialized into an in-memory storage tree, so that a copy can be rebuilt
 * later against a sheet. storeObject registers each parent with the reference resolver, remembers
 * the parent's uid under the ObjectId it was given, then writes the object. restoreObject looks
 * those uids up in the sheet, registers the live parents under the same ids and reads the object
 * back. storeObject has to run first, because storage starts as null.
 */
package rus.sketchpad.helpers.undo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.global.ISheet;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.ILoadReferenceResolver;
import rus.sketchpad.storage.TypeSerializer;
import rus.sketchpad.storage.StorageTreeNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.storage.IStoreReferenceResolver;
import rus.sketchpad.storage.ObjectId;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.impl.NodeObjectReader;
import rus.sketchpad.storage.impl.ReferenceTable;
import rus.sketchpad.storage.impl.RAMStorage;
import rus.sketchpad.storage.impl.NodeObjectWriter;
import rus.sketchpad.storage.impl.StoreRefResolver;

class TempStorage {
    final private static Log LOG = LogFactory.getLog(TempStorage.class);
    private StorageTreeNode storage;
    /**
     * Maps each ObjectId given to a parent at store time to that parent's uid. storeObject never
     * clears it, so entries from earlier calls stay.
     */
    private Map parentUids = new HashMap();

    public void storeObject(ISheet sheet, TypeSerializer factory, ICanvasObject object) {
        if (object == null)
            throw new NullPointerException("Object can't be null");

        RAMStorage stor = new RAMStorage();
        IStoreReferenceResolver storResolver = new StoreRefResolver();
        List parents = object.getParents();
        ICanvasObject parent;
        for (Object parent1 : parents) {
            parent = (ICanvasObject) parent1;
            // Checking isRegistered gives a parent one id even if getParents lists it twice.
            if (!storResolver.isRegistered(parent)) {
                ObjectId key = storResolver.register(parent);
                parentUids.put(key, parent.getUid());
            }
        }
        StorageWriteNode writer = new NodeObjectWriter(stor, storResolver, factory);
        try {
            writer.put(object);
        } catch (StorageException e) {
            throw new RuntimeException("Can't store object to RAM storage", e);
        }
        // Assigned only after a successful write, so a failed store keeps any earlier snapshot.
        this.storage = stor;
    }


    public ICanvasObject restoreObject(ISheet sheet, TypeSerializer factory) {
        try {
            ILoadReferenceResolver refResolver = new ReferenceTable(storage);
            Set s = parentUids.entrySet();
            String uid;
            ObjectId key;
            ICanvasObject parent;
            for (Object next : s) {
                key = (ObjectId) ((Map.Entry) next).getKey();
                uid = (String) ((Map.Entry) next).getValue();
                // Parents are found by uid rather than by stored references, so the restored
                // object links to the objects the sheet holds now. A missing parent aborts the
                // restore.
                parent = sheet.getObjectByUid(uid);
                if (parent == null)
                    throw new RuntimeException("Can't find parent with uid '" + uid + "'");
                refResolver.register(key, parent);
            }
            StorageReadNode loader = new NodeObjectReader(storage, refResolver, factory);
            loader.putContextVariable("scripting-context", sheet.getScriptingContext());
            return (ICanvasObject) loader.getObject();
        } catch (StorageException e) {
            throw new RuntimeException("Can't restore object from RAM storage", e);
        }
    }
}
