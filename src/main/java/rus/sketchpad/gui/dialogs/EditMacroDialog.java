/*
 * Edits a macro library shown as a tree. The constructor merges the library into one group, wraps
 * it in a MacroTreeModel and wires the Swing components to it. Selecting a node loads its name,
 * description and, for a macro, its argument table into the editors. Moving to another node,
 * pressing OK or pressing Run first writes the text fields back into the previously selected
 * element through applyEdits. editedPath links these steps: it names the node whose edits are
 * pending, and after closing it decides what getReturnValue reports.
 */
package rus.sketchpad.gui.dialogs;

import app.macro.tree.MacroTreeModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.global.SketchpadApplication;
import rus.sketchpad.gui.TypeDescription;
import rus.sketchpad.helpers.macro.IMacro;
import rus.sketchpad.helpers.macro.MacroElement;
import rus.sketchpad.helpers.macro.MacroGroup2;
import rus.sketchpad.helpers.macro.MacroLibrary;
import rus.sketchpad.helpers.macro.MacroLibrary2;

import app.UiUtils;

@TypeDescription(
    description = "/rus/sketchpad/gui/dialogs/EditMacroDialog.xml")
public class EditMacroDialog extends SwixmlDialog implements
    ActionListener,
    TreeSelectionListener {

  /**
   * Set by OK and Run but not by Cancel or by closing the window, so callers can tell a confirmed
   * dialog from a dismissed one.
   */
  private boolean wasOkPressed = false;

  private final MacroLibrary2 macroLibrary;
  private final boolean runAllowed;

  /**
   * Path of the node currently loaded into the editors. It is null before the first selection and
   * after Cancel, OK or a window close, and getReturnValue then yields null; Run keeps it so the
   * selected macro can be returned.
   */
  private TreePath editedPath;

  /**
   * These fields must already be set when the constructor body runs, because initTree uses them
   * right after super().
   */
  public JTree itemsTree;
  public JTextField txtName;
  public JTextArea txtComment;
  public JButton btnHELP, btnOK, btnRun, btnCANCEL;
  public JButton btnCreate, btnRemove;
  public JTable argumentsTable;
  public JCheckBox chkLocalMacro;
  private final MacroTreeModel macroTreeModel;

  /**
   * For a selected group it takes that group's owner; for a selected macro it takes the owner of
   * the macro's parent group. It refreshes the tree under the affected path. When that path is
   * just the root (path count 1), it also adds the owner to the library's system group. It then
   * selects and focuses the owner's node if the model finds it. With no edited path nothing
   * happens.
   */
  private final Action createFolderAction =
      new AbstractAction("CREATE") {
    {
      putValue(NAME, ResourceHelper.getString("gui.editor.macrolibrary.create-folder.name"));
      putValue(SHORT_DESCRIPTION,  ResourceHelper.getString("gui.editor.macrolibrary.create-folder.description"));
    }

    @Override
    public void actionPerformed(ActionEvent event) {

      if (null != editedPath) {
        final Object node = editedPath.getLastPathComponent();
        MacroGroup2 groupAdded;
        if (node instanceof MacroGroup2) {
          groupAdded = ((MacroGroup2) node).getOwner();
          macroTreeModel.fireStructureChanged(editedPath);
          if (editedPath.getPathCount() == 1) {
            macroLibrary.getSystemGroup().addGroup(groupAdded);
          }
        } else if (node instanceof IMacro) {
          final TreePath parent = editedPath.getParentPath();
          groupAdded = ((MacroGroup2) parent.getLastPathComponent()).getOwner();
          macroTreeModel.fireStructureChanged(parent);
          if (parent.getPathCount() == 1) {
            macroLibrary.getSystemGroup().addGroup(groupAdded);
          }
        }
        else {
          // Every node is expected to be a group or a macro, so any other element type stops the
          // action here.
          throw new IllegalStateException(
              "In the macro tree there is something that is not IMacroGroup or IMacro: " +
              node.toString()
          );
        }

        final TreePath path = macroTreeModel.findPath(groupAdded);
        if (null != path) {
          itemsTree.setSelectionPath(path);
          itemsTree.requestFocusInWindow();
        }
      }

    }
  };

  /**
   * Only nested paths are handled, so the root itself can't be removed. The element is taken out
   * of its parent group. When that parent is the root (path count 1), the element is also removed
   * from both the system and local groups of the library.
   */
  private final Action removeAction =
      new AbstractAction("REMOVE") {
    {
      putValue(NAME, ResourceHelper.getString("gui.editor.macrolibrary.remove.name"));
      putValue(SHORT_DESCRIPTION,  ResourceHelper.getString("gui.editor.macrolibrary.remove.description"));
    }

    @Override
    public void actionPerformed(ActionEvent event) {

      if (null != editedPath && macroTreeModel.isNestedPath(editedPath)) {
        final Object node = editedPath.getLastPathComponent();
        final TreePath parent = editedPath.getParentPath();
        final MacroGroup2 parentNode = (MacroGroup2) parent.getLastPathComponent();

        if (node instanceof MacroGroup2) {
          parentNode.removeGroup((MacroGroup2) node);
          macroTreeModel.fireStructureChanged(parent);
          if (parent.getPathCount() == 1) {
            macroLibrary.getSystemGroup().removeGroup((MacroGroup2) node);
            macroLibrary.getLocalGroup().removeGroup((MacroGroup2) node);
          }
        } else if (node instanceof IMacro) {
          parentNode.removeMacro((IMacro) node);
          macroTreeModel.fireStructureChanged(parent);
          if (parent.getPathCount() == 1) {
            macroLibrary.getSystemGroup().removeMacro((IMacro) node);
            macroLibrary.getLocalGroup().removeMacro((IMacro) node);
          }
        }
      }
    }
  };

  /**
   * The macro may be absent from the library; initTree then falls back to the first top-level
   * node.
   */
  public EditMacroDialog(final MacroLibrary2 macrolib, final IMacro macro, final boolean runAllowed) throws Exception {
    super();

    this.macroLibrary = macrolib;
    // Builds one group from the library's contents, passing the same localized label for both name
    // arguments; the tree shows this merged group, while scope changes go to macroLibrary
    // directly.
    final MacroGroup2 fullgroup = MacroLibrary.merge(
        macrolib,
        ResourceHelper.getString("gui.dialogs.exportasapplet.avaliable-macros"),
        ResourceHelper.getString("gui.dialogs.exportasapplet.avaliable-macros"));

    this.runAllowed = runAllowed;
    macroTreeModel = new MacroTreeModel(fullgroup, 1);
    macroTreeModel.setMacroLibrary(macroLibrary);
    initTree(macro);
    pack();
  }

  private void initTree(final IMacro macro) throws Exception {

    itemsTree.setModel(macroTreeModel);
    // The listener is registered before the preselection below, so valueChanged runs for the
    // initial node and fills the editors.
    itemsTree.addTreeSelectionListener(this);

    // Preselects the given macro; if the model can't find it, the root's first child is chosen,
    // and with an empty root nothing is selected.
    TreePath selection = macroTreeModel.findPath(macro);
    if (null == selection) {
      final Object root = macroTreeModel.getRoot();
      if (1 <= macroTreeModel.getChildCount(root)) {
        selection = new TreePath(new Object[]{
              root, macroTreeModel.getChild(root, 0)
            });
      }
    }

    if (null != selection) {
      itemsTree.setSelectionPath(selection);
      itemsTree.requestFocusInWindow();
    }
    // Single selection keeps editedPath and the editors bound to exactly one node.
    itemsTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

    // The action's localized NAME serves as the action-map key, so INSERT and DELETE on the tree
    // run the same actions as the Create and Remove buttons.
    itemsTree.getActionMap().put(createFolderAction.getValue(Action.NAME), createFolderAction);
    itemsTree.getInputMap().
        put(KeyStroke.getKeyStroke("INSERT"), createFolderAction.getValue(Action.NAME));

    itemsTree.getActionMap().put(removeAction.getValue(Action.NAME), removeAction);
    itemsTree.getInputMap().
        put(KeyStroke.getKeyStroke("DELETE"), removeAction.getValue(Action.NAME));

    macroTreeModel.attachTree(itemsTree);

    btnHELP.addActionListener(this);
    btnOK.addActionListener(this);
    btnRun.addActionListener(this);
    btnCANCEL.addActionListener(this);
    btnCreate.setAction(createFolderAction);
    btnRemove.setAction(removeAction);
    // Closing the window clears editedPath so getReturnValue returns null, the same as Cancel.
    addWindowListener(new WindowAdapter() {

      @Override
      public void windowClosing(final WindowEvent e) {
        super.windowClosing(e);
        editedPath = null;
      }
    });

    // Commits a cell edit in progress when the table loses focus, so an argument typed just before
    // clicking OK is kept.
    argumentsTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

    chkLocalMacro.addItemListener(new ItemListener() {

      @Override
      public void itemStateChanged(final ItemEvent e) {
            onLocalChanged(e);
      }
    });
  }

  /**
   * OK and Run both write the pending text edits first. Only OK clears editedPath, so after Run
   * getReturnValue returns the selected macro, while after OK it returns null. Help shows the
   * topic found for the content pane.
   */
  public void actionPerformed(final ActionEvent e) {
    if (e.getSource() == btnOK) {
      applyEdits(editedPath);
      editedPath = null;
      wasOkPressed = true;
      dispose();
    } else if (e.getSource() == btnRun) {
      applyEdits(editedPath);
      wasOkPressed = true;
      dispose();
    } else if (e.getSource() == btnCANCEL) {
      editedPath = null;
      dispose();
    } else if (e.getSource() == btnHELP) {
      final String helpId = UiUtils.findHelpId((JComponent) (getContentPane()));
      SketchpadApplication.getApplication().getHelpBroker().showHelp(helpId);
    }
  }

  /**
   * Reloads the editors after a scope change. A macro gets name, description, local flag and
   * argument table. A nested group gets an editable name and description with the table hidden. A
   * group that isn't nested gets every editor disabled and the local box cleared. A non-element
   * node clears and disables all of them. The branch test reads editedPath while the element is
   * read from selectionPath, so the only caller passes editedPath.
   */
  private void updateEditors(final TreePath selectionPath) {

    final boolean nested = macroTreeModel.isNestedPath(selectionPath);

    if (editedPath.getLastPathComponent() instanceof MacroElement) {
      final MacroElement elem = (MacroElement) selectionPath.getLastPathComponent();
      txtName.setEnabled(true);
      txtName.setEditable(true);
      txtName.setText(elem.getName());
      txtComment.setEnabled(true);
      txtComment.setVisible(true);
      txtComment.setText(elem.getDescription());
      chkLocalMacro.setEnabled(true);
      // setSelected fires the check box's item listener when the state changes, which can call
      // back into setMacroScope.
      chkLocalMacro.setSelected(isLocalMacro(elem));

      if (elem instanceof IMacro) {
        final IMacro macro = (IMacro) elem;
        argumentsTable.setEnabled(true);
        argumentsTable.setVisible(true);
        argumentsTable.setModel(new MacroArgumentsTableModel(macro));
      } else if (nested) {
        argumentsTable.setEnabled(false);
        argumentsTable.setVisible(false);
        txtName.setEnabled(true);
        txtName.setEditable(true);
      } else {
        argumentsTable.setEnabled(false);
        argumentsTable.setVisible(false);
        txtName.setEnabled(false);
        txtName.setEditable(false);
        txtComment.setEnabled(false);
        txtComment.setVisible(false);
        chkLocalMacro.setSelected(false);
        chkLocalMacro.setEnabled(false);
      }
    } else {
      txtName.setEnabled(false);
      txtName.setEditable(false);
      txtName.setText("");
      txtComment.setEnabled(false);
      txtComment.setVisible(false);
      argumentsTable.setEnabled(false);
      argumentsTable.setVisible(false);
      chkLocalMacro.setEnabled(false);
    }

  }

  /**
   * With no selection, editors and actions are disabled and the previous node is reselected, which
   * fires this listener again with a non-null path. When the selection moves to a different path,
   * the old path's edits are written back before editedPath switches, so typed text lands on the
   * element it was typed for. Reselecting the same path only updates the actions.
   */
  public void valueChanged(final TreeSelectionEvent e) {
    final TreePath selectionPath = itemsTree.getSelectionPath();
    if (null == selectionPath) {
      txtName.setEnabled(false);
      txtName.setEditable(false);
      removeAction.setEnabled(false);
      createFolderAction.setEnabled(false);
      btnRun.setEnabled(false);
      chkLocalMacro.setEnabled(false);
      // попытка запрета выбора пустоты
      if (null != editedPath) {
        final MacroElement elem = (MacroElement) editedPath.getLastPathComponent();
        final TreePath path = macroTreeModel.findPath(elem);
        itemsTree.addSelectionPath(path);
      }
      return;
    }

    // Remove needs a node below the root (path count above 1); Run also needs runAllowed.
    removeAction.setEnabled(selectionPath.getPathCount() > 1);
    createFolderAction.setEnabled(true);
    btnRun.setEnabled(selectionPath.getPathCount() > 1 && runAllowed);

    if (!selectionPath.equals(editedPath)) {

      if (editedPath != null) {
        applyEdits(editedPath);
      }

      editedPath = selectionPath;
      if (selectionPath.getLastPathComponent() instanceof MacroElement) {

        final MacroElement elem = (MacroElement) selectionPath.getLastPathComponent();
        txtName.setEnabled(true);
        txtName.setEditable(true);
        txtComment.setEnabled(true);
        txtComment.setVisible(true);
        txtName.setText(elem.getName());
        txtComment.setText(elem.getDescription());

        if (elem instanceof IMacro) {
          final IMacro macro = (IMacro) elem;
          argumentsTable.setEnabled(true);
          argumentsTable.setVisible(true);
          argumentsTable.setModel(new MacroArgumentsTableModel(macro));
          chkLocalMacro.setEnabled(true);
          chkLocalMacro.setSelected(isLocalMacro((MacroElement) macro));
        } else {
          argumentsTable.setEnabled(false);
          argumentsTable.setVisible(false);
          // A group directly under the root keeps a read-only name, while deeper groups can be
          // renamed.
          if (!macroTreeModel.isNestedPath(selectionPath)) {
            txtName.setEnabled(false);
            txtName.setEditable(false);
          } else {
            txtName.setEnabled(true);
            txtName.setEditable(true);
          }
          chkLocalMacro.setEnabled(false);
        }
      } else {
        txtName.setEnabled(false);
        txtName.setEditable(false);
        txtName.setText("");
        txtComment.setEnabled(false);
        txtComment.setVisible(false);
        argumentsTable.setEnabled(false);
        argumentsTable.setVisible(false);
        chkLocalMacro.setEnabled(false);
      }
    }
  }

  /**
   * Copies both text fields into the element and notifies the model so the tree redraws the node;
   * a null path or a non-element node is ignored.
   */
  private void applyEdits(final TreePath pathToEdit) {
    if (null != pathToEdit && pathToEdit.getLastPathComponent() instanceof MacroElement) {
      final MacroElement elem = (MacroElement) pathToEdit.getLastPathComponent();
      elem.setName(txtName.getText());
      elem.setDescription(txtComment.getText());
      macroTreeModel.notifyNodesChanged(pathToEdit);
    }
  }

  /**
   * Gives the macro only while editedPath still ends in one; for a group or a cleared path the
   * result is null.
   */
  public Object getReturnValue() {
    if (null != editedPath && editedPath.getLastPathComponent() instanceof IMacro) {
      return editedPath.getLastPathComponent();
    }
    return null;
  }

  public boolean isOkPressed() {
    return wasOkPressed;
  }

  /**
   * An element counts as local exactly when the system group doesn't contain it; the local group
   * isn't consulted.
   */
  private boolean isLocalMacro(final MacroElement elem) {
    return (!macroLibrary.getSystemGroup().containsGroup(elem));
  }

  /**
   * Making an element local adds it to the local group and to the tree root when the local group
   * lacks it. Making it global adds it to the system group when that group lacks it.
   * structureChanged starts as whether the opposite group holds the element and becomes true on
   * any addition; if set, the whole tree is refreshed from the root and the editors are reloaded.
   * For example, a macro found only in the system group that is checked local starts true, gets
   * added to the local group and root, and the tree refreshes.
   */
  private void setMacroScope(final MacroElement elem, final boolean local) {
    final MacroGroup2 sysgrp = macroLibrary.getSystemGroup();
    final MacroGroup2 locgrp = macroLibrary.getLocalGroup();
    boolean structureChanged = false;
    if (local) {
      structureChanged = sysgrp.containsElement(elem);
      if (!locgrp.containsGroup(elem)) {
        // добавить в локальную группу, если его там еще нет
        structureChanged = true;
        final MacroGroup2 root = (MacroGroup2) macroTreeModel.getRoot();
        if (elem instanceof MacroGroup2) {
          locgrp.addGroup((MacroGroup2)elem);
          root.addGroup((MacroGroup2)elem);
        } else {
          locgrp.addMacro((IMacro)elem);
          root.addMacro((IMacro)elem);
        }
      }
    } else {
      structureChanged = locgrp.containsElement(elem);
      if (!sysgrp.containsGroup(elem)) {
        structureChanged = true;
        // добавить в системную группу, если его там еще нет
        if (elem instanceof MacroGroup2) {
          sysgrp.addGroup((MacroGroup2)elem);
        } else {
          sysgrp.addMacro((IMacro)elem);
        }
      }
    }
          if (structureChanged) {
        macroTreeModel.fireStructureChanged(new TreePath(macroTreeModel.getRoot()));
        updateEditors(editedPath);
      }

  }

  /**
   * Acts only for nested nodes: a check makes the element local, an uncheck makes it global.
   * Because setSelected in the editor code also fires this listener, merely loading a node whose
   * flag differs from the box can change its scope.
   */
  private void onLocalChanged(final ItemEvent e) {
    final TreePath selectionPath = itemsTree.getSelectionPath();
    final MacroElement elem = (MacroElement) selectionPath.getLastPathComponent();
    final boolean nested = macroTreeModel.isNestedPath(selectionPath);
    if (nested) {
      if (e.getStateChange() == ItemEvent.DESELECTED) {
        // сделать глобальной
        setMacroScope(elem, false);
      } else if (e.getStateChange() == ItemEvent.SELECTED) {
        // сделать локальной
        setMacroScope(elem, true);
      }
    }
  }

  /**
   * Two-column model that reads and writes the macro's arguments in place. Column 0 is the name
   * and any other column is the comment. The row count is the argument array's length, read again
   * on every call. Every cell is editable, and edits go straight into the argument objects through
   * val.toString(), not through applyEdits.
   */
  private static class MacroArgumentsTableModel extends AbstractTableModel {

    private final IMacro macro;

    public MacroArgumentsTableModel(final IMacro macro) {
      this.macro = macro;
    }

    @Override
    public int getRowCount() {
      return macro.getArguments().length;
    }

    @Override
    public int getColumnCount() {
      return 2;
    }

    @Override
    public Object getValueAt(final int row, final int column) {
      if (column == 0) {
        return macro.getArguments()[row].getName();
      } else {
        return macro.getArguments()[row].getComment();
      }
    }

    @Override
    public boolean isCellEditable(final int row, final int column) {
      return true;
    }

    @Override
    public void setValueAt(final Object val, final int row, final int column) {
      if (column == 0) {
        macro.getArguments()[row].setName(val.toString());
      } else {
        macro.getArguments()[row].setComment(val.toString());
      }
    }

    @Override
    public Class getColumnClass(final int columnIndex) {
      return String.class;
    }

    @Override
    public String getColumnName(final int column) {
      if (column == 0) {
        return ResourceHelper.getString("gui.editor.macrolibrary.dialog.argument-name");
      } else {
        return ResourceHelper.getString("gui.editor.macrolibrary.dialog.argument-comment");
      }
    }
  }
}
