/*
 * Creates a computed text expression inside a rectangle the user drags out, then opens its
 * properties for editing. The rectangle step runs first. Entering the edit step builds the
 * expression with the workbook's default result format, adds it to the target frame and pushes it
 * as an argument. It then fits the expression to the rectangle and hands it to the edit step. If
 * the controller finishes with a FALSE value at argument (1, 0), it is reset.
 */
package rus.sketchpad.control.impl.objcontrollers;

import java.awt.Rectangle;

import rus.sketchpad.control.impl.fsm.AbstractFsmController;
import rus.sketchpad.control.impl.fsm.AbstractStep;
import rus.sketchpad.control.impl.fsm.IInteractiveStep;
import rus.sketchpad.control.impl.fsm.steps.EditPropertiesStep;
import rus.sketchpad.control.impl.fsm.steps.RectangleSelectStep;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.model.SheetObjects;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.impl.decorative.components.ExpressionGlue;
import rus.sketchpad.model.impl.decorative.components.TextComponent2;
import rus.sketchpad.model.impl.decorative.components.TextObject;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.view.ViewCanvas;
import rus.sketchpad.view.styles.ComponentStyle;

/**
 * Контроллер для создания вычисляемых надписей-выражений на листе
 */
public class ComponentExpressionController extends AbstractFsmController {
	private final IInteractiveStep rectStep = new RectangleSelectStep("select-rect", "controllers.expression","cursors.expression");
	private final EditPropertiesStep editStep = new EditPropertiesStep("edit-expression", "controllers.expression", "cursors.expression");

	public ComponentExpressionController() {
		super("component-expression", "undo.add.description");

		setSteps(rectStep, editStep);

		addTransition(rectStep, AbstractStep.COMPLETED_EVENT, editStep);

		addFinalTransition(editStep, AbstractStep.COMPLETED_EVENT);
	}

	@Override
	protected void enterState(Object state) {
		if (state == editStep) {
			Rectangle rect = (Rectangle) getArgument(0, 0);

			ISheet sheet = getActiveSheet();
			ViewCanvas canvas = getViewCanvas();
			//Создаем надпись-выражение
			TextObject to = SheetObjects.createExpression(sheet);
				//Теперь устанавливаем все как по умолчанию указывает
			final TextComponent2.ExpressionTemplate template = sheet.getWorkbook().getConstructionDefaults().getExpressionTemplate();
			((ExpressionGlue) to.getGlue()).setResultFormatPattern(template.getCalculationFormat());
			// Origin and bounds are zeroed so that positionByTemplate lays the object out from the
			// selected rectangle alone.
			to.setOrigin(Vector2D.ZERO);
			((ComponentStyle) to.getStyle()).setBounds(0, 0);
			//Добавляем объект
			addObject(to, getTargetFrame());
			// getTransactionName reads argument (0, 1) for the undo name, the slot beside the
			// rectangle at (0, 0).
			pushArgument(to);
			//Позиционируем по выбранному прямоугольнику
			SheetObjects.positionByTemplate(canvas, sheet, to, rect);
			canvas.ensureVisible(to);
			editStep.setObject(to);
		}
		// A FALSE value at argument (1, 0) after finishing resets the controller instead of
		// keeping the completed state.
		if (isFinished() && Boolean.FALSE.equals(getArgument(1, 0))) {
			reset();
		}
	}

	@Override
	protected String getTransactionName() {
		Object arg = getArgument(0, 1);
		// The undo description is formatted with the object found at argument (0, 1).
		return ResourceHelper.formatVarargMessage(undoDescription, arg);
	}
}
