/*
 * Component kind for scalar functions. It supplies one shared legend renderer, a
 * FunctionController for each component, loading chosen by the stored "type" attribute, and script
 * wrappers that make one- and two-variable functions callable from scripts. FunctionTemplate holds
 * the default attributes and variable name and applies them to new function components.
 */
package rus.sketchpad.model.impl.decorative.components.functions;

import sketchpad.elements.ComponentTemplate;

import java.util.HashSet;
import java.util.Set;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

import rus.sketchpad.control.impl.canvascontrollers.FunctionController;
import rus.sketchpad.control.impl.canvascontrollers.ComponentResizeController;
import rus.sketchpad.gui.TypeDescription;
import rus.sketchpad.helpers.AttributeSet2;
import rus.sketchpad.helpers.scripting.rhino.wrappers.EventTargetDelegateWrapper;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.impl.decorative.components.ComponentKind;
import rus.sketchpad.storage.ConstructionDefaults;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.view.ObjectRenderer;
import rus.sketchpad.view.CanvasView;
import rus.sketchpad.view.renderers.PlotLegendRenderer;
import rus.sketchpad.view.styles.ComponentStyle;

public class ScalarFunctionFactory extends ComponentKind {
	public static final String FUNCTION_NAME = "ScalarFunction";
	public static final String FUNCTION2_NAME = "ScalarFunction2";

	public static final String FACTORY_TYPE_ID = "component-scalar-function";
	public static final String FACTORY_TYPE_ID_2 = "component-scalar-function2";

	public static final String FUNCTION_TYPE_ID = "scalar-function";
	public static final String FUNCTION2_TYPE_ID = "scalar-function-2";

	public static final String FUNCTION_GLUE_TYPE_ID = "scalar-function-glue";

	/**
	 * Type ids handed to the superclass for this kind; filled once in the static block below.
	 */
	private static final Set typeIds5 = new HashSet(10);

	static {
		typeIds5.add(FUNCTION_TYPE_ID);
		typeIds5.add(FUNCTION2_TYPE_ID);
		typeIds5.add(FUNCTION_GLUE_TYPE_ID);
		typeIds5.add(FunctionTemplate.TYPE_ID);
	}

	/**
	 * A single renderer is returned for every object of this kind.
	 */
	private static final PlotLegendRenderer renderer2 = new PlotLegendRenderer();

	public ScalarFunctionFactory() {
		super(FUNCTION_NAME, FACTORY_TYPE_ID, typeIds5);
	}

	@Override
	public ObjectRenderer getRenderer(final ICanvasObject c) {
		return renderer2;
	}

	@Override
	public ComponentResizeController createController(
			final ICanvasObject object) {
		return new FunctionController(this,
				(AbstractFunctionComponent) object);
	}

	/**
	 * Chooses the class by the node's "type" attribute: the two function ids and the template id
	 * each build their own class, and any other value throws IllegalArgumentException.
	 */
	public Object load(final StorageReadNode node) throws StorageException {
		final String attribute = node.getAttribute("type");
		if (FUNCTION_TYPE_ID.equals(attribute)) {
			return new UnivariateScalarFunction(this, node);
		} else if (FUNCTION2_TYPE_ID.equals(attribute)) {
			return new TwoVariableScalarFunction(this, node);
		} else if (FunctionTemplate.TYPE_ID.equals(attribute)) {
			return new FunctionTemplate(node);
		} else {
			throw new IllegalArgumentException("Unknown type '" + attribute
					+ "'");
		}
	}

	public ConstructionDefaults.Template findTemplate(
			ConstructionDefaults defaults, ICanvasObject object) {
		return defaults.getFunctionTemplate();
	}

	@Override
	public boolean isCustomizeScriptableWrapper(ICanvasObject object) {
		return true;
	}

	/**
	 * Univariate functions get Wrapper1D and two-variable functions get Wrapper2D; any other
	 * object throws IllegalArgumentException.
	 */
	@Override
	public Scriptable createScriptableWrapper(ICanvasObject object,
			Scriptable scope) {
		Scriptable result;
		if (object instanceof UnivariateScalarFunction) {
			UnivariateScalarFunction function1D = (UnivariateScalarFunction) object;
			result = new Wrapper1D(scope, function1D);
		} else if (object instanceof TwoVariableScalarFunction) {
			TwoVariableScalarFunction function2D = (TwoVariableScalarFunction) object;
			result = new Wrapper2D(scope, function2D);
		} else {
			throw new IllegalArgumentException("God knows what's the fuck it is:"
					+ object);
		}
		return result;
	}

	@TypeDescription(description="/rus/sketchpad/model/impl/decorative/components/functions/function-template.xml")
	public static class FunctionTemplate extends ComponentTemplate {
		public static final String TYPE_ID = "function-template";

		private AttributeSet2 attributes = new AttributeSet2();

		private String variableName = "x";

		public FunctionTemplate(ComponentStyle style, CanvasView view) {
			super(style, view);
		}

		public FunctionTemplate(StorageReadNode node) throws StorageException {
			super(node);
			attributes.load(node.getChild("attributes"));
			variableName = node.getChild("variable-name").getString(variableName);
		}

		@Override
		public void setup(ICanvasObject object) {
			super.setup(object);
			AbstractFunctionComponent component = (AbstractFunctionComponent) object;
			component.getAttributes().copyFrom(attributes);
			if (component instanceof UnivariateScalarFunction) {
				component.setVariableName(variableName);
			}
		}

		public AttributeSet2 getAttributes() {
			return attributes;
		}

		@Override
		public String getTypeID() {
			return TYPE_ID;
		}

		@Override
		public void save(StorageWriteNode node) throws StorageException {
			super.save(node);
			attributes.save(node.createChild("attributes"));
			node.createChild("variable-name").setString(variableName);
		}
	}

	private static class Wrapper2D extends EventTargetDelegateWrapper implements
			Function {
		private final TwoVariableScalarFunction function2D;

		public Wrapper2D(Scriptable scope,
				TwoVariableScalarFunction function2D) {
			super(scope, function2D);
			this.function2D = function2D;
		}

		/**
		 * Converts the first two arguments with Context.toNumber, so f(1, "2") evaluates at (1.0,
		 * 2.0); further arguments are ignored, and the result is boxed as a Double.
		 */
		public Object call(Context context, Scriptable scope,
				Scriptable thisObj, Object[] args) {
			final double x = Context.toNumber(args[0]);
			final double y = Context.toNumber(args[1]);
			return new Double(function2D.eval(x, y));
		}

		public Scriptable construct(Context cx, Scriptable scope, Object[] args) {
			return null;
		}
	}

	private static class Wrapper1D extends EventTargetDelegateWrapper implements
			Function {
		private final UnivariateScalarFunction function1D;

		public Wrapper1D(Scriptable scope,
				UnivariateScalarFunction function1D) {
			super(scope, function1D);
			this.function1D = function1D;
		}

		/**
		 * Only the first argument is converted and used; for example, f("3") evaluates at 3.0.
		 */
		public Object call(Context context, Scriptable scope,
				Scriptable thisObj, Object[] args) {
			final double x = Context.toNumber(args[0]);
			return new Double(function1D.eval(x));
		}

		public Scriptable construct(Context cx, Scriptable scope, Object[] args) {
			return null;
		}
	}

}
