/*
 * Builds a button object from a CommandStepSpec. The user picks one object per template argument,
 * each pick filtered by the template, then drags a rectangle. When finished, a button is created
 * whose script is the template's description of the picked objects, and it is placed using the
 * rectangle. Skippable steps repeat to gather several objects until Enter. trySelection feeds an
 * existing valid selection through the same steps.
 */
package rus.sketchpad.control.impl.controllers;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.KeyStroke;

import filter.Filter;
import richtext.RichText;
import rus.sketchpad.control.ActionControllerEvent;
import rus.sketchpad.control.impl.fsm.AbstractFsmController;
import rus.sketchpad.control.impl.fsm.AbstractStep;
import rus.sketchpad.control.impl.fsm.IInteractiveStep;
import rus.sketchpad.control.impl.fsm.steps.BreakWrapperStep;
import rus.sketchpad.control.impl.fsm.steps.FilteredTool;
import rus.sketchpad.control.impl.fsm.steps.RectangleSelectStep;
import rus.sketchpad.global.ISelection;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.SheetObjects;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.impl.decorative.components.SimpleButton;
import rus.sketchpad.view.ViewCanvas;

public class TemplateController extends AbstractFsmController {

	private final RectangleSelectStep rectangleStep = new RectangleSelectStep("select-rectangle", "controllers.button", "cursors.button");
	private CommandStepSpec template;

	public TemplateController(String id, CommandStepSpec template) {
		super(id, "undo.add.description.single", true);
		if (template == null) throw new IllegalArgumentException("Template can't be null");
		setCommandModeMixed(true);
		this.template = template;
		rectangleStep.setTitleId(template.getFinalStepMessage());
		if (template.getFinalCursorType() != null) rectangleStep.setCursorId(template.getFinalCursorType());
		int arity = template.getArgumentCount();
		// One selection step per argument plus the rectangle step: with arity 2, steps[0] and
		// steps[1] select objects and steps[2] is the rectangle.
		IInteractiveStep[] steps = new IInteractiveStep[arity + 1];
		for (int i = 0; i < arity; i++) {
			String cursorId = template.getCursorType(i);
			String msgId = template.getStatusMessage(i);
			Filter filter = template.getFilter(i);
			boolean skippable = template.isStepSkippable(i);
			FilteredTool selectStep = new FilteredTool("select-object", msgId, cursorId, filter);
			if (skippable) {
				final int index = i;
				steps[i] = new BreakWrapperStep(selectStep, KeyStroke.getKeyStroke("ENTER"), true) {
					private boolean hasArgument() {
						// Enter ends a skippable step only after at least one argument has been
						// taken at this index. Each entered step adds a level, so the step's own
						// empty level does not count.
						return TemplateController.this.getArgumentsDepth() > index + 1;
					}

					@Override
					protected boolean isBreakEvent(InputEvent e) {
						return hasArgument() && super.isBreakEvent(e);
					}
				};
			} else steps[i] = selectStep;
		}
		steps[arity] = rectangleStep;
		setSteps(steps);
		for (int i = 0; i < arity; i++) {
			IInteractiveStep step = steps[i];
			if (step instanceof BreakWrapperStep) {
				// A skippable step loops back to itself after each pick and moves on only on its
				// break event.
				addTransition(step, AbstractStep.COMPLETED_EVENT, step);
				addTransition(step, BreakWrapperStep.BREAK_EVENT, steps[i + 1]);
			} else addTransition(step, AbstractStep.COMPLETED_EVENT, steps[i + 1]);
		}
		addFinalTransition(rectangleStep, AbstractStep.COMPLETED_EVENT);
		setArity(template.getArgumentCount());
	}

	@Override
	protected void enterState(Object nextStep) {
		if (isFinished()) {
			ISheet sheet = getActiveSheet();
			// The rectangle is the first argument of the last level.
			Rectangle rect = (Rectangle) getArgument(getArgumentsDepth() - 1, 0);
			List args = new ArrayList();
			// Canvas objects are collected from all levels, so several picks made in a skippable
			// step are all included.
			collectArgumentsOfType(ICanvasObject.class, args);
			if (!template.validateArguments(args)) {
				throw new AssertionError("Objects are not applicable for template '" + template + "'! ");
			}
			String expression = template.describeArguments(args);
			String title = template.getName();
			SimpleButton o = SheetObjects.createButton(sheet, Vector2D.ZERO, new Dimension(0, 0), RichText.fromTex(title));
			o.setJavaScript(expression);
			pushArgument(o);
			ViewCanvas canvas = getViewCanvas();
			SheetObjects.positionByTemplate(canvas, sheet, o, rect);
			canvas.showObject(o);
		}
	}

	@Override
	protected String getTransactionName() {
		// Names the second argument of the last level; the first is the rectangle.
		return ResourceHelper.formatMessage(undoDescription, getArgument(getArgumentsDepth() - 1, 1));
	}

	@Override
	protected boolean trySelection(ActionControllerEvent e) {
		ISelection selection = getActiveSheet().getSelection();
		List list = selection.list();
		// If the selection does not fit the template, false is returned before any object is fed.
		// After each object is fed, the queued events are processed so the state machine has
		// advanced before the next one.
		setInteractiveMode(true);
		if (!template.validateArguments(list)) return false;
		try {
			for (Iterator it = list.iterator(); it.hasNext();) {
				ICanvasObject o = (ICanvasObject) it.next();
				if (!feedObject(o)) throw new AssertionError("Should not happens");
				processQueuedEvents();
			}
			// A skippable step would wait for Enter, so the break is posted to move on to the
			// rectangle step.
			if (getCurrentState() instanceof BreakWrapperStep)
				postEvent(BreakWrapperStep.BREAK_EVENT);
			return true;
		} catch (Throwable t) {
			// On any failure the controller is reset before the error is passed on wrapped.
			reset();
			throw new RuntimeException(t);
		}
	}
}
