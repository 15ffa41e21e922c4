/*
 * Declares one storable sheet of a workbook. It holds an undo manager, its settings, a title, a
 * root space and a root frame of canvas objects, a selection, a tracer and an equipped-object
 * index. It also keeps view geometry: logical canvas bounds, a screen size and the view's top-left
 * corner. Objects can be looked up by uid, and change listeners can be registered. The sheet is
 * also an event target holder, a uid checker and a holder of a scripting context.
 */
package rus.sketchpad.global;

import java.awt.geom.Dimension2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

import javax.swing.event.ChangeListener;

import app.undo.TransactionManager;
import event.EventTargetHolder;
import rus.sketchpad.gui.TypeDescription;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IFrameObject;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.impl.equippedCanvasObjects.EquippedObjectIndex;
import rus.sketchpad.helpers.scripting.HasScriptingContext;
import rus.sketchpad.storage.Storable;
import rus.sketchpad.view.ISpace;

@TypeDescription(description = "/rus/sketchpad/global/ISheet.xml")
public interface ISheet extends EventTargetHolder, IUIDChecker, HasScriptingContext, Storable {

    TransactionManager getUndoManager();

    ISheetSettings getSettings();

    String getTitle();

    void setTitle(String title);

    ICanvasObject getObjectByUid(String uid);

    ISpace getRootSpace();

    IFrameObject getRootFrame();

    /**
     * Objects of the root frame and of all its subframes, depth first; callers must not modify
     * the list.
     */
    default List getObjects() {
        // Calls ModelHelpers.allObjects on every call with whatever getRootFrame returns at that
        // time, so an implementation that overrides getRootFrame also changes this result.
        return ModelHelpers.allObjects(getRootFrame());
    }

    ISelection getSelection();

    ITracer getTracer();

    IWorkbook getWorkbook();

    /**
     * The equipped-object index is exposed under the name getTransformDictionary.
     */
    EquippedObjectIndex getTransformDictionary();

    void destroy();

    Rectangle2D getLogicalCanvasBounds();

    void setScreenSize(Dimension2D screenSize);

    Dimension2D getScreenSize();

    Vector2D getViewTopLeftCorner();

    void setViewTopLeftCorner(Vector2D viewTopLeftCorner);

    void addChangeListener(ChangeListener listener);

    void removeChangeListener(ChangeListener listener);

}
