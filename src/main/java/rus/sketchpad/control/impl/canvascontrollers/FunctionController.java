/*
 * Controls a function component on the canvas: its hit tests also cover the plot legend, and a
 * mouse press can open an expression editor. When the component draws legends, both hit tests
 * collect the locus objects among its presentation dependencies and ask the legend renderer for
 * their combined bounds. A qualifying press on an expression-sourced function first tries a
 * piecewise parse for univariate functions, and otherwise opens an inline calculator editor over
 * the component border. The nested callback sets up that editor, writes a submitted source back
 * through an undo transaction, and passes keys it does not consume to the function's controller.
 */
package rus.sketchpad.control.impl.canvascontrollers;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import locus.LocusObject;
import expr.FunctionCall;
import expressions.PiecewiseBuilder;
import filter.AndFilter;
import filter.Filter;
import adapters.BorderAdapter;
import adapters.TextStyleAdapter;
import app.undo.Transaction;
import rus.sketchpad.control.SheetController;
import rus.sketchpad.global.IApplicationGlobal;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.gui.components.editors.richeditor.ExpressionInlineEditor;
import rus.sketchpad.gui.components.editors.richeditor.InlineEditorCallback;
import rus.sketchpad.gui.components.expression.CalculatorPanel;
import rus.sketchpad.gui.dialogs.CanvasObjectFilter;
import rus.sketchpad.gui.dialogs.objects.FunctionFormatter;
import rus.sketchpad.helpers.expressions.ExpressionNode;
import rus.sketchpad.helpers.scripting.ScriptSource;
import rus.sketchpad.helpers.scripting.ScriptingContext;
import rus.sketchpad.helpers.scripting.SourceType;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.model.ObjectReferences;
import rus.sketchpad.model.ProximityDistance;
import rus.sketchpad.model.dependencies.DependencyTracker;
import rus.sketchpad.model.dependencies.DependencyTrackable;
import rus.sketchpad.model.dependencies.DependencyType;
import rus.sketchpad.model.impl.decorative.components.ComponentBorder;
import rus.sketchpad.model.impl.decorative.components.functions.AbstractFunctionComponent;
import rus.sketchpad.model.impl.decorative.components.functions.UnivariateScalarFunction;
import rus.sketchpad.model.impl.decorative.components.functions.ScalarFunctionFactory;
import rus.sketchpad.view.CanvasView;
import rus.sketchpad.view.ErrorReporter;
import rus.sketchpad.view.ViewCanvas;
import rus.sketchpad.view.renderers.PlotLegendRenderer;
import rus.sketchpad.view.styles.ComponentStyle;

public class FunctionController extends ComponentResizeController {

	public FunctionController(ScalarFunctionFactory factory, AbstractFunctionComponent model) {
		super(factory, model);
	}

	@Override
	public boolean hitTestRect(ISheet sheet, ViewCanvas canvas, Rectangle selRect) {
		// A hit on the component body wins outright; the legend is checked only as a second
		// chance.
		if (super.hitTestRect(sheet, canvas, selRect)) return true;
		if (((AbstractFunctionComponent) object).isDrawPlotLegends()) {
			final DependencyTracker tracker = ((AbstractFunctionComponent) object).getDependencyTracker();
			Collection<DependencyTracker> deps = tracker.getDependencies(DependencyType.PRESENTATION);
			if (!deps.isEmpty()) {
				final List<LocusObject> locusObjects = new ArrayList<LocusObject>(deps.size());
				for (DependencyTracker dependencyTracker : deps) {
					DependencyTrackable dependency = dependencyTracker.getImpersonatedObject();
					if (dependency instanceof LocusObject) locusObjects.add((LocusObject)dependency);
				}
				// With no locus dependencies there is no legend to test, so control falls to false
				// below; otherwise the answer is the legend intersection alone.
				if (!locusObjects.isEmpty()) {
					Rectangle2D legendBounds = PlotLegendRenderer.computeLegendBounds((AbstractFunctionComponent) object, locusObjects);
					return legendBounds.intersects(selRect);
				}
			}
		}
		return false;
	}

	@Override
	public ProximityDistance hitTest(ISheet sheet, ViewCanvas canvas, Point screenPoint) {
		final ProximityDistance pd = super.hitTest(sheet, canvas, screenPoint);
		if (((AbstractFunctionComponent) object).isDrawPlotLegends()) {
			final DependencyTracker tracker = ((AbstractFunctionComponent) object).getDependencyTracker();
			Collection<DependencyTracker> deps = tracker.getDependencies(DependencyType.PRESENTATION);
			if (!deps.isEmpty()) {
				final List<LocusObject> locusObjects = new ArrayList<LocusObject>(deps.size());
				for (DependencyTracker dependencyTracker : deps) {
					DependencyTrackable dependency = dependencyTracker.getImpersonatedObject();
					if (dependency instanceof LocusObject) locusObjects.add((LocusObject)dependency);
				}
				if (!locusObjects.isEmpty()) {
					Rectangle2D legendBounds = PlotLegendRenderer.computeLegendBounds((AbstractFunctionComponent) object, locusObjects);
					// A point inside the legend counts as at least NEAR_RESULT, and taking the
					// minimum keeps a closer body hit reported by super.
					if (legendBounds.contains(screenPoint)) return ProximityDistance.min(NEAR_RESULT, pd);
				}
			}
		}
		return pd;
	}

	@Override
	@SuppressWarnings({"RawUseOfParameterizedType"})
	public void handleMousePressed(final ISheet sheet, ViewCanvas canvas, MouseEvent e, boolean extended) {
		final ComponentBorder border = getComponentBorder();
		final AbstractFunctionComponent function = (AbstractFunctionComponent) object;
		final ScriptingContext context = function.getScriptingContext();
		final ScriptSource source = context.getScriptSource();
		if (isEditTrigger(sheet, e)) {
			// For univariate functions, the first child of the script's root node goes to the
			// piecewise builder. If that child is a function call and parses, the method returns
			// here and skips both the inline editor and super.handleMousePressed. Any exception,
			// or a child that is not a call, falls through to the editor.
			if (function instanceof UnivariateScalarFunction) {
				PiecewiseBuilder builder = new PiecewiseBuilder(context.getRuntime(), function.getVariableName());
				try {
					final ExpressionNode node = source.getRootNode().getChild(0);
					if (node instanceof FunctionCall) {
						final FunctionCall call = (FunctionCall)node;
						builder.parse(call);
						return;
					}
				} catch (Exception ignored) {
					// fall through to the inline editor
				}
			}
			// Marks the press consumed; super still receives it below, after the editor is
			// created.
			e.consume();
			final IApplicationGlobal application = sheet.getWorkbook().getApplication();
			// The editor's filter accepts an object only if CanvasObjectFilter for this component
			// does. Unless editor mode is on, the object's restriction must also mark it editable
			// or selectable. The inner parameter named object shadows the controller field.
			final AndFilter filter = new AndFilter(new CanvasObjectFilter(object), new Filter() {
				public boolean evaluate(ICanvasObject object) {
					final CanvasView restrictions = object.getModelRestriction();
					return application.getModeSettings().isEditorMode() || restrictions.isEditable() || restrictions.isSelectable();
				}
			});
			final InlineEditorListener listener = new InlineEditorListener(context, sheet, canvas, (AbstractFunctionComponent) object);
			final FunctionFormatter format = new FunctionFormatter((AbstractFunctionComponent) object);
			ExpressionInlineEditor.create(
				new BorderAdapter(border),
				new TextStyleAdapter((ComponentStyle)((AbstractFunctionComponent) object).getStyle()),
				filter, canvas, application, listener, format).setDispatchLastEvent(true);
		}
		super.handleMousePressed(sheet, canvas, e, extended);
	}

	/**
	 * Example: outside editor mode, a single left click on the content of an expression-sourced
	 * function qualifies when its restriction is editable; in editor mode the same click needs a
	 * click count of 2. Right clicks, clicks on the border and non-expression sources never
	 * qualify.
	 */
	private boolean isEditTrigger(ISheet sheet, MouseEvent e) {
		final IApplicationGlobal application = sheet.getWorkbook().getApplication();
		final ComponentBorder border = getComponentBorder();
		final SourceType type = ((AbstractFunctionComponent) object).getSource().getType();
		return SwingUtilities.isLeftMouseButton(e)
				 && border.isOverContent(e.getPoint())
				 && SourceType.EXPRESSION == type
				 && (application.getModeSettings().isEditorMode() 
						 ? 2 == e.getClickCount() 
						 : ((AbstractFunctionComponent) object).getModelRestriction().isEditable());
	}

	@Override
	public boolean isRolloverAllowed(ISheet sheet, ViewCanvas canvas, Point screenPoint) {
		// Content rollover is offered only when the sheet setting enables it; otherwise there is
		// no rollover at all.
		return sheet.getSettings().isRolloverComponentContent() ? super.isRolloverAllowed(sheet, canvas, screenPoint) : false;
	}	

	@Override
	public boolean isClickAllowed(ISheet sheet, ViewCanvas canvas, Point screenPoint) {
		final ComponentBorder border = getComponentBorder();
		// Unlike rollover, clicks are accepted anywhere over the content or the border.
		return border.isOverContent(screenPoint) || border.isOverBorder(screenPoint);
	}	

	private static final class InlineEditorListener implements InlineEditorCallback {

		private final AbstractFunctionComponent function;
		private final ScriptingContext scriptingContext;
		private final ISheet sheet;
		private final ViewCanvas canvas;

		public InlineEditorListener(ScriptingContext scriptingContext, ISheet sheet,
									ViewCanvas canvas, AbstractFunctionComponent function) {
			this.scriptingContext = scriptingContext;
			this.sheet = sheet;
			this.canvas = canvas;
			this.function = function;
		}

		public void editorCreated(JComponent editor) {
			// Assumes the inline editor is a CalculatorPanel, so another editor type would fail
			// this cast. The panel gets the function's scripting context, its variable name and
			// sheet-wide name resolution, and starts from the current script source.
			CalculatorPanel panel = (CalculatorPanel)editor;
			panel.setScriptingContext(scriptingContext);
			panel.setVariableName(function.getVariableName());
			panel.setNamesResolver(new ObjectReferences(sheet, false));
			panel.setValidatingMode(false);
			panel.setComputableMode(true);
			panel.setSource(scriptingContext.getScriptSource());
		}

		public void resetted() {
		}

		public void submitted(Object value) {
			ScriptSource source = (ScriptSource)value;
			// Invalid sources are dropped with no transaction opened, leaving the function
			// unchanged.
			if (!source.isValid()) return;
			final Transaction edit = sheet.getUndoManager().beginTransaction(false);
			try {
				// Setting the source inside the transaction makes the edit undoable under a
				// message that names the function.
				ModelHelpers.setProperty(edit, function, "source", source);
				edit.commit(ResourceHelper.formatMessage("undo.settext.single", function));
			} catch (Throwable e) {
				// Any failure, including errors, undoes the partial change and reports its message
				// through ErrorReporter.
				edit.rollback();
				ErrorReporter.reportError(e.getMessage());
			} finally {
				edit.rollback();
			}
		}

		public Result dispatchEvent(MouseEvent e) {
			// Every mouse press submits the edit; all other mouse events are ignored.
			if (e.getID() == MouseEvent.MOUSE_PRESSED) return Result.SUBMIT;
			else return Result.IGNORE;
		}

		public Result dispatchEvent(KeyEvent e) {
			SheetController controller = function.getController();
			// Enter and Escape presses submit or reset the edit; every other key event goes to the
			// function's own controller as non-extended key handling, and the editor ignores it.
			if (e.getKeyCode() == KeyEvent.VK_ENTER && e.getID() == KeyEvent.KEY_PRESSED) return Result.SUBMIT;
			else if (e.getKeyCode() == KeyEvent.VK_ESCAPE && e.getID() == KeyEvent.KEY_PRESSED) return Result.RESET;
			else if (e.getID() == KeyEvent.KEY_PRESSED) controller.handleKeyDown(sheet, canvas, e, false);
			else if (e.getID() == KeyEvent.KEY_RELEASED) controller.handleKeyUp(sheet, canvas, e, false);
			else if (e.getID() == KeyEvent.KEY_TYPED) controller.handleKeyTyped(sheet, canvas, e, false);
			return Result.IGNORE;
		}
	}

}
