/*
 * Holds one construction in memory: its ordered sheets and active sheet, local macro group,
 * workbook script, event listeners, model settings and media store, and writes them to or reads
 * them from a resource store. Changes go through setModified, which notifies change listeners only
 * when the flag really flips, while sheet-list and active-sheet changes go to separate sheet
 * listeners. The constructor must be followed by setApplication, whose clear call resets content
 * through detachSheets and needs the application to be set. After clear, or after removing the
 * last sheet, a fresh sheet is added, so those paths leave at least one sheet in place.
 */
package rus.sketchpad.global;

import java.awt.Color;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Content;
import org.jdom.Document;
import org.jdom.Element;

import app.canvas.factory.Sheet;
import events.EventDispatcher;
import event.EventTarget;
import rus.sketchpad.gui.dialogs.Preset;
import rus.sketchpad.helpers.ModelStorageWrapper;
import rus.sketchpad.helpers.ResourceStore;
import rus.sketchpad.helpers.macro.MacroGroup2;
import rus.sketchpad.helpers.macro.MacroLibrary2;
import rus.sketchpad.helpers.scripting.ScriptException;
import rus.sketchpad.helpers.scripting.ScriptSource;
import rus.sketchpad.helpers.scripting.ScriptingContext;
import rus.sketchpad.helpers.scripting.rhino.WorkbookScripting;
import rus.sketchpad.model.MediaStore;
import rus.sketchpad.storage.ConstructionDefaults;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageValues;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.storage.TypeSerializer;
import rus.sketchpad.storage.Versions;
import rus.sketchpad.storage.impl.FileStorageFormat;
import rus.sketchpad.storage.impl.RAMStorage;
import rus.sketchpad.view.ErrorReporter;
import rus.sketchpad.view.ZoomedSpace;

public final class Workbook implements IWorkbook {
    private static final Log log = LogFactory.getLog(Workbook.class);

    /**
     * Written only through setModified, so each transition fires dataChanged exactly once.
     */
    private boolean modified = false;

    private IApplicationGlobal application;

    private ResourceStore source = null;

    /**
     * List order defines the sheet indexes used by getActiveSheetIndex, setActiveSheet(int) and
     * the saved "active-sheet" value.
     */
    private final List sheets = new ArrayList(10);

    /**
     * Read-only view returned by getSheets; it reflects later changes to sheets, but callers
     * cannot modify the list through it.
     */
    private final List unmodifiableSheets = Collections
            .unmodifiableList(sheets);

    /**
     * Null until a sheet is first activated, and again from detachSheets until the next
     * activation.
     */
    private ISheet activeSheet = null;

    private final MacroLibrary2 macroLibrary;

    private final UserRestrictions userRestrictions;

    private final ConstructionDefaults constructionDefaults;

    /**
     * Next number tried for a default sheet title; it only grows until detachSheets resets it to
     * 1.
     */
    private int sheetCounter = 1;

    /**
     * Parent context; a new child is created from it in the constructor and again on every
     * detachSheets.
     */
    private final ScriptingContext scriptingContextFactory;

    /**
     * Replaced in detachSheets, so holders of an earlier reference keep the detached context.
     */
    private ScriptingContext scriptingContext;

    private SketchpadSettings modelSettings = new SketchpadSettings();

    /**
     * Any settings change marks the workbook modified, and a change of "commandsElement" also
     * tells change listeners to reconfigure the GUI.
     */
    private final PropertyChangeListener modelSettingsListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent event) {
            setModified(true);
            if ("commandsElement".equals(event
                    .getPropertyName())) {
                changeListeners.fireGuiReconfigured();
            }
        }
    };

    /**
     * Workbook-level dispatcher for "load", "unload" and "change"; its listeners are saved under
     * "listeners" and cleared by detachSheets.
     */
    private final EventDispatcher eventTarget = new EventDispatcher(this, new String[]{"load", "unload", "change"});

    private final ChangeListener sheetChangeListener = new ModifiedListener();

    private final ChangeListener macroChangeListener = new ChangeListener() {
        @Override
        public void stateChanged(ChangeEvent event) {
            setModified(true);
        }
    };

    /**
     * Re-executes the workbook script whenever the scripting context reports a change.
     */
    private final ChangeListener scriptChangeListener = new ChangeListener() {
        @Override
        public void stateChanged(ChangeEvent e) {
            runScript();
        }
    };

    /**
     * Taken from MediaStore.getDefault() rather than created here; detachSheets clears it on every
     * reset or load.
     */
    private final MediaStore multimediaStore = MediaStore.getDefault();

    private final SheetListenerList sheetListeners = new SheetListenerList();

    private final ChangeListenerList changeListeners = new ChangeListenerList();

    public void setExportPreset(Preset preset) {
        modelSettings.setExportPreset(preset);
    }

    public MediaStore getMultimediaStore() {
        return multimediaStore;
    }

    /**
     * Registers the macro listener on the library and on its current local group, and creates the
     * workbook's scripting child with an empty JavaScript source. No sheets exist until
     * setApplication runs clear.
     */
    public Workbook(MacroLibrary2 macroLibrary,
                    UserRestrictions userRestrictions, ConstructionDefaults constructionDefaults,
                    ScriptingContext scriptingContextFactory) {
        this.macroLibrary = macroLibrary;
        this.userRestrictions = userRestrictions;
        this.macroLibrary.addChangeListener(macroChangeListener);
        this.macroLibrary.getLocalGroup().addChangeListener(macroChangeListener);
        this.constructionDefaults = constructionDefaults;
        this.scriptingContextFactory = scriptingContextFactory;
        this.scriptingContext = this.scriptingContextFactory.createChild(new WorkbookScripting(this));
        this.scriptingContext.setName("workbook");
        this.scriptingContext.setScriptSource(ScriptSource.EMPTY_JS);
        this.scriptingContext.addChangeListener(scriptChangeListener);
        modelSettings.addPropertyChangeListener(modelSettingsListener);
        log.debug("Workbook.new");
    }

    /**
     * Can be called once; a second call throws. The field is assigned before clear because
     * detachSheets calls application.refresh().
     */
    public void setApplication(IApplicationGlobal application) {
        if (this.application != null) {
            throw new IllegalStateException("Application was already set");
        }
        this.application = application;
        clear();
        log.info("Workbook.setApplication");
    }

    /**
     * Script failures are reported to the user instead of thrown, so clear and loadContent carry
     * on after a broken script.
     */
    private void runScript() {
        try {
            scriptingContext.execute();
        } catch (ScriptException e) {
            ErrorReporter
                    .report(ResourceHelper
                            .formatMessage("invalid-script.workbook",
                                    this), e);
        }
    }

    public ScriptingContext getScriptingContext() {
        if (scriptingContext == null) {
            throw new IllegalStateException(
                    "Workbook is not fully initialized, scripting is not accessible yet. The setApplication() should be called first");
        }
        return scriptingContext;
    }

    public boolean isModified() {
        return modified;
    }

    /**
     * Setting the current value again does nothing, so repeated marking fires no extra events.
     */
    public void setModified(boolean modified) {
        if (modified != this.modified) {
            this.modified = modified;
            changeListeners.fireDataChanged();
        }
    }

    /**
     * Fires when the source differs by equals, and also whenever the current source is null; for
     * example, setSource(null) on a workbook with no source still fires dataChanged.
     */
    public void setSource(ResourceStore source) {
        if (this.source == null || !this.source.equals(source)) {
            this.source = source;
            changeListeners.fireDataChanged();
        }
    }

    public ResourceStore getSource() {
        return source;
    }

    public List getSheets() {
        return unmodifiableSheets;
    }

    /**
     * Builds a sheet over a 2x2 area centred on the origin at zoom 1.0 with a white background,
     * then lets the sheet template configure it. The sheet is not added to the workbook.
     */
    public ISheet createSheet() {
        ZoomedSpace readonlySpace = new ZoomedSpace(new Rectangle(-1, -1, 2, 2), 1.0);
        Sheet sheet = new Sheet(this, readonlySpace, Color.WHITE, false, false,
                false, scriptingContext, ScriptSource.EMPTY_JS);
        constructionDefaults.getSheetTemplate().setup(sheet);
        return sheet;
    }

    public void addSheet(ISheet sheet) {
        sheets.add(sheet);
        // Only untitled sheets get a generated name; an existing title is kept even if another
        // sheet already uses it.
        if (sheet.getTitle() == null) {
            sheet.setTitle(nextSheetName());
        }
        sheet.addChangeListener(sheetChangeListener);
        setModified(true);
        sheetListeners.fireSheetListChanged();
        // The first sheet added to an empty list becomes active; later additions leave the active
        // sheet alone.
        if (sheets.size() == 1) {
            setActiveSheet(sheet);
        }
    }

    /**
     * Formats candidate titles from sheetCounter until one matches no existing sheet title. For
     * example, with the counter at 1 and a sheet already holding the name built from 1, the loop
     * tries 2 and returns it, leaving the counter at 3. Because the counter never goes back, names
     * freed by removal are not reused until detachSheets resets it.
     */
    private String nextSheetName() {
        while (true) {
            String name = ResourceHelper.formatMessage(
                    "global.workbook.sheetname", sheetCounter++);
            boolean found = false;
            Iterator i = sheets.iterator();
            while (i.hasNext()) {
                ISheet _sheet = (ISheet) i.next();
                if (name.equals(_sheet.getTitle())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return name;
            }
        }
    }

    /**
     * The index follows List.add: 0 to size inclusive, otherwise IndexOutOfBoundsException. No
     * title is generated here, unlike addSheet.
     */
    public void insertSheet(ISheet sheet, int index) {
        if (sheets.contains(sheet)) {
            throw new IllegalArgumentException("Sheet " + sheet
                    + " already in list - remove first");
        }
        sheets.add(index, sheet);
        sheet.addChangeListener(sheetChangeListener);
        setModified(true);
        sheetListeners.fireSheetListChanged();
        if (sheets.size() == 1) {
            setActiveSheet(sheet);
        }
    }

    /**
     * Unknown sheets are ignored. A known sheet is detached from the modified listener, sent an
     * unload event and destroyed before the list listeners hear of the change.
     */
    public void removeSheet(ISheet sheet) {
        if (sheets.remove(sheet)) {
            boolean removingActiveSheet = activeSheet == sheet;
            sheet.removeChangeListener(sheetChangeListener);
            sheet.getEventTarget().dispatchUnload(sheet);
            sheet.destroy();
            setModified(true);
            // Keeps the workbook from ever becoming empty. The replacement is the only sheet, so
            // addSheet activates it, and the later setActiveSheet(0) finds it already active and
            // does nothing.
            if (sheets.isEmpty()) {
                addSheet(createSheet());
            }
            sheetListeners.fireSheetListChanged();
            if (removingActiveSheet) {
                setActiveSheet(0);
            }
        }
    }

    /**
     * An out-of-range index throws from List.remove. The removed sheet is returned to the caller,
     * detached only from the modified listener.
     */
    public ISheet removeSheet(int index) {
        ISheet sheet = (ISheet) sheets.remove(index);
        if (sheet != null) {
            boolean removingActiveSheet = activeSheet == sheet;
            sheet.removeChangeListener(sheetChangeListener);
			setModified(true);
            if (sheets.isEmpty()) {
                addSheet(createSheet());
            }
            sheetListeners.fireSheetListChanged();
            if (removingActiveSheet) {
                setActiveSheet(0);
            }
        }
        return sheet;
    }

    public ISheet getActiveSheet() {
        return activeSheet;
    }

    /**
     * Returns -1 while no sheet is active.
     */
    public int getActiveSheetIndex() {
        return sheets.indexOf(activeSheet);
    }

    /**
     * Activating the current sheet is a no-op. Any other sheet must already be in the list or
     * IllegalArgumentException is thrown. Sheet listeners are told first; then the old sheet gets
     * "blur" and the new one "focus", each naming the other as the related target. On a first
     * activation only "focus" is sent, with a null related target.
     */
    public void setActiveSheet(ISheet sheet) {
        if (this.activeSheet != sheet) {
            if (!sheets.contains(sheet))
				throw new IllegalArgumentException("Given sheet " + sheet
                        + " is not contained in workbook. Add it first");

            ISheet oldActiveSheet = activeSheet;
            activeSheet = sheet;
            setModified(true);
            sheetListeners.fireActiveSheetChanged(oldActiveSheet,
                    activeSheet);
            if (oldActiveSheet != null) {
                oldActiveSheet.getEventTarget().dispatchRelatedEvent(
                        "blur", activeSheet.getEventTarget());
                activeSheet.getEventTarget().dispatchRelatedEvent(
                        "focus", oldActiveSheet.getEventTarget());
            } else {
                activeSheet.getEventTarget().dispatchRelatedEvent(
                        "focus", (EventTarget) null);
            }
        }
    }

    /**
     * List.get throws IndexOutOfBoundsException for an index outside 0 to size-1.
     */
    public ISheet setActiveSheet(int index) {
        ISheet sheet = (ISheet) sheets.get(index);
        setActiveSheet(sheet);
        return sheet;
    }

    public MacroLibrary2 getMacroLibrary() {
        return macroLibrary;
    }

    public UserRestrictions getUserRestrictions() {
        return userRestrictions;
    }

    public ConstructionDefaults getConstructionDefaults() {
        return constructionDefaults;
    }

    public IApplicationGlobal getApplication() {
        return application;
    }

    public void addWorkbookSheetsListener(IWorkbookSheetListener l) {
        sheetListeners.addListener(l);
    }

    public void removeWorkbookSheetsListener(IWorkbookSheetListener l) {
        sheetListeners.removeListener(l);
    }

    public void addWorkbookChangeListener(IWorkbookChangeListener l) {
        changeListeners.addListener(l);
    }

    public void removeWorkbookChangeListener(IWorkbookChangeListener l) {
        changeListeners.removeListener(l);
    }

    /**
     * Source and modified flag change only if saveAs returns normally; if the write throws, the
     * workbook still counts as unsaved.
     */
    @Override
    public void save(ResourceStore source,
                     TypeSerializer serializer) throws IOException, StorageException {
        saveAs(source, serializer);
        setSource(source);
        setModified(false);
    }

    /**
     * Writes without touching source or the modified flag. Each part goes into its own named child
     * of an in-memory tree, and the tree is then written as a "construction" document of type
     * "workbook".
     */
    @Override
    public void saveAs(ResourceStore source,
                       TypeSerializer serializer) throws IOException, StorageException {
        RAMStorage storage = new RAMStorage();
        StorageWriteNode root = StorageValues.createWriter(storage, serializer);
        StorageWriteNode macroNode = root.createChild("local-macros");
        macroNode.put(macroLibrary.getLocalGroup());
        root.createChild("script").put(scriptingContext.getScriptSource());
        eventTarget.save(root.createChild("listeners"));
        // The active index is -1 when no sheet is active.
        root.createChild("active-sheet").setInt(getActiveSheetIndex());
        StorageWriteNode sheetsNode = root.createChild("sheets");
        sheetsNode.put(sheets);
        StorageWriteNode modelSettingsNode = root
                .createChild("model-settings");
        modelSettings.save(modelSettingsNode);
        StorageWriteNode resNode = root.createChild("multimedia-store");
        multimediaStore.save(resNode);
        // Captured before the anonymous writer is built, so beforeWrite adds the commands element
        // that was current at this point.
        final Element commandsElement = modelSettings.getCommandsElement();
        FileStorageFormat file = new FileStorageFormat(source,
                "construction", "workbook") {
            @Override
            protected void beforeWrite(Element element) {
                Versions.writeVersionToElement(element);
                if (commandsElement != null) {
                    // JDOM content can have only one parent, so a clone is attached to the output
                    // instead of the settings' own element.
                    Content clonedCommands = (Content) commandsElement
                            .clone();
                    element.addContent(clonedCommands);
                }
            }

            @Override
            protected void afterRead(Document doc) {
            }
        };
        file.save2(storage);
        // Flushed only after save2 has written the whole tree.
        source.flush();
    }

    /**
     * The source is assigned before reading. On an Exception, clear resets the workbook to a blank
     * one, including setting the source back to null, and then rethrows. Other Throwables are
     * wrapped without clearing. After a successful load, listeners get dataChanged either through
     * setModified(false) or directly.
     */
    @Override
    public void load(ResourceStore source,
                     TypeSerializer serializer) throws Exception {
        try {
            this.source = source;
            loadContent(source, serializer);
            if (this.modified) {
                setModified(false);
            } else {
                changeListeners.fireDataChanged();
            }
        } catch (Exception e) {
            clear();
            throw e;
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    /**
     * Resets first: an unload event is sent, then detachSheets creates the new scripting context
     * that the reader root then exposes. Macros, media, script and listeners are restored, and the
     * script runs before the sheets are read. Next the saved sheet is activated, model settings
     * are loaded, and finally the load event is sent.
     */
    private void loadContent(ResourceStore source, TypeSerializer serializer) throws Exception {
        eventTarget.dispatchUnload(this);
        detachSheets();
        ConstructionReader reader = new ConstructionReader(source);
        RAMStorage storage;
        // outside editor mode the loaded model is wrapped
        if (!userRestrictions.isEditorMode()) {
            storage = new ModelStorageWrapper();
        } else {
            storage = new RAMStorage();
        }
        reader.load2(storage);
        Element commandsElement = reader.getCommandsElement();
        StorageReadNode root = StorageValues.createReader(storage, serializer);
        // The workbook and the new scripting context are attached to the reader root so that
        // objects read from its children can reach them.
        root.putAttribute("workbook", this);
        root.putAttribute("scripting-context", scriptingContext);
        StorageReadNode macroNode = root.getChild("local-macros");
        MacroGroup2 localMacro = (MacroGroup2) macroNode.getObject();
        macroLibrary.setLocalGroup(localMacro);
        StorageReadNode resNode = root.getChild("multimedia-store");
        // Optional node; when it is absent, the store stays as cleared by detachSheets.
        if (resNode != null) {
            multimediaStore.load(resNode);
        }
        ScriptSource scriptSource = ScriptSource.load(root.getChild("script"));
        scriptingContext.setScriptSource(scriptSource);
        eventTarget.load(root.getChild("listeners"));
        runScript();
        StorageReadNode sheetsNode = root.getChild("sheets");
        List sheets = (List) sheetsNode.getObject();
        // Sheets are added in bulk rather than through addSheet, so no titles are generated and
        // nothing is activated automatically; activation happens below, from the saved index.
        this.sheets.addAll(sheets);
        Iterator i = sheets.iterator();
        while (i.hasNext()) {
            ISheet sheet = (ISheet) i.next();
            sheet.addChangeListener(sheetChangeListener);
        }
        // Defaults to 0 when no value is stored. An index outside the loaded list makes
        // setActiveSheet throw, and load then clears the workbook.
        int loadActiveSheetIndex = root.getChild("active-sheet").getInt(0);
        sheetListeners.fireSheetListChanged();
        setActiveSheet(loadActiveSheetIndex);
        // Optional node; if it is missing or cannot be parsed, a null preset is passed to the
        // settings.
        StorageReadNode exportPresetNode = root.getChild("export-preset");
        Preset exportPreset = null;
        if (exportPresetNode != null) {
            try {
                exportPreset = Preset.fromSettings(exportPresetNode);
            } catch (StorageException e) {
                // an unreadable preset is ignored
            }
        }
        StorageReadNode modelSettingsNode = root
                .getChild("model-settings");
        modelSettings.load(modelSettingsNode, commandsElement,
                exportPreset);
        eventTarget.dispatchLoad(this);
    }

    /**
     * Sends an unload event, detaches everything, restores the default macro group, runs the fresh
     * empty script and adds one blank sheet. Then the source is set to null, the workbook is
     * marked unmodified and a load event is sent.
     */
    public void clear() {
        eventTarget.dispatchUnload(this);
        detachSheets();
        MacroGroup2 defaultMacro = macroLibrary.getDefaultGroup();
        macroLibrary.setLocalGroup(defaultMacro);
        runScript();
        // addSheet marks the workbook modified; setModified(false) below undoes that, so a cleared
        // workbook starts unmodified.
        addSheet(createSheet());
        // The listener is removed while commands are reset, so the reset neither marks the
        // workbook modified nor fires a GUI reconfiguration. The finally block re-adds the
        // listener even if the setter throws.
        modelSettings.removePropertyChangeListener(modelSettingsListener);
        try {
            modelSettings.setCommandsElement(null);
        } finally {
            modelSettings.addPropertyChangeListener(modelSettingsListener);
        }
        setSource(null);
        setModified(false);
        eventTarget.dispatchLoad(this);
    }

    /**
     * Removes and destroys each sheet through the iterator, resets the active sheet and the title
     * counter, and replaces the scripting context with a fresh child. Workbook listeners and media
     * are cleared as well. It needs application to be set, because it calls application.refresh().
     */
    private void detachSheets() {
        Iterator i = sheets.iterator();
        while (i.hasNext()) {
            ISheet sheet = (ISheet) i.next();
            sheet.removeChangeListener(sheetChangeListener);
            sheet.destroy();
            i.remove();
        }
        ISheet oldActiveSheet = activeSheet;
        activeSheet = null;
        sheetCounter = 1;
        scriptingContext.detach();
        application.refresh();
        // Sheet listeners learn that no sheet is active, getting the previous sheet and null.
        sheetListeners.fireActiveSheetChanged(oldActiveSheet, activeSheet);
        scriptingContext = scriptingContextFactory.createChild(new WorkbookScripting(this));
        scriptingContext.setScriptSource(ScriptSource.EMPTY_JS);
        scriptingContext.setName("workbook");
        scriptingContext.addChangeListener(scriptChangeListener);
        eventTarget.clear();
        multimediaStore.clear();
    }


    public SketchpadSettings getModelSettings() {
        return modelSettings;
    }

    public EventDispatcher getEventTarget() {
        return eventTarget;
    }

    private final class ModifiedListener implements ChangeListener {
        @Override
        public void stateChanged(ChangeEvent e) {
            setModified(true);
        }
    }

    /**
     * Reads a "construction"/"workbook" document. While reading it also checks the file version
     * and keeps the top-level "commands" element for getCommandsElement.
     */
    private static class ConstructionReader extends FileStorageFormat {
        private Element commandsElement;

        public ConstructionReader(ResourceStore source) {
            super(source, "construction", "workbook");
        }

        @Override
        protected void beforeWrite(Element element) {
            // do nothing
        }

        @Override
        protected void afterRead(Document doc) {
            Element root = doc.getRootElement();
            String version = Versions.readVersionFromElement(root);
            // A version mismatch is only logged; reading continues with the older content.
            if (!"2.0.0.10".equals(version)) {
                log.warn("Old file version: " + version
                        + " when current is " + "2.0.0.10");
            }
            loadCommands(root.getChild("commands"));
        }

        public Element getCommandsElement() {
            return commandsElement;
        }

        /**
         * The exclusive groups are renamed in place before the element is handed out. A missing
         * "commands" child leaves the field null.
         */
        private void loadCommands(Element commandsElement) {
            this.commandsElement = commandsElement;
            if (commandsElement != null) {
                ExclusiveGroupRenamer renamer = new ExclusiveGroupRenamer();
                renamer.renameExclusiveGroups(commandsElement);
            }
        }
    }

    /**
     * Change listeners kept in a growable array. Adding the same instance again is silently
     * ignored, and events go out in insertion order.
     */
    private static final class ChangeListenerList {
        private IWorkbookChangeListener[] listeners;

        private int size;

        public ChangeListenerList() {
            this(5);
        }

        public ChangeListenerList(int size) {
            // A capacity of zero or less is rejected because the array must start with at least
            // one slot.
            if (size <= 0) {
                throw new IllegalArgumentException("size should be > 0");
            }
            listeners = new IWorkbookChangeListener[size];
            this.size = 0;
        }

        public void fireDataChanged() {
            for (int i = 0; i < size; i++) {
                listeners[i].dataChanged();
            }
        }

        public void fireGuiReconfigured() {
            for (int i = 0; i < size; i++) {
                listeners[i].guiRecofigured();
            }
        }

        public void addListener(IWorkbookChangeListener listener) {
            if (listener == null) {
                throw new IllegalArgumentException("Listener can't be null!");
            }
            for (int i = 0; i < size; i++) {
                if (listeners[i] == listener) {
                    // silent do nothing
                    return;
                }
            }
            // Growth doubles the required size; for example, adding a sixth listener to the full
            // 5-slot array gives a 12-slot array.
            ensureCapacity(size + 1);
            listeners[size++] = listener;
        }

        public boolean removeListener(IWorkbookChangeListener listener) {
            for (int i = 0; i < size; i++) {
                if (listeners[i] == listener) {
                    remove(i);
                    return true;
                }
            }
            return false;
        }

        /**
         * Shifts the tail left over the removed slot and clears the last one; for example, size 4
         * and index 1 moves two entries and nulls slot 3.
         */
        private void remove(int index) {
            int numMoved = size - index - 1;
            if (numMoved > 0) {
                System.arraycopy(listeners, index + 1, listeners, index,
                        numMoved);
            }
            listeners[--size] = null;
        }

        private void ensureCapacity(int minCapacity) {
            if (minCapacity > listeners.length) {
                IWorkbookChangeListener[] elements = new IWorkbookChangeListener[minCapacity * 2];
                System.arraycopy(listeners, 0, elements, 0, size);
                listeners = elements;
            }
        }
    }

    /**
     * Same array-backed list as ChangeListenerList, for sheet listeners.
     */
    private static final class SheetListenerList {
        private IWorkbookSheetListener[] listeners;

        private int size;

        public SheetListenerList() {
            this(5);
        }

        public SheetListenerList(int size) {
            if (size <= 0) {
                throw new IllegalArgumentException("size should be > 0");
            }
            listeners = new IWorkbookSheetListener[size];
            this.size = 0;
        }

        public void fireSheetListChanged() {
            for (int i = 0; i < size; i++) {
                listeners[i].sheetListChanged();
            }
        }

        public void fireActiveSheetChanged(ISheet oldActiveSheet,
                                           ISheet newActiveSheet) {
            for (int i = 0; i < size; i++) {
                listeners[i].activeSheetChanged(oldActiveSheet,
                        newActiveSheet);
            }
        }

        public void addListener(IWorkbookSheetListener listener) {
            if (listener == null) {
                throw new IllegalArgumentException("Listener can't be null!");
            }
            for (int i = 0; i < size; i++) {
                if (listeners[i] == listener) {
                    // A repeated add logs a warning and leaves the list unchanged.
                    log.warn("repeated add:" + listeners[i]);
                    return;
                }
            }
            ensureCapacity(size + 1);
            listeners[size++] = listener;
        }

        public boolean removeListener(IWorkbookSheetListener listener) {
            for (int i = 0; i < size; i++) {
                if (listeners[i] == listener) {
                    remove(i);
                    return true;
                }
            }
            return false;
        }

        private void remove(int index) {
            int numMoved = size - index - 1;
            if (numMoved > 0) {
                System.arraycopy(listeners, index + 1, listeners, index,
                        numMoved);
            }
            listeners[--size] = null;
        }

        private void ensureCapacity(int minCapacity) {
            if (minCapacity > listeners.length) {
                IWorkbookSheetListener[] elements = new IWorkbookSheetListener[minCapacity * 2];
                System.arraycopy(listeners, 0, elements, 0, size);
                listeners = elements;
            }
        }
    }
}
