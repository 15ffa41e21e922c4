/*
 * Builds a modal dialog where the user chooses which commands go into the exported applet's menu
 * and toolbars, which macros are exported with it, and the applet's size, status bar and SCORM
 * options. The left command tree shows the builder's toolbox menu node, and the right tree shows
 * the builder's toolbars node. Copies, drops, moves, renames and deletes change those CommandNode
 * objects in place, and revealNode reloads the right tree after each change. The two macro trees
 * wrap the exporter's available and export MacroGroups, so adding or removing a macro changes
 * exportMacros directly; adding macros also makes sure a macro-group node sits in the first
 * toolbar. On OK, applySettings turns menuNode and toolbarsNode into a config element, adds a
 * numbered run-macro command for each export macro, copies the options back to the exporter and
 * hands the result to the ApplyCallback.
 */
package rus.sketchpad.gui.dialogs;

import app.ObjectViewLoader;

import app.UiUtils;

import app.export.AppletExporter;

import app.export.CommandConfig;

import app.export.ToolboxConfig;

import app.macro.tree.MacroTreeModel;

import app.resource.ClassPathResource;

import app.resource.FileResource;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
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
import rus.sketchpad.gui.FocusLogger;
import rus.sketchpad.gui.TypeDescription;
import rus.sketchpad.gui.components.IntegerSpinner;
import rus.sketchpad.gui.dialogs.dndtree.CommandInfo;
import rus.sketchpad.gui.dialogs.dndtree.CommandNode;
import rus.sketchpad.gui.dialogs.dndtree.TreeDragDropHandler;
import rus.sketchpad.helpers.macro.IMacro;
import rus.sketchpad.helpers.macro.MacroElement;
import rus.sketchpad.helpers.macro.MacroGroup;
import rus.sketchpad.helpers.macro.MacroLibrary;
import rus.sketchpad.helpers.macro.MacroLibraryNode;
import rus.sketchpad.helpers.macro.MacroLoader;
import rus.sketchpad.view.CommandManagerFactory;
import rus.sketchpad.view.ErrorReporter;

@TypeDescription(description = "/rus/sketchpad/gui/dialogs/ExportSettingsDialog.xml")
public class ExportSettingsDialog extends JDialog implements CommandNodeCopier {
    private static final Log log = LogFactory.getLog(ExportSettingsDialog.class);

    /**
     * Dialog titles and the messages shown through ErrorReporter, looked up from ResourceHelper
     * each time a dialog is created.
     */
    private final String titleExportSettings = ResourceHelper.getString("gui.dialogs.exportasapplet.export-settings");
    private final String msgCantAddGroupsHere =
            ResourceHelper.getString("controllers.export-as-applet.cant-add-groups-here");
    private final String msgChooseRenameGroup =
            ResourceHelper.getString("controllers.export-as-applet.choose-rename-group");
    private final String msgCantRenameDefaultGroups =
            ResourceHelper.getString("controllers.export-as-applet.cant-rename-default-groups");
    private final String msgCantRenameCommands =
            ResourceHelper.getString("controllers.export-as-applet.cant-rename-commands");
    private final String titleRenameGroup = ResourceHelper.getString("controllers.export-as-applet.rename-group");
    private final String titleCreateGroup = ResourceHelper.getString("controllers.export-as-applet.create-group");
    private final String msgCantMoveDefaultNodes =
            ResourceHelper.getString("controllers.export-as-applet.cant-move-default-nodes");
    private final String msgCantAddSeparator = ResourceHelper.getString("controllers.export-as-applet.cant-add-separator");
    private final String msgChooseNodeToMove =
            ResourceHelper.getString("controllers.export-as-applet.choose-node-to-move");

    /**
     * Supplies the builder, both macro groups and the initial width, height and status bar values;
     * applySettings writes the edited options back to it.
     */
    private AppletExporter editor;

    /**
     * Конфигуратор экспорта
     */
    private ToolboxConfig builder;

    /**
     * Used only by CommandSelectionListener, to look up the description of a selected command by
     * its id.
     */
    private final transient CommandConfig toolboxConfig;

    /**
     * allCommandsRoot is the same object as toolboxMenuNode, and selectedCommandsRoot is the same
     * object as toolbarsNode, so identity checks against either name match the same node.
     */
    private final transient CommandNode allCommandsRoot;
    private final transient CommandNode toolboxMenuNode;
    private final transient CommandNode toolboxToolbarsNode;
    private final transient CommandNode selectedCommandsRoot;
    /**
     * menuNode and toolbarsNode are the two top-level branches passed to buildConfigElement;
     * isDeletable and canAcceptChild protect them from removal and from unsuitable children.
     */
    private final transient CommandNode menuNode;
    private final transient CommandNode toolbarsNode;

    /**
     * Диалог переименования группы
     */
    private GroupNameDialog groupRenameDialog;
    private GroupNameDialog groupCreateDialog;

    /**
     * One listener of each kind is shared by both trees of its pair, so the info label always
     * reflects the most recent selection in either tree.
     */
    private final CommandSelectionListener commandSelectionListener = new CommandSelectionListener();
    private final MacroSelectionListener macroSelectionListener = new MacroSelectionListener();

    /**
     * Макросы
     */
    private final MacroTreeModel allMacrosModel;
    /**
     * selectedMacrosModel wraps exportMacros itself, so changes made through the right macro tree
     * are exactly what applySettings exports.
     */
    private final MacroTreeModel selectedMacrosModel;
    private final MacroGroup availableMacros;
    private final MacroGroup exportMacros;

    /**
     * Обратный вызов для применения
     */
    private final ApplyCallback applyCallback;


    /**
     * Called once from applySettings when OK is pressed, after the exporter's options are updated.
     */
    public interface ApplyCallback {
        /**
         * Передаем Элемент, содержащий конфигурацию тулбоксов, а также набор макросов
         * @param configElement  Конфигурация тулбоксов
         * @param macros         Набор макросов для экспорта
         */
        void apply(Element configElement, MacroGroup macros);
    }


    /**
     * The order matters here: nodeFilter must exist before loadPanel, because loadPanel hands it
     * to the drag-and-drop handlers. loadPanel must run before the trees are used, because it
     * creates the trees. ensureMacroGroup needs selectedCommandsDnd, which loadPanel creates.
     */
    public ExportSettingsDialog(AppletExporter editor, ApplyCallback callback) {
        // Modal and owned by the root frame, so setVisible(true) blocks the caller until OK,
        // Cancel or Escape hides the dialog.
        super(UiUtils.getRootFrame(), true);

        setTitle(titleExportSettings);
        this.applyCallback = callback;
        this.editor = editor;
        this.builder = editor.getBuilder();
        this.toolboxConfig = builder.getToolboxConfig();
        this.toolboxMenuNode = builder.getToolboxMenuNode();
        this.toolboxToolbarsNode = builder.getToolboxToolbarsNode();

        allCommandsRoot = toolboxMenuNode;
        // Renames the builder's own menu node info, so the new title stays on that node after the
        // dialog closes.
        allCommandsRoot.getInfo().setName(ToolboxConfig.availableCommandsTitle);

        menuNode = builder.getMenuNode();
        toolbarsNode = builder.getToolbarsNode();

        selectedCommandsRoot = toolbarsNode;
        selectedCommandsRoot.getInfo().setName(ToolboxConfig.selectedCommandsTitle);

        // Drop, remove, rename and move rules for both trees; the renderer of the right tree also
        // receives them.
        nodeFilter = new CustomizeUIDialog.NodeRules() {
            public boolean canDrop(CommandNode fromNode, CommandNode toNode) {
                // A drop is refused when CustomizeUIDialog.isReccurent reports true for the target
                // and source, before any child rule is checked.
                if (CustomizeUIDialog.isReccurent(toNode, fromNode)) {
                    return false;
                }
                // Passes the dragged node, not the target, to canAcceptChild. The allowMenu flag
                // is true only when the target is not a leaf.
                return ExportSettingsDialog.this.canAcceptChild(fromNode, !toNode.isLeaf());
            }

            // Removing, renaming and moving all use the same rule: the fixed top nodes and the
            // toolbars directly under toolbarsNode are excluded.
            public boolean canRemove(CommandNode node) {
                return ExportSettingsDialog.this.isDeletable(node);
            }

            public boolean canRename(CommandNode node) {
                return ExportSettingsDialog.this.isDeletable(node);
            }

            public boolean canMove(CommandNode node) {
                return ExportSettingsDialog.this.isDeletable(node);
            }
        };

        loadPanel();
        /**
         * Инициализируем деревья команд
         */
        treeAllCommands.setModel(new DefaultTreeModel(allCommandsRoot));
        treeAllCommands.setCellRenderer(new CommandNodeRenderer());

        treeSelectedCommands.setModel(new DefaultTreeModel(selectedCommandsRoot));
        treeSelectedCommands.setCellRenderer(new CommandNodeRendererEx(nodeFilter));

        // Both roots start selected, so copySelectedItem has a selection path in each tree from
        // the start.
        treeAllCommands.setSelectionPath(new TreePath(allCommandsRoot));
        treeSelectedCommands.setSelectionPath(new TreePath(selectedCommandsRoot));

        treeAllCommands.getSelectionModel().setSelectionMode(
                TreeSelectionModel.SINGLE_TREE_SELECTION);
        treeSelectedCommands.getSelectionModel().setSelectionMode(
                TreeSelectionModel.SINGLE_TREE_SELECTION);

        /**
         * Инициализируем дерево макросов
         */
        availableMacros = editor.getAvaliableMacros();
        exportMacros = editor.getExportMacros();

        allMacrosModel = new MacroTreeModel(availableMacros, TreeSelectionModel.SINGLE_TREE_SELECTION);
        selectedMacrosModel = new MacroTreeModel(exportMacros, TreeSelectionModel.SINGLE_TREE_SELECTION);

        initMacroTrees();

        // If the exporter already carries export macros, the macro-group command must be present
        // among the toolbars before the user makes any changes.
        if (exportMacros.getMacros() != null && !exportMacros.getMacros().isEmpty()) {
            ensureMacroGroup();
        }

        // Delete and Ctrl+Up/Down apply only while the right command tree has focus, because the
        // tree's default input map is used.
        InputMap inputMap = treeSelectedCommands.getInputMap();
        inputMap.put(KeyStroke.getKeyStroke("DELETE"), "delete");
        inputMap.put(KeyStroke.getKeyStroke("control UP"), "move_up");
        inputMap.put(KeyStroke.getKeyStroke("control DOWN"), "move_down");


        ActionMap actionMap = treeSelectedCommands.getActionMap();
        actionMap.put("delete", removeItem);
        actionMap.put("move_up", moveUp);
        actionMap.put("move_down", moveDown);

        txtWidth.setValue(editor.getWidth());
        txtHeight.setValue(editor.getHeight());
        chkShowStatus.setSelected(editor.isShowStatusBar());

        // After packing, the preferred size becomes the minimum, so the window can grow but never
        // shrink below its first layout.
        pack();
        setResizable(true);
        setMinimumSize(getPreferredSize());

        UiUtils.centerDialogOnScreen(this);

        groupRenameDialog = new GroupNameDialog(this, titleRenameGroup);
        groupCreateDialog = new GroupNameDialog(this, titleCreateGroup);
    }

    /**
     * Инициализируем дерево макросов
     */
    private void initMacroTrees() {
        // Selects the first child of the available-macros root if there is one. With three
        // libraries the path is [root, first library]; with none, nothing is selected or focused.
        treeAllMacroses.setModel(allMacrosModel);
        treeSelectedMacroses.setModel(selectedMacrosModel);
        TreePath path = null;
        Object root = allMacrosModel.getRoot();
        if (allMacrosModel.getChildCount(root) >= 1) {
            path = new TreePath(new Object[]{root, allMacrosModel.getChild(root, 0)});
        }
        if (path != null) {
            treeAllMacroses.setSelectionPath(path);
            treeAllMacroses.requestFocusInWindow();
        }

        treeAllMacroses.getSelectionModel().setSelectionMode(
                TreeSelectionModel.SINGLE_TREE_SELECTION);
        treeSelectedMacroses.getSelectionModel().setSelectionMode(
                TreeSelectionModel.SINGLE_TREE_SELECTION);
        // Same key bindings as the right command tree, here routed to the macro remove and reorder
        // actions.
        InputMap inputMap = treeSelectedMacroses.getInputMap();
        inputMap.put(KeyStroke.getKeyStroke("DELETE"), "delete");
        inputMap.put(KeyStroke.getKeyStroke("control UP"), "move_up");
        inputMap.put(KeyStroke.getKeyStroke("control DOWN"), "move_down");


        ActionMap actionMap = treeSelectedMacroses.getActionMap();
        actionMap.put("delete", removeMacro);
        actionMap.put("move_up", moveMacroUp);
        actionMap.put("move_down", moveMacroDown);

    }


    /**
     * Загрузка основной панели через Swixml
     */
    private void loadPanel() {
        // The engine renders the dialog's XML description with this dialog as its client; the
        // public component fields below are filled from it and are read right after.
        SwingEngine engine = new SwingEngine(this);
        try {
            setContentPane((JPanel) engine.render(ObjectViewLoader.loadDocument(getClass())));

            // Repacks on every tab switch, so the window fits the content of the newly shown tab.
            tabbedPane.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    pack();
                }
            });

            // The left handler gets false and the right handler gets true; both get this dialog as
            // the CommandNodeCopier and the same nodeFilter.
            allCommandsDnd = new TreeDragDropHandler(treeAllCommands, false, this, nodeFilter);
            treeAllCommands.addTreeSelectionListener(commandSelectionListener);
            selectedCommandsDnd = new TreeDragDropHandler(treeSelectedCommands, true, this, nodeFilter);
            treeSelectedCommands.addTreeSelectionListener(commandSelectionListener);
            treeSelectedMacroses.addTreeSelectionListener(macroSelectionListener);
            treeAllMacroses.addTreeSelectionListener(macroSelectionListener);

            ((JComponent) getContentPane()).registerKeyboardAction(cancelAction, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                    JComponent.WHEN_IN_FOCUSED_WINDOW);
            getRootPane().setDefaultButton(btnOK);
        } catch (Exception e) {
            // Any failure while rendering or wiring is logged and not rethrown.
            log.error("Error in creating mainPanel by XUL", e);
        }
    }


    /**
     * Components injected from the XML layout; the constructor and the actions read them but never
     * assign them.
     */
    public JTree treeAllCommands;
    public JTree treeSelectedCommands;
    public JLabel lblCommandInfo;
    public JLabel lblMacrosInfo;
    public JTabbedPane tabbedPane;
    public JButton btnOK;
    public JTree treeAllMacroses;
    public JTree treeSelectedMacroses;
    public JCheckBox chkShowStatus;
    public JCheckBox chkInjectSCORM;
    public IntegerSpinner txtWidth;
    public IntegerSpinner txtHeight;

    /**
     * физический, логический вид и основные функции для перетаскивания
     */
    private TreeDragDropHandler allCommandsDnd;
    /**
     * The right handler's selected node is the target for move, rename, separator, group and
     * remove, and its tree is the one revealNode reloads.
     */
    private TreeDragDropHandler selectedCommandsDnd;

    /**
     * Правила отображения и манипулирования деревом
     */
    private final CustomizeUIDialog.NodeRules nodeFilter;


    /**
     * Уст текст коммента
     */
    private void setCommandInfo(String description) {
        lblCommandInfo.setText(description);
    }

    private void setMacroInfo(String description) {
        lblMacrosInfo.setText(description);
    }


    /**
     * Условие удаления
     */
    private boolean isDeletable(CommandNode node) {
        // For example, a toolbar directly under toolbarsNode has toolbarsNode as its parent and is
        // kept, while a command inside that toolbar can be deleted. menuNode, toolbarsNode and the
        // root are never deletable.
        CommandNode parent = (CommandNode) node.getParent();
        return node != toolbarsNode && node != menuNode
                && node != selectedCommandsRoot && parent != toolbarsNode;
    }


    /**
     * Условие если возможно изменить узел
     */
    private boolean canAcceptChild(CommandNode fromNode, boolean allowMenu) {
        // Null is refused, as are toolbarsNode and the root. menuNode is accepted only when
        // allowMenu is true, so copy can put a group into the menu but addSeparator can never put
        // a separator directly under it.
        return fromNode != toolbarsNode &&
                !(fromNode == menuNode && !allowMenu) &&
                fromNode != selectedCommandsRoot && fromNode != null;
    }

    /**
     * Разворачивает указанный путь редактора тулбоксов и делает соответствующий узел выбранным.
     */
    private void revealNode(CommandNode selected) {
        // Nodes are changed directly and not through the model, so the changed subtree is reloaded
        // from the parent, or from the node itself when it is the root, before it is expanded.
        CommandNode toOpen = (CommandNode) selected.getParent();
        if (toOpen == null) {
            toOpen = selected;
        }

        JTree visibleTree = this.selectedCommandsDnd.getTree();
        DefaultTreeModel model = (DefaultTreeModel) visibleTree.getModel();
        model.reload(toOpen);
        TreePath treePath = new TreePath(toOpen.getPath());
        visibleTree.expandPath(treePath);

        // The selection goes through the drag-and-drop handler so that later edits pick up this
        // node as the selected one.
        selectedCommandsDnd.setSelectedNode(selected);
        TreePath selectionPath = new TreePath(selected.getPath());
        visibleTree.scrollPathToVisible(selectionPath);
        visibleTree.requestFocus();
    }

    /**
     * Двигает указанный в дереве редактора идентификатор команды ниже на один
     */
    private void moveDownSelected() {
        CommandNode selected = selectedCommandsDnd.getSelectedNode();
        if (selected == null) {
            ErrorReporter.showMessage(this, msgChooseNodeToMove);
            return;
        }
        // Fixed nodes and toolbars refuse to move with a message, using the same rule as deletion.
        if (!isDeletable(selected)) {
            ErrorReporter.showMessage(this, msgCantMoveDefaultNodes);
            return;
        }
        CommandNode parent = (CommandNode) selected.getParent();
        int indexOfSelected = parent.getIndex(selected);
        // The last child has nowhere to go. For example, with children [a, b, c] and b selected, b
        // is passed to insertChild with index 2.
        if (indexOfSelected == parent.getChildCount() - 1) {
            return;
        }
        parent.insertChild(selected, indexOfSelected + 1);
        revealNode(selected);
    }

    /**
     * Двигает указанный в дереве редактора идентификатор команды выше на один
     */
    private void moveUpSelected() {
        CommandNode selected = selectedCommandsDnd.getSelectedNode();
        if (selected == null) {
            ErrorReporter.showMessage(this, msgChooseNodeToMove);
            return;
        }
        if (!isDeletable(selected)) {
            ErrorReporter.showMessage(this, msgCantMoveDefaultNodes);
            return;
        }
        CommandNode parent = (CommandNode) selected.getParent();
        int indexOfSelected = parent.getIndex(selected);
        // The first child stays in place. With b at index 1 of [a, b, c], b is passed to
        // insertChild with index 0.
        if (indexOfSelected == 0) {
            return;
        }
        parent.insertChild(selected, indexOfSelected - 1);
        revealNode(selected);
    }

    private void addSeparator() {
        CommandNode selected = selectedCommandsDnd.getSelectedNode();
        if (selected == null) {
            return;
        }
        CommandNode parent = (CommandNode) selected.getParent();
        // The parent must accept a non-group child. A selected root has no parent, and a null
        // parent is refused with the same message.
        if (!canAcceptChild(parent, false)) {
            ErrorReporter.showMessage(this, msgCantAddSeparator);
            return;
        }
        int indexOfSelected = parent.getIndex(selected);
        CommandNode info = CommandNode.wrap(CommandConfig.createSeparatorInfo());
        // The new separator goes right after the selected node in the same parent and is then
        // selected.
        parent.insertChild(info, indexOfSelected + 1);
        revealNode(info);
    }

    /**
     * Переименовывает выбранную группу
     */
    private void renameSelectedGroup() {
        CommandNode selected = selectedCommandsDnd.getSelectedNode();
        if (selected == null) {
            ErrorReporter.showMessage(this, msgChooseRenameGroup);
            return;
        }
        // Leaves are commands and cannot be renamed; only nodes that allow children are groups.
        if (!selected.getAllowsChildren()) {
            ErrorReporter.showMessage(this, msgCantRenameCommands);
            return;
        }
        if (!isDeletable(selected)) {
            ErrorReporter.showMessage(this, msgCantRenameDefaultGroups);
            return;
        }
        groupRenameDialog.setValue(selected.getInfo().getName());
        groupRenameDialog.setVisible(true);
        // A null return value leaves the name unchanged; otherwise the node info is renamed in
        // place and the tree is reloaded.
        String newName = (String) groupRenameDialog.getReturnValue();
        if (newName != null) {
            selected.getInfo().setName(newName);
            revealNode(selected);
        }
    }

    private void createGroup() {
        CommandNode selected = selectedCommandsDnd.getSelectedNode();
        // canAcceptChild is false for a null selection, so having nothing selected also shows the
        // message.
        boolean acceptChild = canAcceptChild(selected, true);
        if (!acceptChild) {
            ErrorReporter.showMessage(this, msgCantAddGroupsHere);
            return;
        }
        if (selected == null) {
            return;
        }
        groupCreateDialog.setVisible(true);
        String newName = (String) groupCreateDialog.getReturnValue();
        // Blank or whitespace-only names are ignored. The group is created with a null command id,
        // so CommandSelectionListener shows its name.
        if (newName != null && newName.trim().length() != 0) {
            CommandInfo info = new CommandInfo(newName, false, null);
            CommandNode node = CommandNode.wrap(info);
            selected.addChild(node);
            revealNode(node);
        }
    }

    /**
     * Сбрасывает содержимое дерева, при этом обнуляет группу, только если указан флаг @param resetRoot
     *
     * @param resetRoot необходимость обнулять группы
     */
    private void clearCommandTree(boolean resetRoot) {
        // menuNode is always emptied. With resetRoot false each toolbar survives but loses its
        // children; with true the toolbars themselves are removed. The only caller shown passes
        // true.
        menuNode.clearChildren();
        if (!resetRoot) {
            for (CommandNode node : (Vector<CommandNode>) toolbarsNode.getChildren()) {
                node.clearChildren();
            }
        } else {
            toolbarsNode.clearChildren();
        }
        revealNode(selectedCommandsRoot);
    }

    /**
     * Копирует выбранный элемент в правое дерево
     */
    private void copySelectedItem() {
        // Uses the current selection of both trees; each root is selected at construction.
        CommandNode fromNode = (CommandNode)
                treeAllCommands.getSelectionPath().getLastPathComponent();
        CommandNode toNode = (CommandNode)
                treeSelectedCommands.getSelectionPath().getLastPathComponent();
        copy(fromNode, toNode);
    }

    /**
     * Копирует указанный узел команды в узел правого дерева
     */
    public void copy(CommandNode fromNode, CommandNode toNode) {
        if (fromNode == null) {
            return;
        }
        if (toNode != null) {
            // A plain command dropped on menuNode is ignored without a message; only groups can go
            // directly into the menu.
            if (toNode == menuNode && !fromNode.getAllowsChildren()) {
                return;
            }
            if (!canAcceptChild(toNode, fromNode.getAllowsChildren())) {
                ErrorReporter.showMessage(this, msgCantAddGroupsHere);
                return;
            }
            // The roots and the direct children of toolboxMenuNode are never copied, except the
            // macro-group child. A top-level category of available commands can therefore not be
            // copied as a whole, but each command inside it can.
            if (!(fromNode == allCommandsRoot ||
                    fromNode == toolboxMenuNode ||
                    fromNode == toolboxToolbarsNode ||
                    (fromNode.getParent() == toolboxMenuNode
                            && !fromNode.getInfo().getCommandId().equals("macro-group")))) {
                // A copy is appended and selected, never the left tree's own node, so the
                // available-commands tree keeps its content.
                CommandNode copy = CommandNode.copyOf(fromNode);
                toNode.addChild(copy);
                revealNode(copy);
            }
        }
    }

    public void move(CommandNode fromNode, CommandNode toNode) {
    }

    private void resetToDefaultConfig() {
        clearCommandTree(true);
        // After everything is cleared, a copy of each toolbar of the builder's default toolbars
        // node is added; a null child list leaves the toolbars empty.
        if (builder.getDefaultToolbarsNode().getChildren()!= null) {
            for (CommandNode node : (Vector<CommandNode>) builder.getDefaultToolbarsNode().getChildren()) {
                toolbarsNode.addChild(CommandNode.copyOf(node));
            }
        }
        revealNode(selectedCommandsRoot);
    }

    /**
     * Удаляет выбранный узел из правого дерева, если это разрешено
     */
    private void removeSelectedItem() {
        CommandNode selected = selectedCommandsDnd.getSelectedNode();
        if (selected == null) {
            return;
        }
        CommandNode parent = (CommandNode) selected.getParent();
        if (isDeletable(selected)) {
            // The next selection is the following sibling, otherwise the previous one, otherwise
            // the parent. Removing c from [a, b, c] selects b; removing an only child selects its
            // parent.
            CommandNode selectAfter = (CommandNode) parent.getChildAfter(selected);
            if (selectAfter == null) {
                selectAfter = (CommandNode) parent.getChildBefore(selected);
                if (selectAfter == null) {
                    selectAfter = parent;
                }
            }
            parent.removeChild(selected);
            revealNode(selectAfter);
        }
    }

    // actions
    public final Action addItem = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            copySelectedItem();
        }
    };

    public final Action createNewGroup = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            createGroup();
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
            resetToDefaultConfig();
        }
    };

    public final Action moveUp = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            moveUpSelected();
        }
    };

    public final Action moveDown = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            moveDownSelected();
        }
    };

    /**
     * Applies first and then hides, so the callback runs while the dialog is still open.
     */
    public final Action okAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            applySettings(applyCallback);
            ExportSettingsDialog.this.setVisible(false);
        }
    };

    /**
     * Hiding without applySettings skips the option write-back and the callback. Tree and macro
     * edits already made on the builder's nodes and exportMacros stay in place.
     */
    public final Action cancelAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            ExportSettingsDialog.this.setVisible(false);
        }
    };

    public final Action helpAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            // The help topic id is found from the content pane's component tree and opened in the
            // application's help broker.
            String helpId = UiUtils.findHelpId(((JComponent) getContentPane()));
            SketchpadApplication.getApplication().getHelpBroker().showTopic(helpId);
        }
    };


    /**
     * Обновляет дерево выбранных макросов и выделяет указанный путь
     */
    private void selectMacroPath(TreePath path) {
        // Reports a structure change at the given path before selecting it, so the selection
        // refers to rows that are current.
        selectedMacrosModel.fireStructureChanged(path);
        treeSelectedMacroses.setSelectionPath(path);
        treeSelectedMacroses.requestFocusInWindow();
    }

    private void removeSelectedMacro() {
        TreePath path = treeSelectedMacroses.getSelectionPath();
        if (path == null) {
            return;
        }
        Object object = path.getLastPathComponent();
        // The root has no parent path, so a path of fewer than two elements is not removed.
        if (path.getPathCount() <= 1) {
            return;
        }
        TreePath parentPath = path.getParentPath();
        // The parent of a selected macro or group is its MacroGroup. Macros are removed with
        // removeMacro and subgroups with removeGroup; any other object leaves the group unchanged
        // but still refreshes.
        MacroGroup group = (MacroGroup) parentPath.getLastPathComponent();
        if (object instanceof IMacro) {
            group.removeMacro((IMacro) object);
        } else {
            if (object instanceof MacroGroup)
                    group.removeGroup((MacroGroup) object);
        }
        selectMacroPath(parentPath);
    }

    /**
     * Добавляет выбранный макрос (ы)
     */
    private void addSelectedMacros() {
        TreePath path = treeAllMacroses.getSelectionPath();
        if (path == null) {
            return;
        }
        addMacrosFromPath(path);
        // After adding, the export root is selected and refreshed, because the added macros are
        // placed directly under it.
        TreePath newSelection = new TreePath(selectedMacrosModel.getRoot());
        selectMacroPath(newSelection);
    }

    private void ensureMacroGroup() {
        // The macro group is added only when toolbarsNode does not already hold it, so repeated adds
        // put it in once.
        if (toolbarsNode.getInfo().findChild("macro-group") == null) {
            // Wraps the left tree's macro-group info in a new node and appends it to the first
            // toolbar, then reloads only that toolbar's subtree.
            CommandNode macroGroupNode = CommandNode.wrap(toolboxMenuNode.getInfo().findChild("macro-group"));
            CommandNode firstToolboxNode = (CommandNode) toolbarsNode.getFirstChild();
            firstToolboxNode.addChild(macroGroupNode);
            DefaultTreeModel model = (DefaultTreeModel) selectedCommandsDnd.getTree().getModel();
            model.reload(firstToolboxNode);
        }
    }


    private void addAllMacrosFromLibrary() {
        // ensureMacroGroup also runs in the addAllMacros action before this; the second call finds
        // the macro group already in toolbarsNode and does nothing.
        ensureMacroGroup();
        // Starting from the available root adds every macro of every library and subgroup.
        TreePath path = new TreePath(allMacrosModel.getRoot());
        addMacrosFromPath(path);
        TreePath newSelection = new TreePath(selectedMacrosModel.getRoot());
        selectMacroPath(newSelection);
    }


    /**
     * Удаляет все макросы
     */
    private void removeAllMacros() {
        // Empties the export root, which is exportMacros, so applySettings then finds no macros to
        // export.
        MacroGroup group = (MacroGroup) selectedMacrosModel.getRoot();
        group.clear();
        selectMacroPath(new TreePath(group));
    }


    /**
     * Flattens the selection. For a path [root, libA], where libA holds m1 and m2 and a subgroup g
     * holding m3, m1 and m2 are added, then the method recurses on [root, libA, g] and adds m3.
     * The export root ends up holding m1, m2 and m3 with no groups.
     */
    private void addMacrosFromPath(TreePath path) {
        Object object = path.getLastPathComponent();
        MacroGroup group = (MacroGroup) selectedMacrosModel.getRoot();
        if (object instanceof MacroGroup) {
            MacroGroup subGroup = (MacroGroup) object;
            for (IMacro macro : (List<IMacro>) subGroup.getMacros()) {
                group.addMacro(macro);
            }
            for (MacroGroup macroGroup : (List<MacroGroup>) subGroup.getGroups()) {
                // The child path is the parent path with one more element, the subgroup, appended.
                Object[] paths = new Object[path.getPath().length + 1];
                for (int i = 0; i < paths.length - 1; i++) {
                    paths[i] = path.getPath()[i];
                }
                paths[paths.length - 1] = macroGroup;
                addMacrosFromPath(new TreePath(paths));
            }
        } else if (object instanceof IMacro) {
             group.addMacro((IMacro) object);
        }
    }

    /**
     * Перемещает макрос из группы макросов вверх
     */
    private void moveSelectedMacroUp() {
        TreePath path = treeSelectedMacroses.getSelectionPath();
        if (path == null) return;
        Object selectedObject = path.getLastPathComponent();
        // The root and any selected group do not move; only a macro can be reordered within its
        // parent group.
        if (selectedObject == selectedMacrosModel.getRoot()) {
            return;
        }
        if (selectedObject instanceof IMacro) {
            IMacro macro = (IMacro) selectedObject;
            MacroGroup group = (MacroGroup) path.getParentPath().getLastPathComponent();
            int index = group.getMacros().indexOf(macro);
            // An index of 0 (first) or -1 (not found) stops here. Otherwise, a macro at index 2 is
            // removed and added again at index 1.
            if (index <= 0) {
                return;
            }
            group.removeMacroAt(index);
            group.addMacro(macro, index - 1);
            selectedMacrosModel.fireStructureChanged(path.getParentPath());
            // The same path is selected again; the macro object is unchanged, only its position
            // moves.
            treeSelectedMacroses.setSelectionPath(path);
            treeSelectedMacroses.requestFocusInWindow();
        }
    }

    private void moveSelectedMacroDown() {
        TreePath path = treeSelectedMacroses.getSelectionPath();
        if (path == null) return;
        Object selectedObject = path.getLastPathComponent();
        if (selectedObject == selectedMacrosModel.getRoot()) {
            return;
        }
        if (selectedObject instanceof IMacro) {
            IMacro macro = (IMacro) selectedObject;
            MacroGroup group = (MacroGroup) path.getParentPath().getLastPathComponent();
            int index = group.getMacros().indexOf(macro);
            // With 4 macros, index 3 is the last and stays in place; index 1 is removed and added
            // again at index 2.
            if (index >= group.getMacros().size() - 1) {
                return;
            }
            group.removeMacroAt(index);
            group.addMacro(macro, index + 1);
            selectedMacrosModel.fireStructureChanged(path.getParentPath());
            treeSelectedMacroses.setSelectionPath(path);
            treeSelectedMacroses.requestFocusInWindow();
        }
    }


    /**
     * Добавляет в меню и панель выбранный указанный макрос (ы)
     */
    public final Action addMacro = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            // Adding any macro first ensures the macro-group command is present among the
            // toolbars, so exported macros have a place in the toolbar.
            ensureMacroGroup();
            addSelectedMacros();
        }
    };
    public final Action removeMacro = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            removeSelectedMacro();
        }
    };
    public final Action addAllMacros = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            ensureMacroGroup();
            addAllMacrosFromLibrary();
        }
    };
    public final Action removeAllMacro = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            removeAllMacros();
        }
    };
    public final Action moveMacroUp = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            moveSelectedMacroUp();
        }
    };
    public final Action moveMacroDown = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            moveSelectedMacroDown();
        }
    };


    /**
     * Применяет настройки и передает сконфигурированные тулбоксы с макросами в callback
     */
    private void applySettings(ApplyCallback callback) {
        //Макросы
        CommandConfig builder = editor.getBuilder().getEditableConfig();
        Element macroGroupElement = builder.findElement("macro-group");
        boolean complete = true;
        // complete is false when there are no export macros or the config has no macro-group
        // element; the group element is then not attached to the output.
        if (exportMacros.getMacros() == null || exportMacros.getMacros().isEmpty() || macroGroupElement == null) {
            complete = false;
        } else {
            Element membersElement = macroGroupElement.getChild("members");
            membersElement.removeContent();
            int i = 0;
            // Writes one member per export macro with command ids run-macro-1 to run-macro-N.
            // writeMacroCommands numbers the same list in the same order, so with 3 macros both
            // sides use run-macro-1, run-macro-2 and run-macro-3.
            for (Iterator iterator = exportMacros.getMacros().iterator(); iterator.hasNext();) {
                i++;
                Element commandElement = new Element("member");
                commandElement.setAttribute("command-id", "run-macro-" + i);
                membersElement.addContent(commandElement);
                iterator.next();
            }
        }

        // тулбоксы
        Element editable = builder.buildConfigElement(menuNode, toolbarsNode);
        writeMacroCommands(editable, exportMacros);
        if (complete) {
            // A JDOM element with a parent cannot be added elsewhere, so it is detached from the
            // editable config first and localized on the way.
            macroGroupElement.detach();
            localizeFace(macroGroupElement.getChild("face"));
            editable.addContent(macroGroupElement);
        }
        // The options are copied to the exporter before the callback, so the callback sees the
        // updated width, height, status bar and SCORM flags.
        editor.setWidth(txtWidth.value());
        editor.setHeight(txtHeight.value());
        editor.setShowStatusBar(chkShowStatus.isSelected());
        editor.setInjectSCORM(chkInjectSCORM.isSelected());
        callback.apply(editable, exportMacros);
    }

    /**
     * Пытаемся локализовать макросы под язык пользователя
     */
    private void localizeFace(Element faceElement) {
        // Replaces each i18n key attribute with its resolved text. If there is no text child, the
        // description is also left as it is.
        Element textElement = faceElement.getChild("text");
        if (textElement == null) return;
        //Попробуем локализовать вот эти макросы, выдрав нужные свойства i18n из ресурсов
        String i18n = ResourceHelper.getString(textElement.getAttributeValue("i18n"));
        textElement.removeAttribute("i18n");
        textElement.setText(i18n);
        Element descriptionElement = faceElement.getChild("description");
        if (descriptionElement == null) return;
        i18n = ResourceHelper.getString(descriptionElement.getAttributeValue("i18n"));
        descriptionElement.removeAttribute("i18n");
        descriptionElement.setText(i18n);
    }

    /**
     * Сохраняет коллекцию макросов в указанный элемент
     */
    private void writeMacroCommands(Element groupElement, MacroGroup exportMacros) {
        // Each macro becomes a command whose id matches a member written by applySettings, with a
        // face (name, description, an empty accelerator, a classpath play icon) and a macro-id
        // property holding the macro's id.
        if (exportMacros.getMacros() == null) {
            return;
        }
        int i = 0;
        for (Object o : exportMacros.getMacros()) {
            i++;
            IMacro macro = (IMacro) o;
            Element commandElement = new Element("command");
            commandElement.setAttribute("id", "run-macro-" + i);
            Element faceElement = new Element("face");
            faceElement.setAttribute("name", "default");
            Element textElement = new Element("text");
            textElement.setText(macro.getName());
            faceElement.addContent(textElement);
            Element descriptionElement = new Element("description");
            descriptionElement.setText(macro.getDescription());
            faceElement.addContent(descriptionElement);
            Element acceleratorElement = new Element("accelerator");
            faceElement.addContent(acceleratorElement);
            Element iconElement = new Element("icon");
            iconElement.setAttribute("type", "classpath");
            iconElement.setText("rus/sketchpad/gui/icons/button-macroplay.png");
            faceElement.addContent(iconElement);
            commandElement.addContent(faceElement);
            Element propertyElement = new Element("property");
            propertyElement.setAttribute("name", "macro-id");
            propertyElement.addContent(macro.getId());
            commandElement.addContent(propertyElement);
            groupElement.addContent(commandElement);
        }
    }

    private final class CommandSelectionListener implements TreeSelectionListener {
        public void valueChanged(TreeSelectionEvent e) {
            // Uses the new lead path; a cleared selection gives null and leaves the label
            // unchanged.
            TreePath path = e.getNewLeadSelectionPath();
            if (path != null) {
                CommandNode node = (CommandNode) path.getLastPathComponent();
                String description = null;
                String commandId = node.getInfo().getCommandId();
                // Groups created here have no command id; they, and commands without a known
                // description, show the node name instead.
                if (commandId != null) {
                    description = toolboxConfig.findDescription(node.getInfo().getCommandId());
                }
                if (description != null) {
                    ExportSettingsDialog.this.setCommandInfo(description);
                } else {
                    ExportSettingsDialog.this.setCommandInfo(node.getInfo().getName());
                }
            }
        }
    }

    private final class MacroSelectionListener implements TreeSelectionListener {
        public void valueChanged(TreeSelectionEvent e) {
            TreePath path = e.getNewLeadSelectionPath();
            if (path != null) {
                String description;

                // An empty description, or one equal to the library's default description text,
                // falls back to the macro name.
                if (path.getLastPathComponent() instanceof MacroElement) {
                    MacroElement macroElement =
                            (MacroElement) path.getLastPathComponent();

                    description = macroElement.getDescription();
                    if (description == null || description.length() == 0 || description.equals(
                            ResourceHelper.getString("macro.library.default.description"))) {
                        description = macroElement.getName();
                    }
                } else if (path.getLastPathComponent() instanceof MacroLibraryNode) {
                    MacroLibraryNode library = (MacroLibraryNode) path.getLastPathComponent();
                    description = library.toString();
                } else {
                    // Any other node type in either macro tree is treated as an error and thrown
                    // from the selection event.
                    throw new IllegalStateException("Theres something strange in the macro tree "
                            + path.getLastPathComponent().toString());
                }

                /**
                 * Вот здесь будет обновляться дескрипшин
                 */
                ExportSettingsDialog.this.setMacroInfo(description);
            }
        }
    }

    /**
     * Запуск диалога отдельно от приложения
     */
    public static void main(String[] args) throws Exception {
        // Runs the dialog on its own: sets up the look and feel, the Swixml components, the
        // resource bundles and focus logging, then builds an exporter from classpath command files
        // and a macro file relative to the working directory.
        UiUtils.installLookAndFeel();
        ObjectViewLoader.registerComponents();
        ResourceHelper.loadBundles("resources/message_resources",
                "resources/cursors");
        FocusLogger.installFocusLogger();

        ClassPathResource definition = new ClassPathResource("/rus/sketchpad/gui/commands-definition.xml");
        ClassPathResource preset = new ClassPathResource("/rus/sketchpad/gui/commands-toolbox-preset.xml");
        ClassPathResource standartLayout = new ClassPathResource("/rus/sketchpad/gui/commands-toolbox.xml");

        FileResource macroFile = new FileResource("./macros/macros-default.mcr");

        try {
            Document document = CommandManagerFactory.createDocument(definition, preset);

            AppletExporter tempExporter = new AppletExporter(definition, standartLayout,
                    document.getRootElement(), new MacroLibrary(new MacroLoader(), macroFile));

            // The callback does nothing, so OK only updates the temporary exporter; any failure is
            // rethrown unchecked.
            ExportSettingsDialog dialog = new ExportSettingsDialog(tempExporter, new ApplyCallback() {
                public void apply(Element configElement, MacroGroup macros) {
                }
            });
            dialog.setVisible(true);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
