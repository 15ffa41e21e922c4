/*
 * Connects a workbook to the Swing main panel: it builds a command manager from the merged
 * commands definition and layout XML, installs the menu bar and toolbars it describes, keeps one
 * canvas per sheet and attaches the active sheet's canvas to the canvas panel. The constructor
 * only loads the XML and wires the panel; `attach` must run next, because `rebuildGui` and the
 * workbook listener use the stored dispatcher. `document`, `commandManager`, `toolbarWindows` and
 * `canvasBySheet` are shared state that is replaced on each rebuild or sheet change. Workbook
 * events flow back through `WorkbookListener`, and toolbar moves flow through `containerListener`
 * into the saved layout.
 */
package rus.sketchpad.global;

import gnu.trove.THashSet;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.io.IOException;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.valtenix.command.CommandGroup;
import org.valtenix.command.CommandManager;
import org.valtenix.command.ActionCommand;
import org.valtenix.command.AbstractVisitor;

import rus.sketchpad.control.IActionDispatcher;
import rus.sketchpad.gui.SketchpadCanvas;
import rus.sketchpad.gui.SketchpadMainPanel;
import rus.sketchpad.gui.components.StatusMessagesGlassPane;
import rus.sketchpad.gui.dialogs.dndtree.CommandNode;
import rus.sketchpad.helpers.ProjectContext;
import rus.sketchpad.helpers.ResourceStore;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.ApplicationSettings;
import rus.sketchpad.storage.impl.XmlStorageFormat;
import rus.sketchpad.view.ViewCanvas;
import rus.sketchpad.view.CommandManagerFactory;
import rus.sketchpad.view.impl.SheetCanvas;
import app.UiUtils;
import app.export.CommandConfig;
import controller.KeyBindingLoader;

public final class WorkbookViewManager implements IViewManager {
    private static final Log log = LogFactory.getLog(WorkbookViewManager.class);
    private final IWorkbook workbook;
    private ViewCanvas viewCanvas;
    private IActionDispatcher dispatcher;
    private final ApplicationSettings storage;
    private SketchpadMainPanel mainPanel;
    private SketchpadCanvas canvas;
    private final WorkbookListener workbookListener = new WorkbookListener();
    private final HierarchyHandler hierarchyListener = new HierarchyHandler();
    /**
     * Holds one canvas per sheet, keyed by object identity, so two sheets that are equal but
     * distinct still get separate canvases. It is filled lazily by refreshSheets.
     */
    private final Map canvasBySheet = new IdentityHashMap<ISheet,ViewCanvas>(
        12);
    private CommandManager baseCommandManager;
    private CommandManager commandManager;
    private final ProjectContext commandsDefinitionUrl;
    private ProjectContext commandsLayoutUrl;
    /**
     * Merged definition and layout tree that each new command manager is built from; loadDocument
     * replaces it and containerListener rewrites its root when a toolbar is placed.
     */
    private transient Document document;
    private final ProjectContext settingsUrl;
    private KeyBindingLoader settings;
    /**
     * Starting at -1 means the first call to showCoords with any other point reaches the panel;
     * after that, repeated identical points are skipped.
     */
    private transient double lastX = -1.;
    private transient double lastY = -1.;
    /**
     * Cached title state; dataChanged compares these against the workbook and redraws the title
     * only when one differs.
     */
    private transient boolean modified;
    private transient ResourceStore lastSource;

    private final boolean previewMode;
    private final boolean showStatusGlass;
    private StatusMessagesGlassPane statusGlassPane;

    public WorkbookViewManager(final IWorkbook workbook,
        final ApplicationSettings storage, CommandManager aBaseCommandManager,
        ProjectContext aSettingsUrl,
        ProjectContext aCommandsDefinitionUrl,
        ProjectContext aCommandsLayoutUrl, SketchpadMainPanel mainPanel,
        boolean previewMode, boolean showStatusGlass) throws Exception {
        this.storage = storage;
        baseCommandManager = aBaseCommandManager;
        settingsUrl = aSettingsUrl;
        commandsDefinitionUrl = aCommandsDefinitionUrl;
        commandsLayoutUrl = aCommandsLayoutUrl;
        // settingsUrl is assigned before this call because loadDocument builds the key binding
        // loader from it.
        loadDocument(commandsDefinitionUrl, commandsLayoutUrl);
        this.workbook = workbook;
        modified = workbook.isModified();
        this.showStatusGlass = showStatusGlass;
        this.previewMode = previewMode;
        // Lets the frame title be set once the panel is placed in a window.
        mainPanel.addHierarchyListener(hierarchyListener);
        canvas = mainPanel.getCanvasPanel();
        this.mainPanel = mainPanel;
        if (showStatusGlass) {
            // The glass pane exists only when the flag is set, and showStatus checks the same flag
            // before using it.
            statusGlassPane = new StatusMessagesGlassPane(canvas);
        }
        log.info("ViewManager.new");
    }

    /**
     * Each call replaces both the key bindings and the merged document, so a later bindCommands
     * picks up changes to the files.
     */
    private void loadDocument(final ProjectContext commandsDefinitionUrl, final ProjectContext aCommandsLayoutUrl) throws IOException, JDOMException {
        settings = new KeyBindingLoader(settingsUrl);
        document = CommandManagerFactory.buildDocument(commandsDefinitionUrl,
            aCommandsLayoutUrl);
    }

    /**
     * Sheets are refreshed before commands are bound, and the listeners are added last, so
     * workbook events cannot arrive before the view is set up.
     */
    public void attach(IActionDispatcher dispatcher) {
        this.dispatcher = dispatcher;
        mainPanel.attach(dispatcher);
        refreshSheets();
        refreshCommands(dispatcher);

        workbook.addWorkbookSheetsListener(workbookListener);
        workbook.addWorkbookChangeListener(workbookListener);
    }

    public ProjectContext getCommandsDefinitionUrl() {
        return commandsDefinitionUrl;
    }

    public void setTransferHandler(TransferHandler handler) {
        mainPanel.setTransferHandler(handler);
    }

    public ProjectContext getCommandsLayoutUrl() {
        return commandsLayoutUrl;
    }

    /**
     * Rebinds with no layout element, so applyCommandManager runs the "single-selection" command
     * as the default.
     */
    public void rebuildGui() throws Exception {
        loadDocument(commandsDefinitionUrl, commandsLayoutUrl);
        bindCommands(dispatcher, null);
    }

    public void rebuildGui(ProjectContext aCommandsLayoutUrl) throws Exception {
        commandsLayoutUrl = aCommandsLayoutUrl;
        loadDocument(commandsDefinitionUrl, commandsLayoutUrl);
        bindCommands(dispatcher, null);
    }

    /**
     * After the first binding, commands are rebuilt again only in user mode; otherwise a
     * reconfigure event leaves the current manager in place.
     */
    private void refreshCommands(IActionDispatcher dispatcher) {
        Element commandsLayout = workbook.getModelSettings()
            .getCommandsElement();
        final boolean isOnlyUserRestricted = workbook.getUserRestrictions()
            .isUserMode();
        final boolean isFirstTime = commandManager == null;
        if (isOnlyUserRestricted || isFirstTime) {
            bindCommands(dispatcher, commandsLayout);
        }

        log.info("ViewManager.rebuildGui");
    }

    /**
     * Controllers are unbound before the new manager is built and rebound only after it is
     * installed on the panel. Any build or key binding error is logged and rethrown unchecked.
     */
    private void bindCommands(IActionDispatcher dispatcher, Element commandsLayout) {
        CommandManager oldCommandManager = commandManager;
        dispatcher.unbindControllers();
        try {
            commandManager = CommandManagerFactory.createCommandManager(
                document.getRootElement(), commandsLayout, baseCommandManager);
            commandManager.loadKeybinding(settings);
            dispatcher.reinitControllersGUI();
        } catch (Exception e) {
            log.error("Error in loading commands", e);
            throw new RuntimeException("Error in loading commands", e);
        }
        // When the panel is not yet inside a root pane container, no menu or toolbars are
        // installed, but the panel still receives the new manager.
        RootPaneContainer container = findRootPaneContainer();
        if (container != null) {
            if (commandsLayout != null) {
                // The JDOM default applies when the attribute is absent: a layout without it
                // yields "single-selection", while a layout with a value names the command
                // executed after installation.
                String defaultAction = commandsLayout.getAttributeValue(
                    "single-selection", "single-selection");
                applyCommandManager(oldCommandManager, commandManager,
                    container, defaultAction);
            } else {
                replaceCommandManager(oldCommandManager, commandManager,
                    container);
            }
        }
        mainPanel.setCommandManager(commandManager);
        dispatcher.bindControllers();
    }

    private void replaceCommandManager(CommandManager oldCommandManager,
        CommandManager newCommandManager, RootPaneContainer container) {
        applyCommandManager(oldCommandManager, newCommandManager, container,
            "single-selection");
    }

    /**
     * The old manager is detached and the new one attached. The menu bar is cleared and all docked
     * and floating toolbars are removed. The menu and toolbars are then rebuilt from the
     * "mainmenu" and "toolbars" groups, the window is relaid out, and the named default command is
     * run.
     */
    private void applyCommandManager(CommandManager oldCommandManager,
        CommandManager newCommandManager, RootPaneContainer container, final String defaultAction) {
        if (oldCommandManager != null) {
            oldCommandManager.detach();
        }

        newCommandManager.attach(mainPanel);

        final JRootPane rootPane = container.getRootPane();
        final Container toolbarsPanel = mainPanel.getToolbarsPanel();
        rootPane.setJMenuBar(null);
        final Component[] components = toolbarsPanel.getComponents();
        for (Component component : components) {
            if (component instanceof JToolBar) {
                final JToolBar bar = (JToolBar) component;
                // Docked bars are dropped from toolbarWindows here, so the next loop handles only
                // bars that were not in the toolbars panel.
                toolbarsPanel.remove(bar);
                if (toolbarWindows != null) {
                    toolbarWindows.remove(bar);
                }
            }
        }

        if (toolbarWindows != null) {
            for (final Iterator it = toolbarWindows.iterator(); it.hasNext();) {
                final JToolBar bar = (JToolBar) it.next();
                bar.setFloatable(false);
                Window w = SwingUtilities.getWindowAncestor(bar);
                Container parent = bar.getParent();
                if (parent != null) {
                    parent.remove(bar);
                }
                // Hides and disposes the window that currently holds the bar.
                if (w != null) {
                    w.setVisible(false);
                    w.dispose();
                }
            }
        }
        CommandGroup mainmenuGroup = newCommandManager.getGroup("mainmenu");
        // An empty "mainmenu" group leaves the root pane without a menu bar.
        if (mainmenuGroup != null && mainmenuGroup.getMemberCount() > 0) {
            rootPane.setJMenuBar(mainmenuGroup.createMenuBar());
        }

        CommandGroup toolbarsGroup = newCommandManager.getGroup("toolbars");
        if (toolbarsGroup != null) {
            final Container contentPane = toolbarsPanel;
            // Removing first keeps a single registration of the listener across repeated rebuilds.
            contentPane.removeContainerListener(containerListener);
            contentPane.addContainerListener(containerListener);
            ToolbarBuilder builder = new ToolbarBuilder(toolbarsGroup,
                contentPane);
            toolbarsGroup.visit(builder);
            toolbarWindows = builder.getToolbars();
        }
        // Relays out the whole window after the menu bar and toolbars changed.
        SwingUtilities.getRoot(mainPanel).validate();

        // When the manager has no command with this id, nothing is executed.
        ActionCommand action = newCommandManager.getCommand(defaultAction);
        if (action != null) {
            action.execute();
        }
    }

    /**
     * Toolbars made by the last ToolbarBuilder. It stays null until a "toolbars" group has been
     * built once.
     */
    private transient Set toolbarWindows;

    public SketchpadMainPanel getMainPanel() {
        return mainPanel;
    }

    public IWorkbook getWorkbook() {
        return workbook;
    }

    public ViewCanvas getViewCanvas() {
        return viewCanvas;
    }

    public CommandManager getCommandManager() {
        return commandManager;
    }

    public void showStatus(String status) {
        mainPanel.showStatus(status);
        if (showStatusGlass) {
            // Safe to call only because statusGlassPane was created whenever showStatusGlass is
            // true.
            statusGlassPane.showMessage(status);
        }
    }

    public void showCoords(double x, double y) {
        if (x != lastX || y != lastY) {
            lastX = x;
            lastY = y;
            mainPanel.showCoords(x, y);
        }
    }

    public JScrollPane getScrollPane() {
        return mainPanel.getScrollPane();
    }

    private RootPaneContainer findRootPaneContainer() {
        return UiUtils.findRootPaneContainer(mainPanel);
    }

    /**
     * The title pattern receives the source name, or a localized "unnamed" text when there is no
     * source, plus "*" when modified. For example, a modified source named "a" yields the
     * arguments "a" and "*".
     */
    private void updateTitle(final ResourceStore source, final boolean isModified) {
        final Frame frame = UiUtils.getRootFrame();
        if (frame != null) {
            frame.setTitle(ResourceHelper.formatMessage(
                "global.application.title", source == null
                                    ? ResourceHelper
                                    .getString("global.application.title.unnamed")
                                    : source.getName(),
                isModified ? "*" : ""));
        }
    }

    /**
     * Canvases of sheets no longer in the list are dropped, new sheets get a SheetCanvas built
     * with the shared settings and preview flag, and then the active canvas is reselected.
     */
    private void refreshSheets() {
        List<ISheet> sheets = workbook.getSheets();
        canvasBySheet.keySet().retainAll(sheets);
        for (ISheet sheet : sheets) {
            if (!canvasBySheet.containsKey(sheet)) {
                SheetCanvas canvas = new SheetCanvas(sheet, storage,
                    previewMode);
                canvasBySheet.put(sheet, canvas);
            }
        }
        refreshActiveSheet();
    }

    /**
     * The current canvas is released on every call, even when the same sheet stays active; it is
     * then attached to the panel canvas and activated again.
     */
    private void refreshActiveSheet() {
        if (viewCanvas != null) {
            viewCanvas.release();
        }
        ISheet activeSheet = workbook.getActiveSheet();
        viewCanvas = (ViewCanvas) canvasBySheet.get(activeSheet);
        if (activeSheet != null) {
            // An active sheet that is not in the workbook's list and has no canvas leaves
            // viewCanvas null without an error.
            if (viewCanvas == null && workbook.getSheets().contains(
                activeSheet)) {
                throw new IllegalStateException(
                    "ActiveCanvas == null && activeSheet is not in workbook");
            }
            if (viewCanvas != null) {
                viewCanvas.attachCanvas(canvas);
                viewCanvas.activate();
            }
        }
    }

    // Stores the dock location of an added toolbar in the commands layout.
    private final ContainerListener containerListener = new ContainerListener() {
            // Finds the layout node whose command id equals the toolbar's "group-id" property and
            // stores the toolbar's BorderLayout constraint as its "location". The updated config
            // is then merged into the document and written to the layout file.
            public void componentAdded(ContainerEvent evt) {
                if (evt.getChild() instanceof JToolBar) {
                    JToolBar toolbar = (JToolBar) evt.getChild();
                    // Assumes the toolbars panel uses BorderLayout, whose constraints are strings
                    // such as "East". ToolbarBuilder compares them ignoring case, so "East"
                    // rebuilds as a vertical EAST bar.
                    String cons = (String) ((BorderLayout) evt.getContainer()
                        .getLayout()).getConstraints(toolbar);
                    String cid = (String) toolbar.getClientProperty("group-id");
                    if (cid != null) {
                        CommandConfig config = new CommandConfig(
                            document.getRootElement(), null);
                        for (final Iterator it = config.getToolbarsNode().getChildren()
                            .iterator(); it.hasNext();) {
                            CommandNode item = (CommandNode) it.next();
                            if (cid.equals(item.getInfo().getCommandId())) {
                                item.getInfo().setProperty("location", cons);
                                break;
                            }
                        }
                        Element element = config.buildConfigElement();
                        org.jdom.Document diffs = CommandManagerFactory.buildDocument(document.getRootElement(),
                            element);
                        Element mergedRoot = diffs.getRootElement();
                        // The merged root must be detached first, because a JDOM element can
                        // belong to only one document.
                        document.setRootElement((Element) mergedRoot.detach());
                        try {
                            // A failed save is only logged; the in-memory document keeps the new
                            // location.
                            XmlStorageFormat.serialize(element, commandsLayoutUrl);
                        } catch (StorageException e) {
                            log.error("Error in save ui", e);
                        }
                    }
                }
            }

            public void componentRemoved(ContainerEvent evt) {
            }
        };

    /**
     * A shallow visitor: visiting the "toolbars" group recurses one level, and each non-empty
     * child group becomes one JToolBar added to the panel and collected in bars.
     */
    private static class ToolbarBuilder extends AbstractVisitor {
        private final CommandGroup toolbarsGroup;
        private final Container contentPane;
        private final Set bars = new THashSet();

        public ToolbarBuilder(CommandGroup toolbarsGroup, Container contentPane) {
            super(AbstractVisitor.SHALLOW);
            this.toolbarsGroup = toolbarsGroup;
            this.contentPane = contentPane;
        }

        public void visit(ActionCommand action) {
            // Only commands placed directly under "toolbars" reach here, since child groups are
            // turned into toolbars without visiting their members.
            throw new IllegalStateException(
                "'toolbars' group should contain only groups!");
        }

        public void visit(CommandGroup group) {
            // Empty groups produce no toolbar.
            if (group.getMemberCount() > 0) {
                if (group != toolbarsGroup) {
                    String constraints = group.getProperty("location");
                    JToolBar toolBar = group.createToolBar();
                    bars.add(toolBar);
                    if ("NORTH".equalsIgnoreCase(constraints)) {
                        contentPane.add(toolBar, BorderLayout.NORTH);
                    } else if ("SOUTH".equalsIgnoreCase(constraints)) {
                        contentPane.add(toolBar, BorderLayout.SOUTH);
                    } else if ("EAST".equalsIgnoreCase(constraints)) {
                        toolBar.setOrientation(JToolBar.VERTICAL);
                        contentPane.add(toolBar, BorderLayout.EAST);
                    } else if ("WEST".equalsIgnoreCase(constraints)) {
                        toolBar.setOrientation(JToolBar.VERTICAL);
                        contentPane.add(toolBar, BorderLayout.WEST);
                    } else {
                        contentPane.add(toolBar, BorderLayout.NORTH);
                    }
                    // containerListener reads this property to find the toolbar's node in the
                    // layout.
                    toolBar.putClientProperty("group-id", group.getId());
                } else {
                    conditionallyVisitChildren(group);
                }
            }
        }

        public Set getToolbars() {
            return bars;
        }
    }

    private final class HierarchyHandler implements HierarchyListener {
        public void hierarchyChanged(HierarchyEvent e) {
            // Only a parent change triggers the title update; other hierarchy changes are ignored.
            if ((e.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) != 0) {
                updateTitle(workbook.getSource(), modified);
            }
        }
    }

    private final class WorkbookListener implements IWorkbookChangeListener,
        IWorkbookSheetListener {
        public void sheetListChanged() {
            refreshSheets();
        }

        public void activeSheetChanged(ISheet oldSheet, ISheet newSheet) {
            refreshActiveSheet();
        }

        public void dataChanged() {
            // The source is compared by reference, so a different source object with the same name
            // still refreshes the title.
            if (modified != workbook.isModified() ||
                workbook.getSource() != lastSource) {
                modified = workbook.isModified();
                lastSource = workbook.getSource();
                updateTitle(workbook.getSource(), modified);
            }
        }

        public void guiRecofigured() {
            // Uses the dispatcher stored by attach, so the same user mode and first-time rule
            // applies as on startup.
            refreshCommands(dispatcher);
        }
    }
}
