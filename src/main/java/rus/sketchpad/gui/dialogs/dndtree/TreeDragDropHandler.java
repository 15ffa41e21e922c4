/*
 * Makes a JTree both the drag source and the drop target for rearranging CommandNodes. A drag
 * begins on a recognized gesture from the current selection, as long as the selection is not the
 * root and the policy allows moving it. The transfer carries the TreePath. On drop, the path is
 * read back and the node under the cursor becomes the target. Once the policy's canDrop check
 * passes, copier.copy makes the change. When moveMode is false, every drop-target callback rejects
 * the drag or drop, so the tree only acts as a drag source.
 */
package rus.sketchpad.gui.dialogs.dndtree;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetContext;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.InputEvent;
import java.io.IOException;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.gui.dialogs.CommandNodeCopier;
import rus.sketchpad.gui.dialogs.CustomizeUIDialog;
import transfer.ObjectFlavors;

public class TreeDragDropHandler extends DropTargetAdapter implements
		DragGestureListener, DragSourceListener {

	private final static Log log = LogFactory
			.getLog(TreeDragDropHandler.class);

	private final DragSource dragSource;

	/**
	 * move OR copy
	 */
	private final boolean moveMode;

	private final JTree tree;

	private final CommandNodeCopier copier;

	private final CustomizeUIDialog.NodeRules policy;

	/**
	 * Creates handler with move or copy semantic.
	 */
	public TreeDragDropHandler(JTree tree, boolean move,
			CommandNodeCopier copier, CustomizeUIDialog.NodeRules policy) {
		this.copier = copier;
		this.policy = policy;
		this.tree = tree;
		moveMode = move;
		dragSource = DragSource.getDefaultDragSource();
		DragGestureRecognizer dgr = dragSource.createDefaultDragGestureRecognizer(
				tree,
				DnDConstants.ACTION_COPY_OR_MOVE, this);
		dgr.setSourceActions(dgr.getSourceActions()
				& ~InputEvent.BUTTON3_MASK);
		// registers the tree as drop target
		new DropTarget(tree, this);
		// Swing's built-in drag is turned off so that drags start only through the recognizer
		// created above.
		tree.setDragEnabled(false);
	}

	public CommandNode getSelectedNode() {
		// Returns null when nothing is selected; the cast requires every tree node to be a
		// CommandNode.
		return tree.getSelectionPath() != null ? (CommandNode) tree
				.getSelectionPath().getLastPathComponent() : null;
	}

	public void setSelectedNode(CommandNode node) {
		if (node != null)
			tree.setSelectionPath(new TreePath(node.getPath()));
	}

	/**
	 * @see java.awt.dnd.DragSourceListener#dragEnter(java.awt.dnd.DragSourceDragEvent)
	 */
	public void dragEnter(DragSourceDragEvent event) {
		// The drag-source callbacks do nothing beyond this: dragEnter and dropActionChanged both
		// delegate to the empty dragOver.
		dragOver(event);
	}

	/**
	 * @see java.awt.dnd.DragSourceListener#dragOver(java.awt.dnd.DragSourceDragEvent)
	 */
	public void dragOver(DragSourceDragEvent event) {
	}

	/**
	 * @see java.awt.dnd.DragSourceListener#dropActionChanged(java.awt.dnd.DragSourceDragEvent)
	 */
	public void dropActionChanged(DragSourceDragEvent event) {
		dragOver(event);
	}

	/**
	 * @see java.awt.dnd.DragSourceListener#dragDropEnd(java.awt.dnd.DragSourceDropEvent)
	 */
	public void dragDropEnd(DragSourceDropEvent event) {
	}

	/**
	 * @see java.awt.dnd.DragSourceListener#dragExit(java.awt.dnd.DragSourceEvent)
	 */
	public void dragExit(DragSourceEvent event) {
	}

	/**
	 * @see java.awt.dnd.DragGestureListener#dragGestureRecognized(java.awt.dnd.DragGestureEvent)
	 */
	public void dragGestureRecognized(DragGestureEvent dragGestureEvent) {

		// The dragged node is taken from the selection at gesture time, not from the point where
		// the gesture started.
		TreePath path = tree.getSelectionPath();
		if (path == null) {
			//nothing to dnd
			return;
		}
		// whe path.getPathCount()==1, it means "root" was selected.
		if (path.getPathCount() > 1) {
			CommandNode n = (CommandNode) (path.getLastPathComponent());
			if (policy.canMove(n)) {
				Cursor cursor = moveMode ? DragSource.DefaultMoveDrop
						: DragSource.DefaultCopyDrop;
				// The selected TreePath is the payload, and drop reads it back through
				// readTreePath.
				dragSource.startDrag(dragGestureEvent, cursor,
						new ObjectFlavors.ObjectTransferable(path, false), this);
			}
		}
	}

	public void drop(DropTargetDropEvent event) {
		if (!moveMode) {
			event.rejectDrop();
			return;
		}
		try {
			Transferable tr = event.getTransferable();
			// Only transfers offering the local object flavor are accepted, which is the flavor
			// this handler's own drags use.
			if (!tr.isDataFlavorSupported(ObjectFlavors.localObjectFlavor)) {
				event.rejectDrop();
				return;
			}
			TreePath sourcePath = readTreePath(tr);
			Point point = event.getLocation();
			TreePath destinationPath = tree.getPathForLocation(point.x,
					point.y);
			// A drop over empty space gives a null destinationPath, which canDrop rejects before
			// any node is cast.
			if (!canDrop(sourcePath, destinationPath)) {
				event.rejectDrop();
				log.warn("Can't drop");
				return;
			}

			CommandNode destination = (CommandNode) (destinationPath
					.getLastPathComponent());
			CommandNode source = (CommandNode) (sourcePath.getLastPathComponent());
			CommandNode sourceParent = (CommandNode) source.getParent();
			event.getDropAction();

			// The copier makes the whole tree change; this handler removes nothing from the source
			// location itself.
			copier.copy(source, destination);

			// The drop is accepted only after the copier has returned, and dropComplete(true) then
			// reports success to the drag source.
			event.acceptDrop(DnDConstants.ACTION_COPY);
			DropTargetContext ctx = event.getDropTargetContext();
			ctx.dropComplete(true);
		} catch (IOException exception) {
			log.error("Can't drop", exception);
			event.rejectDrop();
		} catch (UnsupportedFlavorException ufException) {
			log.error("Can't drop", ufException);
			event.rejectDrop();
		}
	}

	/**
	 * Requires the transferred object to be a TreePath; any other type fails the cast.
	 */
	private TreePath readTreePath(Transferable t)
			throws UnsupportedFlavorException, IOException {
		return (TreePath) t.getTransferData(ObjectFlavors.localObjectFlavor);
	}

	/**
	 * @see java.awt.dnd.DropTargetListener#dragEnter(java.awt.dnd.DropTargetDragEvent)
	 */
	public void dragEnter(DropTargetDragEvent event) {
		if (!moveMode) {
			event.rejectDrag();
		} else {
			event.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
		}
	}

	/**
	 * @see java.awt.dnd.DropTargetListener#dropActionChanged(java.awt.dnd.DropTargetDragEvent)
	 */
	public void dropActionChanged(DropTargetDragEvent event) {
		if (!moveMode) {
			event.rejectDrag();
		} else {
			event.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
		}
	}

	/**
	 * @see java.awt.dnd.DropTargetListener#dragOver(java.awt.dnd.DropTargetDragEvent)
	 */
	public void dragOver(DropTargetDragEvent event) {
		if (!moveMode) {
			event.rejectDrag();
		} else {
			Point point = event.getLocation();
			// While dragging, only a missing row under the pointer causes rejection; the policy is
			// not consulted until the drop.
			TreePath destination = tree.getPathForLocation(point.x, point.y);
			if (destination == null) {
				event.rejectDrag();
				return;
			}
			event.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
		}
	}

	private boolean canDrop(TreePath source, TreePath destination) {
		if (destination == null) {
			return false;
		}

		CommandNode n1 = (CommandNode) (source.getLastPathComponent());
		CommandNode n2 = (CommandNode) (destination.getLastPathComponent());

		// The policy receives the target node first and the dragged node second.
		return policy.canDrop(n2, n1);
	}

	public JTree getTree() {
		return tree;
	}

}
