/*
 * Controls a label on the canvas: hit-testing against its screen bounds, dragging it to follow the
 * pointer, and editing its text inline. A double-click with the drag button on an editable label
 * opens an InlineLabelEditor held in inlineEditor. Enter commits the editor and closes it, and
 * Escape closes it without committing. Deselecting first commits any open move transaction and
 * then closes the editor. Editing requests are directed to the label's parent through
 * getObjectForEditing.
 */
package rus.sketchpad.control.impl.canvascontrollers;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import labels.Label;
import labels.LabelComponentFactory;
import app.undo.MoveAction;
import app.undo.Transaction2;
import rus.sketchpad.control.MouseEventUtils;
import rus.sketchpad.global.IApplicationGlobal;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.gui.components.InlineLabelEditor;
import rus.sketchpad.gui.components.editors.richeditor.DefaultInlineEditorCallback;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ILabelObject;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.model.ProximityDistance;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.view.BoundsContext;
import rus.sketchpad.view.ISpace;
import rus.sketchpad.view.ViewCanvas;

public class LabelCanvasController extends AbstractCanvasController
{
	public static final ProximityDistance FAR_RESULT = new ProximityDistance(Double.MAX_VALUE, 2);

	/**
	 * The same object as the model, kept with its Label type for bounds lookup and editor
	 * creation.
	 */
	private Label labelRenderer;
	/**
	 * The open inline editor, or null when none is open; key handling and deselect act on it only
	 * when it is set.
	 */
	private InlineLabelEditor inlineEditor;

	public LabelCanvasController(LabelComponentFactory renderer, Label model)
	{
		super(renderer, model);
		labelRenderer = model;
	}

	@Override
	public boolean hitTestRect(ISheet activeSheet, ViewCanvas activeCanvas, Rectangle rect)
	{
		// Rectangle selection never picks up a label.
		return false;
	}

	@Override
	public ProximityDistance hitTest(ISheet activeSheet, ViewCanvas activeCanvas, Point screenPoint)
	{

		// The hit area is the label's bounds on screen, scored at distance 0 inside and in
		// proximity class 2.
		return Label.getScreenLabelBounds(labelRenderer).contains(screenPoint) ? new ProximityDistance(0.0, 2) : FAR_RESULT;
	}

	@Override
	public void handleMousePressed(ISheet activeSheet, ViewCanvas activeCanvas, MouseEvent e, boolean processNext)
	{
		// A click count above one means a double-click.
		if (e.getClickCount() > 1 && MouseEventUtils.isDragButton(e))
		{
			ICanvasObject model = object;
			if (ModelHelpers.isEditable(model, activeSheet))
			{
				activeCanvas.focusObject(model);
				DefaultInlineEditorCallback callback = new DefaultInlineEditorCallback(activeSheet.getUndoManager(), object,
						activeSheet, activeCanvas, "labelText", "undo.settext.single", true);

				// Any editor still open is hidden before a new one is created, so at most one is
				// held.
				if (inlineEditor != null)
					inlineEditor.hideInlineEditor(false);

				// The auto-beautify flag comes from the application's label template defaults.
				IApplicationGlobal application = activeSheet.getWorkbook().getApplication();
				inlineEditor = InlineLabelEditor.create(labelRenderer, activeCanvas, application, activeSheet, callback,
						application.getConstructionDefaults().getLabelTemplate().isAutoBeautify());

				// Returning here skips the inherited press handling, so the double-click does not
				// also start a drag.
				e.consume();
				return;
			}
		}
		// Passes true whatever processNext was.
		super.handleMousePressed(activeSheet, activeCanvas, e, true);
	}

	@Override
	public void handleMouseDragged(ISheet activeSheet, ViewCanvas activeCanvas, MouseEvent e, boolean processNext)
	{
		super.handleMouseDragged(activeSheet, activeCanvas, e, false);
		ILabelObject model = (ILabelObject) object;

		if (ModelHelpers.isMovable(model, activeSheet))
		{
			Point pt1 = e.getPoint();
			ISpace spc = model.getOwner().getSpace();
			// The delta is the pointer in logical coordinates minus the label origin, so the
			// origin lands on the pointer. For example, origin (10, 20) and pointer (15, 22) give
			// a move of (5, 2).
			Vector2D pt2 = spc.toLogical(pt1);
			Vector2D ptOrig = model.getOrigin();
			Vector2D delta = pt2.diff(ptOrig);
			Transaction2 t = beginTransaction();
			MoveAction action = new MoveAction(model, delta);
			t.add(action);
			// The description is set on every drag; onDeselect commits the transaction.
			t.setDescription(ResourceHelper.formatMessage("undo.move.description.single", model));
			e.consume();
		}
	}

	@Override
	public void handleKeyPressed(ISheet activeSheet, BoundsContext activeCanvas, KeyEvent e, boolean processNext)
	{
		super.handleKeyPressed(activeSheet, activeCanvas, e, false);
		if (inlineEditor != null)
		{
			// Enter commits the text and then closes the editor, and Escape closes it without
			// committing. Either way the field is cleared, so later keys are ignored.
			if (KeyEvent.VK_ENTER == e.getKeyCode())
			{
				inlineEditor.commit();
				inlineEditor.hideInlineEditor(true);
				inlineEditor = null;
			}
			else if (KeyEvent.VK_ESCAPE == e.getKeyCode())
			{
				inlineEditor.hideInlineEditor(true);
				inlineEditor = null;
			}
		}

	}

	@Override
	public void onDeselect(ISheet activeSheet, ViewCanvas activeCanvas, ICanvasObject deselectedObject)
	{
		// The move transaction is committed before the editor is closed.
		commitTransaction();
		if (inlineEditor != null)
		{
			inlineEditor.hideInlineEditor(true);
			inlineEditor = null;
		}
		super.onDeselect(activeSheet, activeCanvas, deselectedObject);
	}

	public int getProximityClass()
	{
		return 2;
	}

	@Override
	public ICanvasObject getObjectForEditing()
	{
		// Editing is directed to the label's parent rather than to the label itself.
		return ((ILabelObject) object).getParent();
	}

}
