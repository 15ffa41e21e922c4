/*
 * Declares a workbook. It is saved to and loaded from a ResourceStore through a TypeSerializer and
 * holds an ordered list of sheets, one of which is active. It also holds a macro library, user
 * restrictions, construction defaults, model settings and a media store, and it links back to the
 * owning application. Listeners can follow sheet changes and workbook changes separately.
 */
package rus.sketchpad.global;

import java.io.IOException;
import java.util.List;

import org.jdom.Element;

import event.EventTargetHolder;
import rus.sketchpad.helpers.ResourceStore;
import rus.sketchpad.helpers.macro.MacroLibrary2;
import rus.sketchpad.helpers.scripting.HasScriptingContext;
import rus.sketchpad.model.MediaStore;
import rus.sketchpad.storage.ConstructionDefaults;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.TypeSerializer;

public interface IWorkbook extends EventTargetHolder, HasScriptingContext {

    /**
     * Constant keys shared with every implementer and caller through the interface.
     */
    static final String WORKBOOK_CONTEXT_KEY = "workbook";
    static final String SCRIPTING_CONTEXT_KEY = "scripting-context";

    void setApplication(IApplicationGlobal application);
    /**
     * save and saveAs have the same signature; load declares a plain Exception rather than the
     * storage-specific ones.
     */
    void save(ResourceStore rs, TypeSerializer serializer)
        throws IOException, StorageException;
    void saveAs(ResourceStore rs, TypeSerializer serializer)
        throws IOException, StorageException;
    void load(ResourceStore rs, TypeSerializer serializer) throws Exception;
    void clear();
    boolean isModified();
    ResourceStore getSource();

    List getSheets();
    /**
     * createSheet and addSheet are separate methods, so adding the new sheet to the list is a
     * second call.
     */
    ISheet createSheet();
    void addSheet(ISheet sheet);
    void insertSheet(ISheet sheet, int position);
    void removeSheet(ISheet sheet);
    /**
     * The index overload returns the removed sheet, while the object overload returns nothing.
     */
    ISheet removeSheet(int sheetIndex);

    ISheet getActiveSheet();
    int getActiveSheetIndex();
    void setActiveSheet(ISheet sheet);
    /**
     * The index overload returns a sheet, while the object overload returns nothing.
     */
    ISheet setActiveSheet(int sheetIndex);

    MacroLibrary2 getMacroLibrary();

    IApplicationGlobal getApplication();

    void addWorkbookSheetsListener(IWorkbookSheetListener listener);

    void removeWorkbookSheetsListener(IWorkbookSheetListener listener);

    void addWorkbookChangeListener(IWorkbookChangeListener listener);

    void removeWorkbookChangeListener(IWorkbookChangeListener listener);

    void setSource(ResourceStore resourceStore);

    UserRestrictions getUserRestrictions();

    ConstructionDefaults getConstructionDefaults();

    SketchpadSettings getModelSettings();

    /** the commands layout kept with the workbook, same as getModelSettings().getCommandsElement() */
    default Element getCommandsElement() {
        // Throws a NullPointerException when getModelSettings returns null.
        return getModelSettings().getCommandsElement();
    }

    MediaStore getMultimediaStore();

}
