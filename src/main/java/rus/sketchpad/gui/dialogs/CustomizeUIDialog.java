/*
 * Provides a modal editor for the application's menu and toolbar layout with two trees: available
 * commands on the left, and the current selection on the right, rooted at the builder's commands
 * node. Items get from left to right through the Add action or through drag and drop. Both
 * TreeDragDropHandler instances receive this dialog as their CommandNodeCopier and so call copy.
 * Every structural edit is checked against the supplied NodeRules and then shown through
 * selectNode. Edits change the builder's nodes in place. OK turns toolbarsNode and menuNode into
 * an XML element and passes it to the ConfigCallback.
 */
package rus.sketchpad.gui.dialogs;

import app.ObjectViewLoader;
import app.UiUtils;
import app.export.AppletExporter;
import app.export.CommandConfig;
import app.export.ToolboxConfig;
import app.resource.ClassPathResource;
import app.resource.FileResource;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.swixml.SwingEngine;

import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.global.SketchpadApplication;
import rus.sketchpad.gui.TypeDescription;
import rus.sketchpad.gui.dialogs.dndtree.CommandInfo;
import rus.sketchpad.gui.dialogs.dndtree.CommandNode;
import rus.sketchpad.gui.dialogs.dndtree.TreeDragDropHandler;
import rus.sketchpad.helpers.macro.MacroGroup2;
import rus.sketchpad.helpers.macro.MacroLibrary;
import rus.sketchpad.helpers.macro.MacroLoader;
import rus.sketchpad.view.CommandManagerFactory;
import rus.sketchpad.view.ErrorReporter;

@TypeDescription(description = "/rus/sketchpad/gui/dialogs/CustomizeUIDialog.xml")
public class CustomizeUIDialog extends JDialog implements CommandNodeCopier
{
    private static final Log log = LogFactory.getLog(CustomizeUIDialog.class);

    /**
     * The title and the messages below are looked up once, when each instance is built, from the
     * currently loaded resource bundles.
     */
    private final String title =
            ResourceHelper.getString("gui.dialogs.customize-ui.title");
    private final String cantAddGroupsHereMessage =
            ResourceHelper.getString("controllers.export-as-applet.cant-add-groups-here");
    private final String cantAddItemsHereMessage =
            ResourceHelper.getString("controllers.export-as-applet.cant-add-items-here");
    private final String cantAddRecurrentMessage =
            ResourceHelper.getString("controllers.export-as-applet.cant-add-reccurent");
    private final String chooseRenameGroupMessage =
            ResourceHelper.getString("controllers.export-as-applet.choose-rename-group");
    private final String cantRenameDefaultGroupsMessage =
            ResourceHelper.getString("controllers.export-as-applet.cant-rename-default-groups");
    private final String cantRenameCommandsMessage =
            ResourceHelper.getString("controllers.export-as-applet.cant-rename-commands");
    private final String renameGroupTitle =
            ResourceHelper.getString("controllers.export-as-applet.rename-group");
    private final String createGroupTitle =
            ResourceHelper.getString("controllers.export-as-applet.create-group");
    private final String cantMoveDefaultNodesMessage =
            ResourceHelper.getString("controllers.export-as-applet.cant-move-default-nodes");
    private final String cantAddSeparatorMessage =
            ResourceHelper.getString("controllers.export-as-applet.cant-add-separator");
    private final String chooseNodeToMoveMessage =
            ResourceHelper.getString("controllers.export-as-applet.choose-node-to-move");

    private AppletExporter commandsConfig;
    private ToolboxConfig builder;
    /**
     * Used only to look up command descriptions for the info label.
     */
    private final transient CommandConfig toolboxConfig;
    private final transient CommandNode availableRoot;
    private final transient CommandNode toolboxMenuNode;
    private final transient CommandNode toolboxToolbarsNode;
    private final transient CommandNode selectedRoot;
    private final transient CommandNode menuNode;
    private final transient CommandNode toolbarsNode;
    private GroupNameDialog renameDialog;
    private GroupNameDialog createGroupDialog;

    public JTree treeAllCommands;
    public JTree treeSelectedCommands;
    public JLabel lblCommandInfo;
    public JLabel lblMacrosInfo;
    public JButton btnOK;

    private TreeDragDropHandler allCommandsTreeHandler;
    private TreeDragDropHandler selectedTreeHandler;

    private final TreeSelectionHandler selectionListener = new TreeSelectionHandler();
    private final ConfigCallback configCallback;
    private final NodeRules nodeRules;

    public CustomizeUIDialog(AppletExporter commandsConfig, ConfigCallback configCallback,
                             NodeRules nodeRules) {
        super(UiUtils.getRootFrame(), true);
        setTitle(title);
        this.configCallback = configCallback;
        this.nodeRules = nodeRules;
        this.commandsConfig = commandsConfig;

        builder = commandsConfig.getBuilder();
        toolboxConfig = builder.getToolboxConfig();
        toolboxMenuNode = builder.getToolboxMenuNode();
        toolboxToolbarsNode = builder.getToolboxToolbarsNode();

        // The left tree's root is the same object as toolboxMenuNode, so renaming it here renames
        // that node. Comparing against either name in copy gives the same result.
        availableRoot = toolboxMenuNode;
        availableRoot.getInfo().setName(
                ResourceHelper.getString("gui.dialogs.customize-ui.avaliable-commands"));

        menuNode = builder.getMenuNode();
        toolbarsNode = builder.getToolbarsNode();
        selectedRoot = builder.getCommandsNode();
        selectedRoot.getInfo().setName(
                ResourceHelper.getString("gui.dialogs.customize-ui.selected-commands"));

        // buildGUI must run before the tree setup below, because rendering the layout fills
        // treeAllCommands, treeSelectedCommands and the other public fields. The Action fields are
        // field initializers, so they already exist by the time this line runs.
        buildGUI();

        treeAllCommands.setModel(new DefaultTreeModel(availableRoot));
        treeAllCommands.setCellRenderer(new CommandNodeRenderer());
        treeSelectedCommands.setModel(new DefaultTreeModel(selectedRoot));
        treeSelectedCommands.setCellRenderer(new CommandNodeRendererEx(nodeRules));
        treeAllCommands.setSelectionPath(new TreePath(availableRoot));
        treeSelectedCommands.setSelectionPath(new TreePath(selectedRoot));
        treeAllCommands.getSelectionModel().setSelectionMode(
                TreeSelectionModel.SINGLE_TREE_SELECTION);
        treeSelectedCommands.getSelectionModel().setSelectionMode(
                TreeSelectionModel.SINGLE_TREE_SELECTION);
        pack();
        setResizable(true);
        UiUtils.centerDialogOnScreen(this);

        // The name dialogs are created once and reused for every rename and for every new group.
        renameDialog = new GroupNameDialog(this, renameGroupTitle);
        createGroupDialog = new GroupNameDialog(this, createGroupTitle);

        // getInputMap() returns the bindings that apply when the tree itself has focus, so Delete
        // and Ctrl+Up/Down act only inside the right-hand tree.
        InputMap imap = treeSelectedCommands.getInputMap();
        imap.put(KeyStroke.getKeyStroke("DELETE"), "delete");
        imap.put(KeyStroke.getKeyStroke("control UP"), "move_up");
        imap.put(KeyStroke.getKeyStroke("control DOWN"), "move_down");
        ActionMap amap = treeSelectedCommands.getActionMap();
        amap.put("delete", removeItem);
        amap.put("move_up", moveUp);
        amap.put("move_down", moveDown);
    }

    private void buildGUI()
    {
        // SwingEngine is given this dialog as its client, so the rendered layout can set its
        // public component fields and refer to its public Action fields.
        SwingEngine engine = new SwingEngine(this);
        try {
            Document document = ObjectViewLoader.loadDocument(getClass());
            JPanel mainPanel = (JPanel) engine.render(document);
            setContentPane(mainPanel);
            // Only the left tree's handler is built with false and only the right tree's with
            // true. Both receive this dialog for copying and the same rules.
            allCommandsTreeHandler = new TreeDragDropHandler(treeAllCommands, false, this, nodeRules);
            // One listener is shared by both trees, so the info label shows whichever tree changed
            // its selection last.
            treeAllCommands.addTreeSelectionListener(selectionListener);
            selectedTreeHandler = new TreeDragDropHandler(treeSelectedCommands, true, this, nodeRules);
            treeSelectedCommands.addTreeSelectionListener(selectionListener);

            ((JComponent)getContentPane()).registerKeyboardAction(cancelAction,
                    KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

            getRootPane().setDefaultButton(btnOK);

        } catch (Exception e) {
            // Rendering errors are logged here and are not rethrown, so the constructor goes on to
            // the tree setup.
            log.error("Error in creating mainPanel by XUL", e);
        }
    }

    private final class TreeSelectionHandler implements TreeSelectionListener
    {
        public void valueChanged(TreeSelectionEvent e) {
            // The lead path is null when the selection is cleared; in that case the info label
            // keeps its last text and icon.
            TreePath path = e.getNewLeadSelectionPath();
            if (path != null) {
                CommandNode selectedNode = (CommandNode) path.getLastPathComponent();
                // A node with a command id is described by the toolbox configuration's
                // description. A group or other node without an id shows its own name.
                String description =
                        selectedNode.getInfo().getCommandId() != null
                        ? toolboxConfig.findDescription(selectedNode.getInfo().getCommandId())
                        : selectedNode.getInfo().getName();
                showCommandInfo(description, selectedNode.getInfo());
            }
        }
    }

    private void showCommandInfo(String toolTip, CommandInfo info)
    {
        lblCommandInfo.setText(toolTip);
        String iconPath = info.getIcon();
        if (iconPath != null) {
            // The stored icon path is prefixed with "/" before loading. If the path is missing or
            // no image loads, the icon is cleared so the previous item's icon does not remain.
            ImageIcon icon = ResourceHelper.loadIcon("/" + iconPath);
            if (icon != null) {
                lblCommandInfo.setIcon(icon);
                return;
            }
        }
        lblCommandInfo.setIcon(null);
    }

    public interface ConfigCallback
    {
        /**
         * Applies changes made in the dialog.
         * @param commandsConfig modified commands config
         * @param macrosConfig modified macros config
         */
        void apply(Element commandsConfig, MacroGroup2 macrosConfig);
    }

    /**
     * One set of rules is shared by this dialog, both drag-and-drop handlers and the right-hand
     * tree's renderer.
     */
    public interface NodeRules
    {
        boolean canDrop(CommandNode parent, CommandNode node);
        boolean canRemove(CommandNode node);
        boolean canRename(CommandNode node);
        boolean canMove(CommandNode node);
    }

    /**
     * Works only on the right-hand tree. It reloads the model from the node's parent, or from the
     * node itself when it is a root, so that inserts, removals and reorders appear. It then
     * expands that parent, selects the node through the drag handler, scrolls it into view and
     * moves focus to the tree.
     */
    private void selectNode(CommandNode node)
    {
        CommandNode reloadRoot = (CommandNode) node.getParent();
        if (reloadRoot == null)
            reloadRoot = node;
        JTree tree = selectedTreeHandler.getTree();
        ((DefaultTreeModel)tree.getModel()).reload(reloadRoot);
        tree.expandPath(new TreePath(reloadRoot.getPath()));
        selectedTreeHandler.setSelectedNode(node);
        tree.scrollPathToVisible(new TreePath(node.getPath()));
        tree.requestFocus();
    }

    /**
     * These public actions are the bindings the rendered layout refers to; each one only forwards
     * to a private method.
     */
    public final Action addItem = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            addSelectedItem();
        }
    };

    public final Action createNewGroup = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            createNewGroup();
        }
    };

    public final Action removeItem = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            removeSelectedItem();
        }
    };

    public final Action addSeparator = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            addSeparator();
        }
    };

    public final Action renameGroup = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            renameSelectedGroup();
        }
    };

    public final Action setDefaultConfig = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            restoreDefaultConfig();
        }
    };

    public final Action moveUp = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            moveSelectedUp();
        }
    };

    public final Action moveDown = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            moveSelectedDown();
        }
    };

    /**
     * Applies first and hides afterwards, so the callback runs while the dialog is still showing.
     */
    public final Action okAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            applyConfig(configCallback);
            setVisible(false);
        }
    };

    /**
     * Only hides the dialog; it does not call the callback.
     */
    public final Action cancelAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            setVisible(false);
        }
    };


    public final Action helpAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            // The help topic id is looked up from the dialog's content pane and opened with the
            // application's help broker.
            String helpId = UiUtils.findHelpId((JComponent) getContentPane());
            SketchpadApplication.getApplication().getHelpBroker().showHelp(helpId);
        }
    };

    private void moveSelectedDown()
    {
        CommandNode node = selectedTreeHandler.getSelectedNode();
        if (node == null) {
            ErrorReporter.showMessage(this, chooseNodeToMoveMessage);
            return;
        }

        if (!nodeRules.canMove(node)) {
            ErrorReporter.showMessage(this, cantMoveDefaultNodesMessage);
            return;
        }

        // The rules must reject a root node, because its parent is null and getIndex would then
        // fail.
        CommandNode parent = (CommandNode) node.getParent();
        int idx = parent.getIndex(node);
        // For a parent with three children, the node at index 1 is reinserted at index 2, and a
        // node already at index 2 stays where it is.
        if (idx == parent.getChildCount() - 1)
            return;  // Last item
        parent.insertChild(node, idx + 1);
        selectNode(node);
    }

    private void moveSelectedUp()
    {
        CommandNode node = selectedTreeHandler.getSelectedNode();
        if (node == null) {
            ErrorReporter.showMessage(this, chooseNodeToMoveMessage);
            return;
        }

        if (!nodeRules.canMove(node)) {
            ErrorReporter.showMessage(this, cantMoveDefaultNodesMessage);
            return;
        }

        CommandNode parent = (CommandNode) node.getParent();
        int idx = parent.getIndex(node);
        // For a node at index 2, it is reinserted at index 1; a node at index 0 stays where it is.
        if (idx == 0)
            return;  // First item
        parent.insertChild(node, idx - 1);
        selectNode(node);
    }

    private void addSeparator()
    {
        CommandNode selected = selectedTreeHandler.getSelectedNode();
        // A null parent means the root is selected, and no separator can be added next to the
        // root.
        if (selected == null)
            return;

        // The separator becomes a sibling of the selection and not a child of it, so a selected
        // root is refused with a message.
        CommandNode parent = (CommandNode) selected.getParent();
        if (parent == null) {
            ErrorReporter.showMessage(this, cantAddSeparatorMessage);
            return;
        }
        int idx = parent.getIndex(selected);
        // The separator node is built before the rules check, so canDrop judges the actual node
        // that would be inserted.
        CommandNode seperator = CommandNode.wrap(CommandConfig.createSeparatorInfo());
      
        if (!nodeRules.canDrop(parent, seperator)) {
            ErrorReporter.showMessage(this, cantAddSeparatorMessage);
            return;
        }

        // Inserted directly after the selection: if the selected node sits at index 2, the
        // separator goes to index 3.
        parent.insertChild(seperator, idx + 1);
        selectNode(seperator);
    }

    private void renameSelectedGroup()
    {
        CommandNode node = selectedTreeHandler.getSelectedNode();
        if (node == null) {
            ErrorReporter.showMessage(this, chooseRenameGroupMessage);
            return;
        }

        // Command nodes do not allow children, so this check rules out commands before the rules
        // are asked about groups.
        if (!node.getAllowsChildren()) {
            ErrorReporter.showMessage(this, cantRenameCommandsMessage);
            return;
        }

        if (!nodeRules.canRename(node)) {
            ErrorReporter.showMessage(this, cantRenameDefaultGroupsMessage);
            return;
        }

        renameDialog.setValue(node.getInfo().getName());
        renameDialog.setVisible(true);
        // A null result means no new name was given, and the node stays as it is.
        String result = (String) renameDialog.getReturnValue();
        if (result != null) {
            node.getInfo().setName(result);
            selectNode(node);
        }
    }

    private void createNewGroup()
    {
        CommandNode selectedNode = selectedTreeHandler.getSelectedNode();
        if (selectedNode == null) 
            return;
        
        // A placeholder group, with an empty name and no command id, is built before the name
        // prompt so the rules can refuse the location before the user types anything.
        CommandNode newNode = CommandNode.wrap(new CommandInfo("", false, null));
        
        if (!nodeRules.canDrop(selectedNode, newNode)) {
            ErrorReporter.showMessage(this, cantAddGroupsHereMessage);
            return;
        }
        
        createGroupDialog.setVisible(true);
        String result = (String) createGroupDialog.getReturnValue();
        // A null, empty or whitespace-only name adds nothing. Otherwise the group is appended as
        // the last child of the selected node, not placed beside it.
        if (result != null && result.trim().length() != 0) {
            selectedNode.addChild(newNode);
            newNode.getInfo().setName(result);
            selectNode(newNode);
        }
    }

    /**
     * When removeToolbars is true, every toolbar node is removed. When it is false, the toolbar
     * nodes stay and only their contents are emptied. The menu is cleared only when
     * ToolboxConfig.menuCustomizationEnabled is set.
     */
    private void resetCustomizations(boolean removeToolbars)
    {
        if (ToolboxConfig.menuCustomizationEnabled)
            menuNode.clearChildren();
        if (!removeToolbars)
            for (CommandNode child : (Vector<CommandNode>) toolbarsNode.getChildren())
                child.clearChildren();
        else
            toolbarsNode.clearChildren();
        selectNode(selectedRoot);
    }

    private void addSelectedItem()
    {
        // Copies the left tree's selection under the right tree's selection. A missing selection
        // on either side reaches copy as null and does nothing.
        TreePath sourcePath = treeAllCommands.getSelectionPath();
        CommandNode sourceNode = sourcePath == null ? null : (CommandNode) sourcePath.getLastPathComponent();
        TreePath targetPath = treeSelectedCommands.getSelectionPath();
        CommandNode targetNode = targetPath == null ? null : (CommandNode) targetPath.getLastPathComponent();
        copy(sourceNode, targetNode);
    }

    /**
     * Also called by both drag-and-drop handlers. The three left-tree roots are refused silently.
     * The new node is a copy made with CommandNode.copyOf, so the left tree is not changed, and it
     * is appended as the last child of the target.
     */
    public void copy(CommandNode sourceNode, CommandNode targetNode)
    {
        if (sourceNode == null)
            return;

        if (targetNode == null)
            return;

        if (sourceNode == availableRoot ||
                sourceNode == toolboxMenuNode ||
                sourceNode == toolboxToolbarsNode) {
            return;
        }

        if (isReccurent(sourceNode, targetNode)) {
            ErrorReporter.showMessage(this, cantAddRecurrentMessage);
            return;
        }

        // check cases, when one command may be droped to another commands

        if (!nodeRules.canDrop(targetNode, sourceNode)) {
            ErrorReporter.showMessage(this, cantAddItemsHereMessage);
            return;
        }

        // clone node
        CommandNode newNode = CommandNode.copyOf(sourceNode);
        targetNode.addChild(newNode);
        selectNode(newNode);
    }

    public void move(CommandNode node, CommandNode target)
    {
    }
    
    /**
     * Walks from the target upward through CommandInfo parents. It returns true if it meets the
     * source's own info object, for example when a group is dropped into itself or one of its
     * descendants. It also returns true if it meets a command with the same id as the source. When
     * the source has no command id, equals(null) is false, so only the identity check can match.
     */
    public static boolean isReccurent(CommandNode sourceNode, CommandNode targetNode)
    {
        CommandInfo sourceInfo = sourceNode.getInfo();
        String commandId = sourceInfo.getCommandId();
        CommandInfo targetInfo = targetNode.getInfo();
        while (targetInfo != null) {
            if (targetInfo == sourceInfo)
                return true;
            if (targetInfo.getCommandId() != null &&
                    targetInfo.getCommandId().equals(commandId))
                    return true;
            targetInfo = targetInfo.getParent();
        }
        
        return false;
    }

    private void restoreDefaultConfig()
    {
        // Passing true removes the toolbar nodes entirely, so the default toolbars can be added
        // back without duplicates.
        resetCustomizations(true);
        if (builder.getDefaultToolbarsNode().getChildren() != null) {
            // getChildren can be null when a default node has no children, hence the check. Each
            // default child is added as a copy, so the default nodes stay unchanged for the next
            // restore.
            for (CommandNode child : (Vector<CommandNode>) builder.getDefaultToolbarsNode().getChildren()) {
                toolbarsNode.addChild(CommandNode.copyOf(child));
            }
        }
        if (ToolboxConfig.menuCustomizationEnabled &&
                builder.getDefaultMenuNode().getChildren() != null) {
            for (CommandNode child : (Vector<CommandNode>) builder.getDefaultMenuNode().getChildren()) {
                menuNode.addChild(CommandNode.copyOf(child));
            }
        }

        selectNode(selectedRoot);
    }

    private void removeSelectedItem()
    {
        CommandNode node = selectedTreeHandler.getSelectedNode();
        if (node == null) 
            return;

        // The parent is read before the rules are consulted, so canRemove must refuse a root,
        // whose parent is null.
        CommandNode parent = (CommandNode)node.getParent();
        if (!nodeRules.canRemove(node)) 
            return;

        // Chooses what to select after removal. With children [A, B, C], removing B selects C,
        // removing C selects B, and removing an only child selects the parent.
        CommandNode sibling = (CommandNode) parent.getChildAfter(node);
        if (sibling == null) {
            sibling = (CommandNode) parent.getChildBefore(node);
            if (sibling == null)
                sibling = parent;
        }

        parent.removeChild(node);
        selectNode(sibling);
    }

    private void applyConfig(ConfigCallback configCallback)
    {
        // Only the toolbar and menu subtrees are turned into the new configuration element.
        Element newConfig = builder.getEditableConfig().buildConfigElement(toolbarsNode, menuNode);
        configCallback.apply(newConfig, null);
    }

    public static void main(String[] args) throws Exception
    {
        UiUtils.installLookAndFeel();
        ObjectViewLoader.registerComponents();
        ResourceHelper.loadBundles("resources/message_resources", "resources/cursors");
        
        ClassPathResource commandsConfigFile =
                new ClassPathResource("/rus/sketchpad/gui/commands-definition.xml");

        ClassPathResource layoutConfigFile =
                new ClassPathResource("/rus/sketchpad/gui/commands-layout.application.xml");

        ClassPathResource toolboxConfigFile =
                new ClassPathResource("/rus/sketchpad/gui/commands-toolbox.xml");

        // The macros file is read from the working directory, while the three command files come
        // from the classpath.
        FileResource macrosConfig = new FileResource("./macros/macros-default.mcr");
        try {
            // The command definitions and the application layout are merged into one document
            // whose root element feeds the exporter.
            Document config = CommandManagerFactory.mergeConfigs(commandsConfigFile, layoutConfigFile);
            AppletExporter cc = new AppletExporter(commandsConfigFile, toolboxConfigFile,
                                             config.getRootElement(),
                                             new MacroLibrary(new MacroLoader(), macrosConfig));
            CustomizeUIDialog dlg = new CustomizeUIDialog(cc, new ConfigCallback() {
                        public void apply(Element CustomizeUIDialog, MacroGroup2 macros) {
                        }
                    }, new NodeRules() {
                        // Define rules so that commands can be droped only into the groups
                        public boolean canDrop(CommandNode parent, CommandNode node) {
                            if (isReccurent(node, parent))
                                return false;
                            // Nothing may be dropped directly under the root at level 0. At level
                            // 1 only nodes that are not leaves are accepted, and any deeper parent
                            // accepts everything else that is not recursive.
                            if (parent.getLevel() == 0)
                                return false;
                            if (parent.getLevel() == 1) 
                                return !node.isLeaf();
                            return true;
                        }
                        public boolean canRemove(CommandNode node) {
                            // The root and its direct children have level 0 or 1, so they cannot
                            // be removed, renamed or moved.
                            return node.getLevel() > 1;
                        }
                        public boolean canRename(CommandNode node) {
                            return node.getLevel() > 1;
                        }
                        public boolean canMove(CommandNode node) {
                            return node.getLevel() > 1;
                        }
                    });
            dlg.setVisible(true);
        } catch (Exception e) {
            // Any checked failure while loading or building is rethrown unchecked, which ends the
            // demo.
            throw new RuntimeException(e);
        }
    }
}
