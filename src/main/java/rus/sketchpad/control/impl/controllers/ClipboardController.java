/*
 * Implements cut, copy, paste, paste-in-place and duplicate for the active sheet, and accepts
 * files, images and text dropped or pasted into the view through a Swing TransferHandler.
 * Attaching subscribes the controller to the active sheet's selection and to the workbook's sheet
 * switches, so updateUI keeps the action enablement in step with the selection; detaching removes
 * the transfer handler from the view manager. handleCommand branches on the event's default hint.
 * Copy and cut put a SelectionTransferable on the system clipboard, and cut also removes objects
 * inside one undo transaction. Paste reads the clipboard flavor by flavor, and every macro-based
 * insertion goes through insertMacro, which expands, orders and records the new objects as one
 * undo step.
 */
package rus.sketchpad.control.impl.controllers;

import transfer.SelectionTransferable;
import transfer.ObjectFlavors;

import gnu.trove.THashSet;

import java.awt.Image;
import java.awt.Point;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.TransferHandler;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.valtenix.command.HintChangeListener;

import app.UiUtils;
import app.movement.MovementSolver;
import app.undo.CreateObjectsAction;
import app.undo.RemoveObjectsAction;
import app.undo.Transaction2;
import action.SimpleAction;
import controller.AbstractTool;
import richtext.RichText;
import app.colors.TexText;

import rus.sketchpad.control.ActionControllerEvent;
import rus.sketchpad.control.IActionDispatcher;
import rus.sketchpad.global.IApplicationGlobal;
import rus.sketchpad.global.IGlobalFactory;
import rus.sketchpad.global.ISelection;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.IWorkbook;
import rus.sketchpad.global.IWorkbookSheetListener;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.helpers.IoUtils;
import rus.sketchpad.helpers.StackTraces;
import rus.sketchpad.helpers.macro.IMacro;
import rus.sketchpad.helpers.macro.MacroException;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IFrame;
import rus.sketchpad.model.IFrameObject;
import rus.sketchpad.model.ILocalizable;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.model.SheetObjects;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.impl.decorative.components.TextObject;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.view.ErrorReporter;
import rus.sketchpad.view.TextMode;
import rus.sketchpad.view.renderers.RenderUtils;
import rus.sketchpad.view.styles.ComponentStyle;

/**
 * Ownership of the clipboard is taken but never acted on, and every selection change only
 * recomputes which actions are enabled.
 */
public class ClipboardController extends AbstractTool implements ClipboardOwner, ChangeListener, IWorkbookSheetListener {

	/** Commons logging instance */
	private static final Log log = LogFactory.getLog(ClipboardController.class);

	public ClipboardController() {
		super("clipboard");
	}

	/**
	 * Fetched once per controller instance, so every cut, copy and paste reads and writes the same
	 * clipboard.
	 */
	private final Clipboard systemClipboard = UiUtils.getClipboard();

	/**
	 * The same handler instance is installed on the view manager in attachQuietly and cleared in
	 * detach.
	 */
	private final TransferHandler transferHandler = new ClipboardTransferHandler();

	/**
	 * Removing each listener before adding it keeps a single registration when attach runs more
	 * than once, so stateChanged is not delivered twice; the active sheet and workbook are
	 * dereferenced without checks and must exist.
	 */
	@Override
	public void attachQuietly(IApplicationGlobal application, IActionDispatcher dispatcher) {
		super.attachQuietly(application, dispatcher);
		final ISheet sheet = getActiveSheet();
		final ISelection selection = sheet.getSelection();
		selection.removeChangeListener(this);
		selection.addChangeListener(this);

		final IWorkbook workbook = getWorkbook();
		workbook.removeWorkbookSheetsListener(this);
		workbook.addWorkbookSheetsListener(this);

		getApplication().getViewManager().setTransferHandler(transferHandler);
	}

	@Override
	public void detach() {
		// The view manager is reached through the application, so the handler must be cleared
		// before super.detach runs.
		if (isAttached()) {
			getApplication().getViewManager().setTransferHandler(null);
		}
		super.detach();
	}

	/**
	 * These stay null until register runs, and updateUI dereferences them, so no selection or
	 * sheet notification may reach updateUI before registration.
	 */
	private SimpleAction cutAction;
	private SimpleAction copyAction;
	private SimpleAction pasteAction;
	private SimpleAction pasteInPlaceAction;
    private SimpleAction duplicateAction;

	@Override
	protected void register() {
		cutAction = SimpleAction.createWithLabel(getActionDispatcher(), "cut", getTypeID(), "cut");
		copyAction = SimpleAction.createWithLabel(getActionDispatcher(), "copy", getTypeID(), "copy");
		pasteAction = SimpleAction.createWithLabel(getActionDispatcher(), "paste", getTypeID(), "paste");
		pasteInPlaceAction = SimpleAction.createWithLabel(getActionDispatcher(), "paste-in-place", getTypeID(), "paste-in-place");
		duplicateAction = SimpleAction.createWithLabel(getActionDispatcher(), "duplicate", getTypeID(), "duplicate");

		pasteAction.addHintChangeListener(new HintChangeListener() {
			public void hintChanged(final Object oldValue, final Object newValue, final Object modifiers) {
				updateUI();
			}
		});
		updateUI();
	}

	/**
	 * Commands are ignored while the undo manager is recording or the dispatcher is disabled.
	 */
	private boolean isBlocked() {
		final boolean noDispatching = !getActionDispatcher().isEnabled();
		final boolean isRecording = getActiveSheet().getUndoManager().isRecording();
		return isRecording || noDispatching;
	}

	/**
	 * Copy, cut and duplicate need a non-empty selection. Paste is always enabled, so pasting with
	 * an empty or unsupported clipboard reaches handleCommand and simply inserts nothing.
	 */
	private void updateUI() {
		final boolean notSelected = getActiveSheet().getSelection().list().isEmpty();
		copyAction.setEnabled(!notSelected);
		cutAction.setEnabled(!notSelected);
		duplicateAction.setEnabled(!notSelected);
		pasteAction.setEnabled(true);
		pasteInPlaceAction.setEnabled(true);
    }

	public void stateChanged(final ChangeEvent e) {
		updateUI();
	}

	/**
	 * Only switches of the active sheet matter here, so changes to the sheet list are ignored.
	 */
	public void sheetListChanged() {
	}

	/**
	 * Moves the selection listener from the old sheet to the new one; with no new sheet, the
	 * enablement is left as it was.
	 */
	public void activeSheetChanged(final ISheet oldActiveSheet, final ISheet newActiveSheet) {
		if (oldActiveSheet != null) {
			final ISelection oldSelection = oldActiveSheet.getSelection();
			oldSelection.removeChangeListener(this);
		}
		if (newActiveSheet != null) {
			final ISelection newSelection = newActiveSheet.getSelection();
			newSelection.addChangeListener(this);
			updateUI();
		}
	}

	/**
	 * Nothing is cleared here; paste always reads whatever the clipboard currently holds.
	 */
	public void lostOwnership(final Clipboard clipboard, final Transferable contents) {
	}

	/**
	 * The paste target is resolved once before branching, and copy and cut also store it in the
	 * transferable, so every command depends on the highlight and the last mouse location.
	 */
	public void handleCommand(final ActionControllerEvent e) {
		final Object type = e.getDefaultHint();
		final ISheet sheet = getActiveSheet();
		if (isBlocked()) {
			return;
		}
		final IGlobalFactory factory = getApplication().getGlobalFactory();

		final IFrameObject mouseTarget = findPasteTarget(sheet, getViewCanvas().getHighlighted());

		// The selection is first grouped by owning frame, so each group expands inside its own
		// frame. Grouping finishes before any insertion, and insertMacro replaces the selection
		// for each group, so the final selection holds only the group inserted last, in HashMap
		// order.
		if ("duplicate".equals(type)) {
            final List selection = sheet.getSelection().list();
            final Map pieces = new HashMap();
            for(final Iterator iterator = selection.iterator(); iterator.hasNext(); ) {
                final ICanvasObject object = (ICanvasObject) iterator.next();
                final IFrame frame = object.getOwner();
                if(!pieces.containsKey(frame)) {
                    pieces.put(frame, new ArrayList());
                }
                ((List) pieces.get(frame)).add(object);
            }

            for(final Iterator iterator = pieces.entrySet().iterator(); iterator.hasNext(); ) {
                final Map.Entry entry = (Map.Entry) iterator.next();
                final IFrame owner = (IFrame) entry.getKey();
                final List collection = (List) entry.getValue();
                final SelectionMacroFactory builder = new SelectionMacroFactory(collection);
                try {
                    // Passing false keeps the duplicates where the argument macro puts them, with
                    // no recentering. A failing group is logged and reported, and the loop goes on
                    // with the remaining groups, each of which is its own undo step.
                    insertMacro(builder.createArgumentMacro(factory), builder.getSameFrameArguments(), false, "undo.duplicate.description", (IFrameObject) owner, sheet);
				} catch (final Exception e1) {
					log.error("Error in duplicate", e1);
                    ErrorReporter.showError(ResourceHelper.formatMessage("error.dublicate", StackTraces.getRootCause(e1)));
				}
            }
		} else if ("cut".equals(type) || "copy".equals(type)) {
			final List selection = sheet.getSelection().list();
			// The set feeds both the transferable and the undo description of a cut.
			final Set selectionSet = new HashSet(selection);

			final SelectionMacroFactory builder = new SelectionMacroFactory(selection);
			try {
				// The transferable is built before anything is removed, while the selected objects
				// are still on the sheet.
				final SelectionTransferable transferable = new SelectionTransferable(mouseTarget, sheet, selectionSet, null, builder, factory);
				if ("cut".equals(type)) {
					// Cut removes every object that ModelHelpers.allDependencies returns for the
					// selection among all objects of the sheet, which can include more than the
					// selection itself.
					final List objects = ModelHelpers.allDependencies(selection, ModelHelpers.allObjects(sheet.getRootFrame()), true, false);
					// A single object that cannot be removed aborts the whole cut silently:
					// nothing is removed and the clipboard keeps its old contents.
					for (final Iterator iterator = objects.iterator(); iterator.hasNext();) {
						if (!ModelHelpers.isRemovable((ICanvasObject) iterator.next(), sheet)) {
							return;
						}
					}
					// All removals go into one transaction, so one undo restores them together.
					final Transaction2 cutTransaction = sheet.getUndoManager().openTransaction(this);
					for (final Iterator iterator = objects.iterator(); iterator.hasNext();) {
						final ICanvasObject object = (ICanvasObject) iterator.next();
						cutTransaction.add(new RemoveObjectsAction(object));
					}
					cutTransaction.setDescription(ResourceHelper.formatCollectionMessage("undo.cut.description", selectionSet));
					cutTransaction.commit();
					// The clipboard is written only after the commit, so if removal throws, the
					// error is reported and the clipboard is left untouched.
					systemClipboard.setContents(transferable, this);
				} else {
					systemClipboard.setContents(transferable, this);
				}
			} catch (final Exception e2) {
				log.error("Error in copy/cut", e2);
			    if ("cut".equals(type)) {
                    ErrorReporter.showError(ResourceHelper.formatMessage("error.cut", StackTraces.getRootCause(e2)));
                } else {
                    ErrorReporter.showError(ResourceHelper.formatMessage("error.copy", StackTraces.getRootCause(e2)));
                }
			}
		} else if ("paste".equals(type) || "paste-in-place".equals(type)) {
			// A null result means the clipboard is empty, and the paste does nothing.
			final Transferable transferable = systemClipboard.getContents(null);
			if (transferable != null) {
				try {
					// Flavors are tried in priority order: an in-process selection, then a
					// persistent macro, then an image, then XML or text.
					if (transferable.isDataFlavorSupported(ObjectFlavors.localObjectFlavor)) {
						final Object parameter = transferable.getTransferData(ObjectFlavors.localObjectFlavor);
						if (parameter instanceof SelectionTransferable) {
							final SelectionTransferable selectionTransferable = (SelectionTransferable) parameter;
							final ISheet sourceSheet = selectionTransferable.getSheet();
							selectionTransferable.getFrame();
							final SelectionMacroFactory builder = selectionTransferable.getBuilder();

							// Handed to createFrameMacro and then to insertMacro, which drops
							// these labels from the inserted objects; in the base-macro path it
							// stays empty.
							final ArrayList freeLabels = new ArrayList();

							//First try to paste in the same frame
							IMacro macro;
							try {
								// Only a paste into the sheet the selection came from attempts a
								// frame macro bound to the target; other sheets, or a
								// MacroException, fall back to the base macro.
								if (sheet == sourceSheet) {
									macro = builder.createFrameMacro(factory, freeLabels, mouseTarget);
								} else {
									macro = builder.createBaseMacro(factory);
								}
							} catch (final MacroException e1) {
								//Otherwise paste as is
								macro = builder.createBaseMacro(factory);
							}

							// "paste" recenters the result on the target frame, while
							// "paste-in-place" keeps the positions the macro produced.
							insertMacro(macro, freeLabels, "paste".equals(type), "undo.paste.description", mouseTarget, sheet);
						} else {
							log.warn("Unknown transferable type:" + parameter.getClass());
						}
					} else if (transferable.isDataFlavorSupported(ObjectFlavors.persistentMacroFlavor)) {
						final IMacro macro = (IMacro) transferable.getTransferData(ObjectFlavors.persistentMacroFlavor);
						// A persistent macro is always recentered, even for paste-in-place.
						insertMacro(macro, Collections.EMPTY_LIST, true, "undo.paste.description", mouseTarget, sheet);
					} else if (transferable.isDataFlavorSupported(ObjectFlavors.imageFlavor)) {
						pasteImage(sheet, mouseTarget, transferable);
					} else if (transferable.isDataFlavorSupported(ObjectFlavors.xmlFlavor) || transferable.isDataFlavorSupported(ObjectFlavors.textFlavor)) {
						pasteText(getActiveSheet(), mouseTarget, transferable);
					}
				} catch (final Exception e2) {
					log.error("Error in paste", e2);
				    ErrorReporter.showError(ResourceHelper.formatMessage("error.paste", StackTraces.getRootCause(e2)));
				}
			}
		} else {
			// Any other hint reaching this controller throws an exception instead of being
			// ignored.
			throw new IllegalArgumentException("Can't recognize command hint:'" + type + "'. Only 'cut', 'copy', 'paste' allowed");
		}
	}

	/**
	 * The target is chosen in three steps: a frame object that is the single highlighted object,
	 * otherwise the top frame under the last mouse location, otherwise the root frame. With two
	 * objects highlighted, the first step is skipped.
	 */
	private IFrameObject findPasteTarget(final ISheet sheet, final Collection highlighted) {
		if (highlighted.size() == 1) {
			final ICanvasObject co = (ICanvasObject) highlighted.iterator().next();
			if (co instanceof IFrameObject) {
				return (IFrameObject) co;
			}
		}
		final IFrameObject mouseTarget = ModelHelpers.findTopFrame(sheet, getActionDispatcher().getLastMouseLocation());
		if (mouseTarget != null) {
			return mouseTarget;
		}
		return sheet.getRootFrame();
	}

	/**
	 * The image goes into the workbook's multimedia store, and its id is wrapped in a TeX
	 * document. The text object is placed at the last mouse location converted into the target's
	 * logical space, and resizing by content is switched off so that the bounds keep the image's
	 * pixel size.
	 */
	public static void pasteImage(final ISheet sheet, final IFrameObject target, final Transferable transferable) throws UnsupportedFlavorException, IOException {
		final Image image = (Image) transferable.getTransferData(ObjectFlavors.imageFlavor);
		final String imageId = sheet.getWorkbook().getMultimediaStore().addImage(image);
		// The id is passed through TexText.escapeTex before it is embedded, so characters with
		// meaning in TeX do not break the markup.
		final TextObject textObject = SheetObjects.createTextWithContent(sheet, RichText.create(TextMode.TEX, String.format("\\begin{document}\\imageref{%s}\\end{document}", TexText.escapeTex(imageId))));
		final Point mouseLocation = sheet.getWorkbook().getApplication().getActionDispatcher().getLastMouseLocation();
		textObject.setOrigin(target.getSpace().toLogical(mouseLocation));
		final int width = image.getWidth(RenderUtils.NO_OBSERVER);
		final int height = image.getHeight(RenderUtils.NO_OBSERVER);
		((ComponentStyle) textObject.getStyle()).setResizeByContent(false);
		((ComponentStyle) textObject.getStyle()).setBounds(width, height);
		ModelHelpers.addObjectUndoable(sheet, target, textObject, ResourceHelper.formatVarargMessage("undo.paste.description", textObject));
	}

	/**
	 * The clipboard text is read in full and becomes TeX rich text unchanged, so markup in it is
	 * interpreted, not shown literally; the text is placed at the mouse location like an image and
	 * added as an undoable step.
	 */
	public static void pasteText(final ISheet sheet, final IFrameObject target, final Transferable transferable) throws Exception {
		final TextObject textObject = SheetObjects.createTextWithContent(sheet, RichText.create(TextMode.TEX, IoUtils.readString(ObjectFlavors.textFlavor.getReaderForText(transferable))));
		final Point mouseLocation = sheet.getWorkbook().getApplication().getActionDispatcher().getLastMouseLocation();
		textObject.setOrigin(target.getSpace().toLogical(mouseLocation));
		ModelHelpers.addObjectUndoable(sheet, target, textObject, ResourceHelper.formatVarargMessage("undo.paste.description", textObject));
	}

	/**
	 * Expands the macro in the target's scripting context and coordinate space, and removes the
	 * free labels from the result. The rest is then added as one undo step, and the selection is
	 * replaced with what was added.
	 */
	private void insertMacro(final IMacro macro, final List freeLabels, final boolean basedOnFrame, final String description, final IFrameObject pasteTarget, final ISheet sheet) throws StorageException {
		final List inserted = macro.expand(freeLabels, getApplication().getGlobalFactory(), getApplication().getConstructionDefaults(), pasteTarget.getScriptingContext(), pasteTarget
				.getSpace());

		RunMacroController.removeRedundantLabels(freeLabels, inserted);
		inserted.removeAll(freeLabels);

		// Reversing the child-to-parent order puts each frame before its contents.
		final List insertionOrder = ModelHelpers.sortChildToParent(inserted, inserted, true, true);
		Collections.reverse(insertionOrder);

		// drop objects that are already added together with their enclosing frame
		for (int current = 0; current < insertionOrder.size(); current++) {
			final ICanvasObject object = (ICanvasObject) insertionOrder.get(current);
			if (object instanceof IFrameObject) {
				final IFrameObject frame = (IFrameObject) object;
				final List descendants = ModelHelpers.descendants(frame);
				descendants.remove(frame);
				if (insertionOrder.removeAll(descendants)) {
					current = 0;
				}
			}
		}
		// Ids and labels are adjusted against the sheet before any addition is recorded.
		ModelHelpers.updateUids(insertionOrder, sheet);
		ModelHelpers.updateLabels(insertionOrder, sheet);
		final Transaction2 transaction = sheet.getUndoManager().openTransaction(this);
		try {
			// A fresh set per call tracks which objects have already been recorded.
			recordAdditions(insertionOrder, pasteTarget, transaction, new THashSet());
			if (basedOnFrame) {
				final Rectangle2D frame = pasteTarget.getSpace().getFrame();

				double sumX = 0;
				double sumY = 0;
				int count = 0;

				for (final Iterator iterator = insertionOrder.iterator(); iterator.hasNext();) {
					final ICanvasObject object = (ICanvasObject) iterator.next();
					if (object instanceof ILocalizable) {
						sumX += ((ILocalizable) object).getOrigin().x;
						sumY += ((ILocalizable) object).getOrigin().y;
						count++;
					}
				}
				// When no inserted object is ILocalizable, count is 0 and the frame center is used,
				// so nothing moves. Example: origins (0,0) and (10,4) give a center of (5,2). With a frame
				// centered at (100,50), everything moves by (95,48).
				final Vector2D center = count == 0 ? new Vector2D(frame.getCenterX(), frame.getCenterY()) : new Vector2D(sumX / count, sumY / count);
				// MovementSolver turns the single offset into per-object movements; only each
				// object's own movement is applied, through move.
				final Map movements = MovementSolver.computeMovements(insertionOrder, new Vector2D(frame.getCenterX() - center.x, frame.getCenterY() - center.y)).collectOwnMovements();
				for (Iterator iterator = movements.entrySet().iterator(); iterator.hasNext();) {
					final Map.Entry entry = (Map.Entry) iterator.next();
					((ICanvasObject) entry.getKey()).move((Vector2D) entry.getValue());
				}
			}
			transaction.commitWithDescription(ResourceHelper.formatCollectionMessage(description, insertionOrder));
		} finally {
			transaction.rollback();
		}
		sheet.getSelection().replaceWith(insertionOrder);
	}

	/**
	 * Walks depth-first and records each object with the frame it is added to; a frame object's
	 * children are recorded with that frame as owner. The serial set skips objects reached a
	 * second time, so none is recorded twice.
	 */
	private static void recordAdditions(final Collection objects, final IFrameObject frame, final Transaction2 transaction, final Collection serial) {
		for (final Iterator iterator = objects.iterator(); iterator.hasNext();) {
			final ICanvasObject object = (ICanvasObject) iterator.next();
			if (!serial.contains(object)) {
				transaction.add(new CreateObjectsAction(frame, object));
				serial.add(object);
				if (object instanceof IFrameObject) {
					final IFrameObject child = (IFrameObject) object;
					recordAdditions(child.getObjects(), child, transaction, serial);
				}
			}
		}
	}

	/**
	 * Works for import only: getSourceActions returns NONE, so nothing can be dragged or copied
	 * out of the view through it.
	 */
	private class ClipboardTransferHandler extends TransferHandler {

		@Override
        public int getSourceActions(final JComponent c) {
			return NONE;
		}

		@Override
        public Icon getVisualRepresentation(final Transferable t) {
			return null;
		}

		@Override
        public boolean canImport(final JComponent comp, final DataFlavor[] transferFlavors) {
			// Accepts the transfer as soon as any one offered flavor is a file list, matches the
			// image flavor, or is a text type.
			for (int i = 0; i < transferFlavors.length; i++) {
				DataFlavor transferFlavor = transferFlavors[i];
				if (transferFlavor.isFlavorJavaFileListType()) {
					return true;
				} else if (transferFlavor.match(ObjectFlavors.imageFlavor)) {
					return true;
				} else if (transferFlavor.isFlavorTextType()) {
					return true;
				}
			}
			return false;
		}

		@Override
        public boolean importData(final JComponent comp, final Transferable t) {
			try {
				final ISheet sheet = getActiveSheet();
				final Collection highlighted = getViewCanvas().getHighlighted();

				final IFrameObject target = findPasteTarget(sheet, highlighted);
				if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
					for (Iterator iterator = ((Iterable) t.getTransferData(DataFlavor.javaFileListFlavor)).iterator(); iterator.hasNext();) {
						File file = (File) iterator.next();
						dispatcher.invokeActionController(new ActionControllerEvent(null, "open", file));
						return true;
					}
				} else if (t.isDataFlavorSupported(ObjectFlavors.imageFlavor)) {
					pasteImage(sheet, target, t);
					return true;
				} else if (t.isDataFlavorSupported(ObjectFlavors.textFlavor) || t.isDataFlavorSupported(ObjectFlavors.xmlFlavor)) {
					pasteText(sheet, target, t);
					return true;
				}
			} catch (final Exception e) {
				log.error(e);
			}
			return false;
		}

	}
}
