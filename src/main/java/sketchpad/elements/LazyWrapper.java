/*
 * Holds a reference either as a direct value or as a storage node whose "ref" child is read on the
 * first call to getRef. After that read, the node is dropped and the loaded value is cached.
 */
package sketchpad.elements;

import rus.sketchpad.storage.Storable;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;

public class LazyWrapper implements Storable
{
    private Object value;
    private StorageReadNode source;

    public LazyWrapper(Object value)
    {
        this.value = value;
    }

    public LazyWrapper(StorageReadNode source)
    {
        this.source = source;
    }

    public String getTypeID()
    {
        return "lazy-wrapper";
    }

    public Object getRef()
    {
        if (source != null)
        {
            try
            {
                // If loading fails, the StorageException is rethrown unchecked and source stays
                // set, so a later call reads the node again.
                value = source.getChild("ref").getObject();
            }
            catch (StorageException e)
            {
                throw new RuntimeException(e);
            }
            source = null;
        }
        return value;
    }

    /**
     * If getRef was never called, the reference is read from the stored node before it is
     * written.
     */
    public void save(StorageWriteNode writeNode) throws StorageException
    {
        Object ref = source != null ? source.getChild("ref").getObject() : value;
        writeNode.createChild("ref").put(ref);
    }
}
