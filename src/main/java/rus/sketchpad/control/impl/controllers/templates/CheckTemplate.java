/*
 * Generates a JavaScript check script for a list of picked objects. Each object becomes one check
 * call, chosen by type: input text, checkbox state, parameter value, expression value, function
 * samples, or a generic check. The calls are joined with &&. If all pass, the script alerts
 * success and, when SCORM is available, records a score of 1.0; otherwise it alerts the
 * wrong-answer message and records 0.0. The in-selection variant wraps the script in a test that
 * exactly one object is selected and uses checkInSelection. Objects are picked in one step through
 * checkableFilter, and validateArguments applies the same filter to the whole list.
 */
package rus.sketchpad.control.impl.controllers.templates;

import gnu.trove.THashSet;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import filter.Filter;
import rus.sketchpad.control.impl.controllers.CommandStepSpec;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.model.IArcObject;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ILineObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.impl.decorative.components.CheckboxObject;
import rus.sketchpad.model.impl.decorative.components.ExpressionGlue;
import rus.sketchpad.model.impl.decorative.components.ParameterObject;
import rus.sketchpad.model.impl.decorative.components.TextInputField;
import rus.sketchpad.model.impl.decorative.components.TextObject;
import rus.sketchpad.model.impl.decorative.components.functions.UnivariateScalarFunction;
import rus.sketchpad.view.ObjectFormatters;

public class CheckTemplate implements CommandStepSpec { 

	/**
	 * Selects the in-selection variant, which changes the name and messages, adds the
	 * one-selected-object guard and switches to checkInSelection calls.
	 */
	private final boolean inSelection;

	/**
	 * Localized texts loaded once when the class loads and inserted into the alert calls of the
	 * generated script.
	 */
	public final static String selectOneMessage = ResourceHelper.getString("controllers.script-template-check.select-one-object"),
			welldoneMessage = ResourceHelper.getString("controllers.script-template-check.answer-welldone"),
			okMessage = ResourceHelper.getString("controllers.script-template-check.answer-ok"),
			wrongMessage = ResourceHelper.getString("controllers.script-template-check.answer-wrong");
	
	
	public CheckTemplate(boolean inSelection) {
		this.inSelection = inSelection;
	}
	
	public String getName() {
		if (inSelection) {
			return ResourceHelper.getString("controllers.script-template-check-in-selection.name");
		}
		return ResourceHelper.getString("controllers.script-template-check.name");
	}
	
	/**
	 * Types whose instances can be checked; a TextObject is accepted separately, only when its
	 * glue is an ExpressionGlue.
	 */
	private static final Set checkableTypes = new THashSet();
	
	static {
		checkableTypes.add(IPointObject.class);
		checkableTypes.add(ILineObject.class);
		final Class c = IArcObject.class;
		checkableTypes.add(c);
		checkableTypes.add(TextInputField.class);
		checkableTypes.add(ParameterObject.class);
		checkableTypes.add(CheckboxObject.class);
		checkableTypes.add(UnivariateScalarFunction.class);
	}

	/**
	 * Uses isInstance, so subtypes of the listed types are accepted too.
	 */
	private static final Filter checkableFilter = new Filter() {
		public boolean evaluate(final ICanvasObject object) {
			for (Iterator i = checkableTypes.iterator(); i.hasNext();) {
				final Class type = (Class) i.next();
				if (type.isInstance(object)) {
					return true;
				}
			}
			if (object instanceof TextObject) {
				final TextObject textObject = (TextObject)object;
				return textObject.getGlue() instanceof ExpressionGlue;
			}
			return false;
		}
	};
	
	public String describeArguments(final List objects) {
		final StringBuilder script = new StringBuilder();
		boolean first = true;
		if (inSelection) {
			// %1s is a plain string conversion; the else block opened here is closed by the extra
			// brace appended at the end.
			script.append(String.format("if(1!=Sheet.selection().length){\n\talert('%1s');\n} else {\n", selectOneMessage));
		}
		script.append("    if( ");
		
		// One call per object, with continuation lines indented and " &&" plus a newline between
		// calls. For a selected checkbox with uid 7 and a parameter with uid 9 and value 2.5, this
		// gives checkCheckbox(7,true) && checkParameter(9,2.5).
		for (Iterator iterator = objects.iterator(); iterator.hasNext();) {
			final ICanvasObject canvasObject = (ICanvasObject) iterator.next();
			if (!first) {
				script.append("        ");				
			}
			// Branches are tried in order, so the first matching type decides which call is
			// generated.
			if (canvasObject instanceof TextInputField) {
				TextInputField textInputField = (TextInputField) canvasObject;
				// The expected text is escaped for single quotes and backslashes so it fits inside
				// the single-quoted literal.
				script.append("checkInputField( ").append(canvasObject.getUid())
					.append(", '").append(ObjectFormatters.escape(textInputField.getPlainText(),"'\\")).append("')");
			} else if (canvasObject instanceof CheckboxObject) {
				CheckboxObject checkboxObject = (CheckboxObject) canvasObject;
				script.append("checkCheckbox(").append(canvasObject.getUid()).append(',')
					.append(checkboxObject.isSelected()).append(')');
			} else if (canvasObject instanceof ParameterObject) {
				ParameterObject paramObject = (ParameterObject) canvasObject;
				script.append("checkParameter(").append(canvasObject.getUid()).append(',')
					.append(paramObject.getValue()).append(')');
			} else if (canvasObject instanceof TextObject) {
				TextObject textObject = (TextObject) canvasObject;					
				script.append("checkExpression(").append(canvasObject.getUid()).append(',');
				final Object value = textObject.getValue();
				// An array value contributes only its first element; any other value is appended
				// in its string form.
				script.append(value.getClass().isArray()? ((Object[])value)[0]:value).append(')');
			} else if (canvasObject instanceof UnivariateScalarFunction) {
				// The function is compared at the eleven integer points from -5 to 5.
				script.append(inSelection? "checkInSelection":"check").append("(workbook.activeSheet,")
					.append(canvasObject.getUid()).append(',')
					.append("[-5,-4,-3,-2,-1,0,+1,+2,+3,+4,+5]").append(")");
			} else {
				script.append(inSelection? "checkInSelection":"check").append("(workbook.activeSheet,")
				.append(canvasObject.getUid()).append(" )");
			}
			if (iterator.hasNext()) {
				script.append(" &&\n");
			}
			first = false;
		}
		
		// On success with SCORM, the script sets the score to 1.0, commits, and alerts the ok and
		// welldone messages followed by the learner name. Without SCORM it alerts only the ok
		// message; %1$s and %3$s both receive okMessage.
		script.append(" ){");
		script.append(String.format("\n" +
				"\t\tif(SCORM.isAvailable()){\n" +
				"\t\t\tSCORM.setScore(1.0);\n" +
				"\t\t\tSCORM.commitData();\n" +
				"\t\t\talert('%1$s. %2$s '+SCORM.getLearnerName());\n" +
				"\t\t}else{\n" +
				"\t\t\talert('%3$s');\n" +
				"\t\t}\n", okMessage, welldoneMessage, okMessage));
		// The failure branch uses wrongMessage in both cases and records a score of 0.0 only when
		// SCORM is available.
		script.append("}else{");
		script.append(String.format("\n" +
				"\t\tif(SCORM.isAvailable()){\n" +
				"\t\t\tSCORM.setScore(0.0);\n" +
				"\t\t\tSCORM.commitData();\n" +
				"\t\t\talert('%1$s');\n" +
				"\t\t}else{\n" +
				"\t\t\talert('%2$s');\n" +
				"\t\t}\n", wrongMessage, wrongMessage));
		script.append("}\n");
		// Closes the else block opened by the selection-count guard.
		if (inSelection) {
			script.append("}\n");
		}

		
		
		return script.toString();
	}

	public boolean validateArguments(List list) {
		for (Iterator iterator = list.iterator(); iterator.hasNext();) {
			final Object object = iterator.next();
			if ((!(object instanceof ICanvasObject)) || (!checkableFilter.evaluate((ICanvasObject) object))) {
				return false;
			}
		}
		
		// Each element must be a canvas object that passes checkableFilter, and an empty list is
		// rejected.
		return !list.isEmpty();
	}

	public int getArgumentCount() {
		// There is a single argument step, and its selection is the whole list of objects to
		// check.
		return 1;
	}

	public Filter getFilter(int index) {
		return checkableFilter;
	}

	public String getStatusMessage(int index) {
		if (inSelection) {
			return ResourceHelper.getString("controllers.script-template-check-in-selection.step1");
		}
		return ResourceHelper.getString("controllers.script-template-check.step1");
	}

	public String getFinalStepMessage() {
		if (inSelection) {
			return ResourceHelper.getString("controllers.script-template-check-in-selection.step2");
		}
		return ResourceHelper.getString("controllers.script-template-check.step2");
	}

	public String getCursorType(int index) {
		return "cursors.script.check-objects.step1";
	}

	public String getFinalCursorType() {
		return "cursors.script.check-objects.step2";
	}

	public boolean isStepSkippable(int index) {
		return true;
	}

}
