/*
 * Holds a named preset with a description, a path and three flags, and writes it to or rebuilds it
 * from a storage tree under six fixed child keys. Only the path can change after construction, and
 * setPath tells registered ChangeListeners through one shared event. toString adds the path in
 * brackets only for a mutable preset whose path names an existing regular file.
 */
package rus.sketchpad.gui.dialogs;

import java.io.File;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rus.sketchpad.helpers.ChangeListenerList;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageTreeNode;
import rus.sketchpad.storage.StorageWriteNode;

public class Preset{
    private String name;
    private String description;
    private String path;
    private boolean createScreenshot;
    private boolean copyNeighbours;
    private boolean mutable;

    private final ChangeListenerList listeners = new ChangeListenerList();
    /**
     * One event instance is reused for every notification; its source is always this preset.
     */
    private final ChangeEvent changeEvent = new ChangeEvent(this);

    public Preset(String name, String description, String path, boolean createScreenshot, boolean copyNeighbours, boolean mutable) {
        this.name = name;
        this.description = description;
        this.path = path;
        this.createScreenshot = createScreenshot;
        this.copyNeighbours = copyNeighbours;
        this.mutable = mutable;
    }

    public String getName() {
        return name;
    }
    public String getDescription() {
        return description;
    }
    public String getPath() {
        return path;
    }
    public boolean isCreateScreenshot() {
        return createScreenshot;
    }
    public boolean isCopyNeighbours() {
        return copyNeighbours;
    }
    public boolean isMutable() {
        return mutable;
    }

    /**
     * Listeners are notified even when the new path equals the old one.
     */
    public void setPath(String path) {
        this.path = path;
        listeners.fireStateChanged(changeEvent);
    }

    @Override
    public String toString() {
        // Example: a mutable preset "A" whose path p is an existing file shows as "A[p]"; a
        // missing file, a directory, a null path or an immutable preset shows just "A".
        if (isMutable() && path != null){
            File file = new File(path);
            if (file.exists() && file.isFile()){
                return String.format("%1$s[%2$s]", name, path);
            }
            else{
                // Formats to the name itself, except that a null name becomes the text "null" here
                // while the final return gives null.
                return String.format("%1$s", name);
            }
        }
        return name;
    }

    //<save>
    public void save(StorageWriteNode root) {
        // The key names written here must match those read in load and fromSettings; any failure
        // is rethrown unchecked as a RuntimeException.
        try {
            root.createChild("name").setString(name);
            root.createChild("path").setString(path);
            root.createChild("description").setString(description);
            root.createChild("create-screenshot").setBoolean(createScreenshot);
            root.createChild("copy-neighbours").setBoolean(copyNeighbours);
            root.createChild("mutable").setBoolean(mutable);

        } catch (Exception e) {
            throw new RuntimeException("Error in saving preset", e);
        }
    }

    public void addChangeListener(ChangeListener listener){
        listeners.addListener(listener);
    }
     public void removeChangeListener(ChangeListener listener){
        listeners.removeListener(listener);
    }
    //</save>

    //<load>
    public static Preset load(StorageTreeNode root){
        // Reads the six keys that save writes; any exception while reading, such as from a missing
        // child, is wrapped in a RuntimeException.
        try {
            String name = root.getChild("name").getString();
            String description = root.getChild("description").getString();
            String path = root.getChild("path").getString();
            boolean createScreenshot = root.getChild("create-screenshot").getBoolean();
            boolean copyNeighbours = root.getChild("copy-neighbours").getBoolean();
            boolean mutable = root.getChild("mutable").getBoolean();
            return new Preset(name, description, path, createScreenshot, copyNeighbours, mutable);
        } catch (Exception e) {
            throw new RuntimeException("Error in loading preset", e);
        }
    }

    /**
     * Reads the same keys as load but lets StorageException through unwrapped, and returns null
     * instead of a preset in one case.
     */
    public static Preset fromSettings(StorageReadNode settings) throws StorageException {
        StorageReadNode root = settings;
        // A node that holds a value of its own, rather than only children, is taken to contain no
        // preset.
        if (root.hasValue()){
            return null;
        }
        String name = root.getChild("name").getString();
        String description = root.getChild("description").getString();
        String path = root.getChild("path").getString();
        boolean createScreenshot = root.getChild("create-screenshot").getBoolean();
        boolean copyNeighbours = root.getChild("copy-neighbours").getBoolean();
        boolean mutable = root.getChild("mutable").getBoolean();
        return new Preset(name, description, path, createScreenshot, copyNeighbours, mutable);
    }
    //</load>

}
