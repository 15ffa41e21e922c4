/*
 * Snapshots a canvas object's serialized state into a TempStorage when constructed. apply returns
 * a fresh command built from the same object, factory and sheet, whose constructor snapshots the
 * object's state at that moment, and this serves as the reverse step. It never reports a target
 * dirty and cannot be merged.
 */
package rus.sketchpad.helpers.undo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.global.ISheet;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.storage.TypeSerializer;

public class StoreObjectStateCommand implements IUndoableCommand {
    final private static Log LOG = LogFactory.getLog(StoreObjectStateCommand.class);
    final private ICanvasObject object;
    final private TypeSerializer factory;
    final private TempStorage tempStorage = new TempStorage();
    final private ISheet sheet;

    public StoreObjectStateCommand(ICanvasObject object, TypeSerializer factory, ISheet sheet) {
        this.object = object;
        this.sheet = sheet;
        this.factory = factory;
        tempStorage.storeObject(sheet, factory, object);
    }

    public IUndoableCommand apply() {
        try {
            return new StoreObjectStateCommand(object, factory, sheet);
        } catch (Exception ex) {
            // Anything thrown while taking the new snapshot is wrapped in an Error, which catch
            // (Exception) handlers do not catch.
            throw new Error("Error in set property command", ex);
        }
    }

    public boolean isDirty(Object target) {
        return false;
    }

    public boolean canMerge(IUndoableCommand with) {
        return false;
    }

    public IUndoableCommand merge(IUndoableCommand with) {
        throw new UnsupportedOperationException("Not implemented");
    }

}
