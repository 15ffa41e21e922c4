/*
 * Shows or hides the label of a picked object, or edits a picked label inline. A single
 * object-selection step, filtered by FilterForLabelController, finishes the controller. If the
 * pick is a label and the mode is interactive, it is edited in place. Otherwise labelObjects finds
 * or creates the label through findOrCreateLabel and toggles its visibility within the current
 * transaction, storing an undo description. The static findLabel and stickLabel let other code
 * look up or attach labels without going through the controller's steps.
 */
package rus.sketchpad.control.impl.objcontrollers;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import rus.sketchpad.control.impl.sandbox.AbstractFSMStep;
import rus.sketchpad.control.impl.sandbox.BaseFSMController;
import rus.sketchpad.control.impl.sandbox.steps.SelectObjectStep;
import rus.sketchpad.global.IApplicationGlobal;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.SketchpadResources;
import rus.sketchpad.gui.components.InlineLabelEditor;
import rus.sketchpad.helpers.filters.IBooleanObjectFilter;
import rus.sketchpad.helpers.undo.AddObjectCommand;
import rus.sketchpad.helpers.undo.ITransaction;
import rus.sketchpad.helpers.undo.SetPropertyCommand;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IFrame;
import rus.sketchpad.model.ILabelObject;
import rus.sketchpad.model.ILabelable;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.Visibility;
import rus.sketchpad.model.impl.decorative.labels.LabelFactory;
import rus.sketchpad.model.impl.decorative.labels.LabelObject;
import rus.sketchpad.storage.ConstructionDefaults;
import rus.sketchpad.view.TextMode;
import rus.sketchpad.view.selnonia.CommonModelRestriction;
import rus.sketchpad.view.styles.LabelStyle;

public class LabelController extends BaseFSMController
{
	/**
	 * Picks either a labelable object or an existing label, as the filter allows.
	 */
	private SelectObjectStep selectLabelableStep;
	/**
	 * Set by labelObjects to the show or hide message for the last label toggled; the inline-edit
	 * path leaves it unchanged, so it may be null.
	 */
	private String description;

	public LabelController()
	{
		super("component-label", "controllers.label.name", true);
		selectLabelableStep = new SelectObjectStep("select-labeable",
														  "controllers.label.Object",
														  "cursors.label",
														  new FilterForLabelController());
		setupSteps(selectLabelableStep);
		addFinalTransition(selectLabelableStep, AbstractFSMStep.COMPLETED);
	}

	protected void afterStateChanged(Object nextState)
	{
		if (isFinished())
		{
			ICanvasObject argument = (ICanvasObject) getArgument(0, 0);
			if (argument instanceof ILabelObject && isInteractiveMode())
			{
				InlineLabelEditor.doEdit((ILabelObject) argument, getViewCanvas(), getActiveSheet());
			}
			else
			{
				Vector2D offset = Vector2D.ZERO;
				// An optional second argument of the step gives the label offset; without it the
				// label sticks at Vector2D.ZERO.
				if (hasArgument(0, 1))
				{
					offset = (Vector2D) getArgument(0, 1);
				}
				labelObjects(Collections.singletonList(argument), offset, isInteractiveMode());
			}
		}
	}

	protected String getConstructionDescription()
	{
		return description;
	}

	protected void labelObjects(final List list, Vector2D offset, boolean ineractive)
	{
		ITransaction tx = getTransaction();
		for (Iterator objIterator = list.iterator(); objIterator.hasNext();)
		{
			ILabelable labelable = (ILabelable) objIterator.next();
			ILabelObject labelObject = findOrCreateLabel(labelable, offset, ineractive);
			// A label's visibility is flipped each time: a hidden label is shown, and a visible
			// one is hidden.
			boolean showOp = !labelObject.getVisibility().isVisible();
			tx.doCommand(new SetPropertyCommand(labelObject, "visibility", showOp ? Visibility.VISIBLE : Visibility.HIDDEN));
			//todo: normal messages
			if (showOp)
			{
				description = SketchpadResources.formatMessage("undo.show.label", labelObject);
			}
			else
			{
				description = SketchpadResources.formatMessage("undo.hide.label", labelObject);
			}
		}
	}

	private ILabelObject findOrCreateLabel(ILabelable labelable, Vector2D offset, boolean interactively)
	{
		IFrame frame = labelable.getOwner();
		// Only the owner frame's objects are searched, and the first label whose parents include
		// the object wins.
		for (Iterator objIterator = frame.getObjects().iterator(); objIterator.hasNext();)
		{
			ICanvasObject obj = (ICanvasObject) objIterator.next();
			if ((obj instanceof ILabelObject)
				 && obj.getParents().contains(labelable))
			{
				return (ILabelObject) obj;
			}
		}
		// A new label is created hidden, so the toggle in labelObjects sees it as not visible and
		// shows it; the first click therefore makes a label appear.
		LabelFactory factory = (LabelFactory) getFactory();
		String newUid = factory.createNextObjectUid(getActiveSheet());
		ConstructionDefaults cd = getApplication().getConstructionDefaults();
		LabelStyle style = cd.createLabelStyle();
		style.setTextMode(TextMode.HTML);
		CommonModelRestriction modelRestriction = cd.createMR(ConstructionDefaults.ModelRestrictionFor.DECORATION_MODEL_RESTRICTION);
		ILabelObject label = new LabelObject(factory, newUid, style, modelRestriction);
		labelable.stickLabel(label, offset, cd.getLabelDistance());
		label.setVisibility(Visibility.HIDDEN);
		addObject(label, frame);
		// The new label is pushed as a construction argument after being added to the frame.
		pushArgument(label);
		if (interactively)
		{
			//todo: doEdit(controller,...)
			InlineLabelEditor.doEdit(label, getViewCanvas(), getActiveSheet());
		}
		return label;
	}

	/**
	 * Searches the owner frame the same way findOrCreateLabel does, but returns null instead of
	 * creating a label when none is found.
	 */
	public static ILabelObject findLabel(ILabelable labelable)
	{
		for (Iterator objIterator = labelable.getOwner().getObjects().iterator(); objIterator.hasNext();)
		{
			ICanvasObject obj = (ICanvasObject) objIterator.next();
			if (obj instanceof ILabelObject && obj.getParents().contains(labelable))
			{
				return (ILabelObject) obj;
			}
		}
		return null;
	}

	//reuses an existing label of the object on the sheet, otherwise adds a new one
	public static ILabelObject stickLabel(ILabelable labelable, Vector2D offset, Visibility visibility, ISheet sheet, ITransaction tx)
	{
		// A fresh label and UID are built before the search and are used only if no existing label
		// is found.
		IApplicationGlobal global = sheet.getWorkbook().getApplication();
		LabelFactory factory = (LabelFactory) global.getGlobalFactory().getFactory("component-label");
		String newUid = factory.createNextObjectUid(sheet);
		ConstructionDefaults cd = global.getConstructionDefaults();
		LabelStyle style = cd.createLabelStyle();
		style.setTextMode(TextMode.HTML);
		CommonModelRestriction modelRestriction = cd.createMR(ConstructionDefaults.ModelRestrictionFor.DECORATION_MODEL_RESTRICTION);
		ILabelObject label = new LabelObject(factory, newUid, style, modelRestriction);

		double distance = cd.getLabelDistance();
		boolean addLabelCommand = true;
		// Scans all sheet objects without stopping early, so when several labels match, the last
		// one in iteration order is kept.
		for (Iterator oi = sheet.getObjects().iterator(); oi.hasNext();)
		{
			ICanvasObject obj = (ICanvasObject) oi.next();

			if ((obj instanceof ILabelObject)
				 && obj.getParents().contains(labelable))
			{
				label = (ILabelObject) obj;
				addLabelCommand = false;
			}
		}

		// The requested visibility is set directly on the label, whether it was reused or new, and
		// is not recorded as a command in tx.
		label.setVisibility(visibility);
		if (addLabelCommand)
		{
			// Only a newly created label is attached to the object and added to the owner frame
			// through an undoable AddObjectCommand; a reused label keeps its position.
			labelable.stickLabel(label, offset, distance);
			tx.doCommand(new AddObjectCommand(labelable.getOwner(), label));
		}
		return label;
	}

	/**
	 * Accepts objects that can carry a label and labels themselves, the two kinds
	 * afterStateChanged handles.
	 */
	static class FilterForLabelController implements IBooleanObjectFilter
	{
		public boolean evaluate(ICanvasObject object)
		{
			return object instanceof ILabelable
					  || object instanceof ILabelObject;
		}
	}

}
