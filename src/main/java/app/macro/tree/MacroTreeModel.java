/*
 * Presents a MacroGroup2 hierarchy as a Swing TreeModel, where each group's children are its
 * subgroups followed by its macros, and macros are leaves. attachTree connects drag-and-drop to a
 * JTree. A drag carries the selected TreePath, and a drop moves or copies that element into the
 * group under the pointer. When the source parent or the target sits exactly at rootDepth, the
 * change is mirrored into the macro library's system group. Structure-change events then go to the
 * registered listeners.
 */
package app.macro.tree;

import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceContext;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import javax.swing.JTree;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.helpers.macro.IMacro;
import rus.sketchpad.helpers.macro.MacroElement;
import rus.sketchpad.helpers.macro.MacroGroup;
import rus.sketchpad.helpers.macro.MacroGroup2;
import rus.sketchpad.helpers.macro.MacroLibrary2;

import transfer.ObjectFlavors;

public class MacroTreeModel implements TreeModel {
  private final static Log log = LogFactory.getLog(MacroTreeModel.class);

  private MacroGroup2 rootGroup;

  private final List listeners = new ArrayList();
  private JTree itemsTree;
  /**
   * Optional. While null, dragEnter never rejects and drops skip the system-group mirroring.
   */
  private MacroLibrary2 macroLibrary = null;

  // support for DnD
  private final DragSource dragSource = DragSource.getDefaultDragSource();
  private final DragGestureListener dragGestureListener = new MacroDragGestureListener();
  private final DragSourceListener dragSourceListener = new MacroDragSourceListener();
  private final DropTargetListener dropTargetListener = new MacroDropTarget();

  /**
   * Path-count threshold. Paths of at most this length cannot be dragged, and drops need a target
   * count of at least rootDepth.
   */
  protected final int rootDepth;


  public MacroTreeModel() {
    this(1);
  }

  public MacroTreeModel(int rootDepth) {
    this(new MacroGroup(), rootDepth);
  }

  public MacroTreeModel(MacroGroup2 group, int rootDepth) {
    rootGroup = group;
    this.rootDepth = rootDepth;
  }

  public boolean isNestedPath(TreePath path) {
    // With rootDepth 2, [root,g] gives false and [root,g,m] gives true.
    return path.getPathCount()>rootDepth;
  }

  public void setMacroLibrary(MacroLibrary2 macroLibrary) {
    this.macroLibrary = macroLibrary;
  }

  /**
   * Must be called before any drag or drop, because the listeners read itemsTree.
   */
  public void attachTree(JTree tree) {
    this.itemsTree = tree;

    dragSource.createDefaultDragGestureRecognizer(tree,
        DnDConstants.ACTION_COPY_OR_MOVE, dragGestureListener);
    new DropTarget(tree, DnDConstants.ACTION_COPY_OR_MOVE, dropTargetListener, true);
  }

  public Object getRoot() {
    return rootGroup;
  }

  public Object getChild(Object parent, int index) {
    MacroGroup2 group = (MacroGroup2) parent;
    int gsize = group.getGroups().size();
    // Groups come first. With 2 groups and 3 macros, index 3 gives macro 1.
    if (index < gsize) {
      return group.getGroups().get(index);
    }
    return group.getMacros().get(index - gsize);
  }

  public int getChildCount(Object parent) {
    if (parent instanceof MacroGroup2) {
      MacroGroup2 group = (MacroGroup2) parent;
      return group.getMacros().size() + group.getGroups().size();
    } else {
      // Anything that is not a group, such as a macro, reports no children.
      return 0;
    }
  }

  public boolean isLeaf(Object node) {
    return node instanceof IMacro;
  }

  /**
   * Edits made in the tree are ignored.
   */
  public void valueForPathChanged(TreePath path, Object newValue) {
  }

  public int getIndexOfChild(Object parent, Object child) {
    MacroGroup2 group = (MacroGroup2) parent;
    if (group.getGroups().contains(child)) {
      return group.getGroups().indexOf(child);
    }
    int index = group.getMacros().indexOf(child);
    // Returns -1 when the child is absent. Otherwise the index matches getChild's layout, with
    // macros offset by the group count.
    return index < 0 ? -1 : group.getGroups().size() + index;
  }

  public TreePath findPath(MacroElement element) {
    Object root = getRoot();
    Stack stack = new Stack();
    // The search compares children only, by identity. Passing the root itself therefore returns
    // null.
    if (findPathRecursive(root, element, stack)) {
      return new TreePath(stack.toArray());
    } else {
      return null;
    }
  }

  private boolean findPathRecursive(Object node, Object element, Stack stack) {
    // The node is pushed on entry and popped on failure. On success the stack holds the path from
    // the root to the element.
    stack.push(node);
    int n = getChildCount(node);
    for (int i = 0; i < n; i++) {
      Object child = getChild(node, i);
      if (child == element) {
        stack.add(child);
        return true;
      }
      if (findPathRecursive(child, element, stack)) {
        return true;
      }
    }
    stack.pop();
    return false;
  }

  public void notifyNodesChanged(TreePath path) {
    fireNodesChanged(path);
  }

  private void fireNodesChanged(TreePath path) {
    TreeModelEvent event = new TreeModelEvent(this, path);
    for (Iterator it = listeners.iterator(); it.hasNext();) {
      TreeModelListener listener = (TreeModelListener) it.next();
      listener.treeNodesChanged(event);
    }
  }

  public void fireStructureChanged(TreePath path) {
    TreeModelEvent event = new TreeModelEvent(this, path);
    for (Iterator it = listeners.iterator(); it.hasNext();) {
      TreeModelListener listener = (TreeModelListener) it.next();
      listener.treeStructureChanged(event);
    }
  }

  public void addTreeModelListener(TreeModelListener l) {
    // Duplicate registrations are ignored.
    if (!listeners.contains(l)) {
      listeners.add(l);
    }
  }

  public void removeTreeModelListener(TreeModelListener l) {
    listeners.remove(l);
  }

  private class MacroDropTarget extends DropTargetAdapter {
    // DropTarget listener class

    @Override
    public void dragEnter(DropTargetDragEvent event) {
      Point location = event.getLocation();
      // Rejects only when the node under the pointer is a macro for which the system group's
      // containsGroup is false. dragOver is empty, so this is checked once, on entry.
      TreePath dnl = itemsTree.getPathForLocation(location.x, location.y);
      if (dnl != null &&
          dnl.getLastPathComponent() instanceof IMacro &&
          macroLibrary != null) {
        IMacro macro = (IMacro) dnl.getLastPathComponent();
        if (!macroLibrary.getSystemGroup().containsGroup((MacroElement) macro)) {
          event.rejectDrag();
        }
      }
    }

    @Override
    public void dragOver(DropTargetDragEvent event) {
    }

    @Override
    public void dragExit(DropTargetEvent event) {
    }

    public void drop(DropTargetDropEvent event) {
      Point location = event.getLocation();
      TreePath dnl = itemsTree.getPathForLocation(location.x, location.y);
      if (dnl == null) {
        event.rejectDrop();
        return;
      }
      if (dnl.getLastPathComponent() instanceof IMacro) {
        // drop on macros --> drop on parent
        dnl = dnl.getParentPath();
      }
      // With rootDepth 2, [root] with count 1 is refused and [root,g] with count 2 is accepted.
      if (dnl.getPathCount() <= rootDepth-1) {
        // forbid dropping above the root depth
        event.rejectDrop();
        return;
      }
      MacroGroup2 group = (MacroGroup2) dnl.getLastPathComponent();
      if (event.isDataFlavorSupported(ObjectFlavors.localObjectFlavor)) {
        Transferable transferable = event.getTransferable();
        try {
          TreePath path2 = (TreePath) transferable.getTransferData(ObjectFlavors.localObjectFlavor);
          // Dropping an element back into its own parent is refused.
          if (dnl.equals(path2.getParentPath())) {
            event.rejectDrop();
            return;
          }
          // MOVE is tested first, so an action that has both bits set is handled as a move.
          if ((event.getDropAction() & DnDConstants.ACTION_MOVE) != 0) {
            MacroElement element = (MacroElement) path2.getLastPathComponent();
            MacroGroup2 parent = (MacroGroup2) path2.getParentPath().getLastPathComponent();
            if (element instanceof IMacro) {
              IMacro macro = (IMacro) element;
              // The macro is added to the target before it is removed from its old parent. The
              // system group loses it if the old parent was at rootDepth, and gains it if the
              // target is.
              group.addMacro(macro);
              parent.removeMacro(macro);
              if (macroLibrary != null) {
                if (path2.getParentPath().getPathCount() == rootDepth) {
                  macroLibrary.getSystemGroup().removeMacro(macro);
                }
                if (dnl.getPathCount() == rootDepth) {
                  macroLibrary.getSystemGroup().addMacro(macro);
                }
              }
            } else if (element instanceof MacroGroup2) {
              MacroGroup2 child = (MacroGroup2) element;
              group.addGroup(child);
              parent.removeGroup(child);
              if (macroLibrary != null) {
                if (path2.getParentPath().getPathCount() == rootDepth) {
                  macroLibrary.getSystemGroup().removeGroup(child);
                }
                if (dnl.getPathCount() == rootDepth) {
                  macroLibrary.getSystemGroup().addGroup(child);
                }
              }
            } else {
              // This is caught below, logged, and the drop is rejected.
              throw new IllegalArgumentException("Can't remove object:" + element);
            }
          } else if ((event.getDropAction() & DnDConstants.ACTION_COPY) != 0) {
            MacroElement element = (MacroElement) path2.getLastPathComponent();
            if (element instanceof IMacro) {
              IMacro macro = (IMacro) element;
              // The same macro instance is added, so it then sits in both groups.
              group.addMacro(macro);
              // Copy checks the target's depth, as move does.
              if (macroLibrary != null && dnl.getPathCount() == rootDepth) {
                macroLibrary.getSystemGroup().addMacro(macro);
              }
            } else if (element instanceof MacroGroup2) {
              MacroGroup2 child = (MacroGroup2) element;
              // Copying a group inserts a duplicate, and the system group receives the same
              // duplicate.
              MacroGroup2 copy = (MacroGroup2) child.duplicate();
              group.addGroup(copy);
              if (macroLibrary != null && dnl.getPathCount() == rootDepth) {
                macroLibrary.getSystemGroup().addGroup(copy);
              }
            } else {
              throw new IllegalArgumentException("Can't remove object:" + element);
            }
          }
          // Both the old parent and the target are announced, so listeners get two structure
          // events.
          fireStructureChanged(path2.getParentPath());
          fireStructureChanged(dnl);
        }
        catch (Exception e) {
          log.error("Error in drop", e);
          event.rejectDrop();
        }
      }
    }

  }

  private class MacroDragSourceListener extends DragSourceAdapter {
    //Drag source listener class

    //	 Change cursor when dragged over target

    @Override
    public void dragEnter(DragSourceDragEvent event) {
      DragSourceContext context = event.getDragSourceContext();
      // The cursor is set from the drop action on entry only. Move takes priority over copy.
      if ((event.getDropAction() & DnDConstants.ACTION_MOVE) != 0) {
        context.setCursor(DragSource.DefaultMoveDrop);
      } else if ((event.getDropAction() & DnDConstants.ACTION_COPY) != 0) {
        context.setCursor(DragSource.DefaultCopyDrop);
      } else {
        context.setCursor(DragSource.DefaultMoveNoDrop);
      }
    }

    @Override
    public void dragExit(DragSourceEvent event) {
    }

    @Override
    public void dragDropEnd(DragSourceDropEvent event) {
    }
  }

  private class MacroDragGestureListener implements DragGestureListener {

    public void dragGestureRecognized(DragGestureEvent event) {
      // Uses the tree's selection, not the pointer position. Paths of length rootDepth or less are
      // never dragged, and a drag transfers the TreePath itself.
      TreePath path = itemsTree.getSelectionPath();
      if (path == null || path.getPathCount() <= rootDepth) {
        // only paths below the root depth can be dragged
        return;
      }
      dragSource.startDrag(event, DragSource.DefaultMoveDrop,
          new ObjectFlavors.ObjectTransferable(path, false), dragSourceListener);
    }
  }
}
