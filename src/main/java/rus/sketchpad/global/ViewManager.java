package rus.sketchpad.global;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.io.IOException;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JRootPane;
import javax.swing.JToolBar;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.valtenix.command.AbstractVisitor;
import org.valtenix.command.ActionCommand;
import org.valtenix.command.CommandGroup;
import org.valtenix.command.CommandManager;

import rus.sketchpad.control.IActionDispatcher;
import rus.sketchpad.control.impl.KIPBuilder;
import rus.sketchpad.gui.GuiUtils;
import rus.sketchpad.gui.SketchpadCanvas;
import rus.sketchpad.gui.SketchpadMainPanel;
import rus.sketchpad.gui.components.StatusMessagesGlassPane;
import rus.sketchpad.helpers.IResource;
import rus.sketchpad.storage.ApplicationSettings;
import rus.sketchpad.view.IViewCanvas;
import rus.sketchpad.view.ViewUtils;
import rus.sketchpad.view.impl.ViewCanvas;

/**
 * Connects the workbook with its Swing GUI view: builds the command menus and toolbars,
 * keeps a view canvas for every sheet and keeps the window title in sync.
 * <p>
 * A single instance of this class represents a GUI view.
 */
public final class ViewManager implements IViewManager {
    private static final Log LOG = LogFactory.getLog(ViewManager.class);
    public static final String DEFAULT_COMMAND_ID = "default-command-id";

    final IWorkbook workbook;
    private final ApplicationSettings settings;
    private SketchpadMainPanel mainPanel;
    private SketchpadCanvas canvasPanel;
    private final WorkbookStateListener workbookListener = new WorkbookStateListener();
    private final HierarchyTitleListener hierarchyListener = new HierarchyTitleListener();
    // mappings to ViewCanvases
    private final Map viewCanvases = new IdentityHashMap(12);
    // view data
    private IViewCanvas viewCanvas;
        // the tools in this view
    private CommandManager baseCommandManager;
    private CommandManager commandManager;
        // config data
    private final Document config;
    private final KIPBuilder keyBuilder;
    private transient double lastX = -1;
    private transient double lastY = -1;
    transient boolean modified;
    private final boolean canvasOption;
    private final boolean statusEnabled;
    private StatusMessagesGlassPane statusPane;
    //the dispatcher which this view accepts
    IActionDispatcher dispatcher;
    public static final String PINNING_BEHAVIOUR_KEY = "pinning-behaviour";

    /**
     * Creates new viewManager, using given workbook.
     * @param workbook should be <code>neq null</code>
     * @param settings different application settings, should be <code>neq null</code>
     * @param baseCommandManager we can build appendly over some another commandmanager
     *   (this is composition!)
     * @param keyBindings the keybindings configuration for given command hierarchy. This 
     *   should be stream reference, not opened stream, because multiple reopens and rereads
     *   of the config file can be required by UI
     * @param commandConfig the configuration of given hierarchy. Stream reference, see
     *   above
     * @param commandDefs the class definition of neeeded commands
     * @param canvasOption the rendering option of given view
     * @param statusEnabled if enabled, status messages would be displayed also in
     * status popup
     * @throws IOException 
     * @throws JDOMException may be thrown by the method 
     */
    public ViewManager(
            final IWorkbook workbook, final ApplicationSettings settings,
            final CommandManager baseCommandManager,
            final IResource keyBindings, final IResource commandConfig,
            final IResource commandDefs, final SketchpadMainPanel mainPanel, 
            final boolean canvasOption, final boolean statusEnabled) 
            throws IOException, JDOMException { 
        this.settings = settings;
        this.baseCommandManager = baseCommandManager;
        this.keyBuilder = new KIPBuilder(keyBindings);
        this.config = ViewUtils.generateCommandManagerConfig(commandConfig, commandDefs);
        this.workbook = workbook;
        this.modified = workbook.isModified();
        this.statusEnabled = statusEnabled;
        this.canvasOption = canvasOption;
        mainPanel.addHierarchyListener(hierarchyListener);
        this.canvasPanel = mainPanel.getCanvasPanel();             
        this.mainPanel = mainPanel;
        if(statusEnabled) this.statusPane = new StatusMessagesGlassPane(canvasPanel);
        LOG.info("ViewManager.new");
    }

    public void attach(IActionDispatcher dispatcher) {
        this.dispatcher = dispatcher;
        // adding reference to action dispatcher in main panel
        mainPanel.attach(dispatcher);
        prepareCanvas();
        rebuildGui(dispatcher);
        // initialisations done, can add now
        workbook.addWorkbookSheetsListener(workbookListener);
        workbook.addWorkbookChangeListener(workbookListener);
    }

    /**
     * should be called only from attach() (for UI initialisation)
     * or when the workbook GUI is reconfigured
     */
    final void rebuildGui(IActionDispatcher dispatcher) {
        // The old manager is kept so that rebuildCommandsGUI can detach it after the new one is
        // created; it is null on the first build.
        CommandManager oldManager = this.commandManager;
            // loading command hierarchy
        final Element commandsElement = workbook.getCommandsElement();
        try {
            this.commandManager = ViewUtils.createCommandManager(
                    config.getRootElement(), commandsElement, baseCommandManager);
                // keybinding
            commandManager.loadKeybinding(keyBuilder);
        } catch (Exception ex) {
            LOG.error("Error in loading commands", ex);
            throw new RuntimeException("Error in loading commands", ex);
        }

        // Controllers are rebound only after commandManager holds the new manager.
        dispatcher.rebindControllers();
            // fill gui in associated frame
        RootPaneContainer rpc = getRootPaneContainer();
        // Without a root pane container, for example while the panel is not yet in a window, only
        // the pages toolbar is rebuilt; menus and toolbars wait for a later rebuild.
        if (rpc != null) {
            if (commandsElement != null) {
                // The workbook's commands element can name its own default command;
                // "single-selection" is used when the attribute is absent or there is no commands
                // element.
                String defaultCommand = commandsElement.getAttributeValue(
                    DEFAULT_COMMAND_ID, "single-selection");
                rebuildCommandsGUI(oldManager, commandManager, rpc, defaultCommand);
            } else
                rebuildCommandsGUI(oldManager, commandManager, rpc);
        }
        mainPanel.initPagesToobar(commandManager);
        LOG.info("ViewManager.rebuildGui");
    }

    private void rebuildCommandsGUI(
            final CommandManager oldManager, final CommandManager newManager,
            final RootPaneContainer rpc) {
        rebuildCommandsGUI(oldManager, newManager, rpc, "single-selection");
    }

    private void rebuildCommandsGUI(
            final CommandManager oldManager, final CommandManager newManager,
            final RootPaneContainer rpc, String defaultCommand) {
        if (oldManager != null) oldManager.detach();
        newManager.attach(mainPanel);
        
        final JRootPane rootPane = rpc.getRootPane();
        final Container contentPane = rpc.getContentPane();
        final CommandGroup mainmenu;
        // The menu bar and content pane are cleared first, so toolbars from the old manager do not
        // pile up on each rebuild.
        rootPane.setJMenuBar(null);
        contentPane.removeAll();
        
        mainmenu = newManager.getGroup("mainmenu");
        if (mainmenu != null && mainmenu.getMemberCount() > 0)  {
            rootPane.setJMenuBar(mainmenu.createMenuBar());
        } else if(newManager.isGroup("editor-commands")) {
            newManager.getGroup("editor-commands");
        }
        CommandGroup toolbars = newManager.getGroup("toolbars");
        if (toolbars != null) {
            // A SHALLOW visit reaches the 'toolbars' group itself, which passes its direct
            // children on through conditionallyVisitChildren; each child group with members
            // becomes one toolbar.
            toolbars.acceptVisitor(new AbstractVisitor(AbstractVisitor.SHALLOW) {
                public void visit(ActionCommand cmd) {
                    // A plain command directly under 'toolbars' is a configuration error and ends
                    // the rebuild with an exception.
                    throw new IllegalStateException("'toolbars' group should contain only groups!");
                }
                
                public void visit(CommandGroup grp) {
                    if (grp.getMemberCount() > 0) {
                        if (grp != toolbars) {
                            String location = grp.getProperty("location");
                            JToolBar toolbar = grp.createToolBar();
                            if ("NORTH".equals(location)) {
                                contentPane.add(toolbar, BorderLayout.NORTH);
                            } else if ("SOUTH".equals(location)) {
                                contentPane.add(toolbar, BorderLayout.SOUTH);
                            } else if ("EAST".equals(location)) {
                                contentPane.add(toolbar, BorderLayout.EAST);
                                toolbar.setOrientation(JToolBar.VERTICAL);
                            } else if ("WEST".equals(location)) {
                                contentPane.add(toolbar, BorderLayout.WEST);
                                toolbar.setOrientation(JToolBar.VERTICAL);
                            } else {
                                // A missing or unknown location places the toolbar at NORTH,
                                // horizontal.
                                contentPane.add(toolbar, BorderLayout.NORTH);    //default location
                            }
                        } else {
                            conditionallyVisitChildren(grp);
                        }
                    }
                }
            });
        }
        // mainPanel is added again after removeAll, since the clear above also took it out of the
        // content pane.
        contentPane.add(mainPanel, BorderLayout.CENTER);
        SwingUtilities.getRoot(mainPanel).validate();
        //check default command
        ActionCommand command = newManager.getCommand(defaultCommand);
        if (command != null) {
            // The default command runs on every rebuild, so a GUI reconfiguration resets the
            // current tool to it.
            command.execute();
        }
    }

    public IWorkbook getWorkbook() {
        return this.workbook;
    }

    public IViewCanvas getViewCanvas() { return viewCanvas; }

    public CommandManager getCommandManager() { return commandManager; }

    public void showStatus(final String message) {
        mainPanel.showStatus(message);
        // statusPane exists only when statusEnabled was set in the constructor.
        if(statusEnabled) statusPane.showMessage(message);
    }

    public void showCoords(double x, double y) {
        // Only a change of position updates the panel; lastX and lastY start at -1 so the first
        // call is sent even for (0, 0).
        if (x != lastX || y != lastY) {
            lastX = x;
            lastY = y;
            mainPanel.showCoords(lastX, lastY);
        }
    }

    private RootPaneContainer getRootPaneContainer() {
        return GuiUtils.getRootPaneContainer(mainPanel);
    }

    /**
     * Synchronizes window title with workbook title (and modified status)
     */
    final void updateTitle(IResource newSource, boolean newModified) {
        Frame frame = GuiUtils.getRootFrame();
        if (frame != null) {
            frame.setTitle(SketchpadResources.formatMessage(
                "global.application.title",
                newSource == null ? SketchpadResources.getString("global.application.title.unnamed")
                                  : newSource.getName(),
                newModified ? "*" : ""
            ));
        }
    }

    /**
     * Called on attach and every time the workbook sheet list changes.
     *
     */
    final void prepareCanvas() {
        List sheets = workbook.getSheets();
        // Sheets no longer in the workbook lose their canvas; the map compares keys by identity,
        // so a sheet that is equal to another but not the same object gets a canvas of its own.
        viewCanvases.keySet().retainAll(sheets);
        for (Iterator it = sheets.iterator(); it.hasNext();) {
            final ISheet sheet = (ISheet)it.next();
            // Existing canvases are reused, so a sheet keeps its canvas across sheet list changes
            // and only new sheets get a fresh ViewCanvas.
            if (!viewCanvases.containsKey(sheet)) {
                final ViewCanvas viewCanvas = new ViewCanvas(
                        sheet, sheet.getRootSpace(), settings, canvasOption);
                viewCanvases.put(sheet, viewCanvas);
            }
        }
        updateActiveSheet();
    }

    /**
     * Looks up the ViewCanvas attributed to the active sheet and sets this.viewCanvas
     * to it.
     */
    final void updateActiveSheet() {
                // reinitialisation of gui
        if (viewCanvas != null)  viewCanvas.detach();
        final ISheet sheet = workbook.getActiveSheet();
        this.viewCanvas = (IViewCanvas)viewCanvases.get(sheet);
        if (sheet != null) {
            // A null canvas is an error only while the active sheet is still in the list; a sheet
            // that was just removed is tolerated until the next sheet list change.
            if (viewCanvas == null) {
                if (workbook.getSheets().contains(sheet))
                    throw new IllegalStateException("ActiveCanvas == null");
            } else {
                viewCanvas.attach(canvasPanel);
                viewCanvas.queueRepaint();
            }
        }
    }

    /**
     * The inner class that looks onto title-change events
     */
    private final class HierarchyTitleListener implements HierarchyListener {
        public void hierarchyChanged(HierarchyEvent e) {
            // Only reparenting matters: once the panel is placed in a window the title can be set,
            // because updateTitle writes to the root frame.
            if((e.getChangeFlags() & HierarchyEvent.PARENT_CHANGED)!=0){
                updateTitle(workbook.getSource(), modified);
            }            
        }
    }

    /**
     * The inner class that looks onto workbook-state related events
     */
    private final class WorkbookStateListener implements IWorkbookSheetListener, IWorkbookChangeListener {
        public void sheetListChanged() { prepareCanvas(); }
        public void activeSheetChanged(ISheet oldSheet, ISheet newSheet) {
            updateActiveSheet();
        }
        public void dataChanged() {
            // The cached flag makes the title update only when the modified state flips, not on
            // every data change.
            if (modified != workbook.isModified()) {
                modified = workbook.isModified();
                updateTitle(workbook.getSource(), modified);
            }
        }
        /**
         * A replaced commands element in the workbook rebuilds the whole command GUI against the
         * current dispatcher.
         */
        public void guiRecofigured() {
            rebuildGui(dispatcher);
        }
    }


}
