/*
 * Shows a scalar function on the canvas as typeset text and evaluates it through a scripting
 * context. The objects that the script references become extra parents. syncParents, run from
 * recalculate, rewires listeners and dependency trackers for them, and the parent lists and
 * getParentType place these script parents before the parents the superclass reports. Edits to the
 * script, the text attributes, the name or the alignment clear the cached text and, for script
 * edits, the compiled function, then invalidate the component so the next validate rebuilds them.
 * Evaluation uses the compiled expression when compiling succeeded and otherwise binds the
 * arguments and runs the script. Uid renames of referenced objects are rewritten into the script
 * source.
 */
package rus.sketchpad.model.impl.decorative.components.functions;

import java.awt.Color;
import java.awt.Font;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.gui.text.flavours.text.input.ExpressionFormatter;
import rus.sketchpad.gui.text.flavours.text.structure.Paragraph;
import rus.sketchpad.gui.text.flavours.text.structure.TextBlock;
import rus.sketchpad.gui.text.format.FontFormat;
import rus.sketchpad.helpers.AttributeSet2;
import rus.sketchpad.helpers.expressions.CompiledExpression;
import rus.sketchpad.helpers.RealFunctionValue;
import rus.sketchpad.helpers.scripting.CantTransformSource;
import rus.sketchpad.helpers.scripting.HasScriptingContext;
import rus.sketchpad.helpers.scripting.ScriptException;
import rus.sketchpad.helpers.scripting.ScriptSource;
import rus.sketchpad.helpers.scripting.ScriptingContext;
import rus.sketchpad.helpers.scripting.SourceType;
import rus.sketchpad.model.FormatType;
import rus.sketchpad.model.HintedProperty;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IFrame;
import rus.sketchpad.model.IHierarchyVisitor;
import rus.sketchpad.model.IObjectStateListener;
import rus.sketchpad.model.InvalidateableParts;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.model.SubstituteException;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.dependencies.DependencyTracker;
import rus.sketchpad.model.dependencies.DependencyType;
import rus.sketchpad.model.impl.decorative.components.TextComponent;
import rus.sketchpad.model.impl.decorative.components.UpdateType;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.view.ObjectFormatters;
import rus.sketchpad.view.CanvasView;
import rus.sketchpad.view.styles.ComponentStyle;

import app.colors.RawTextView;
import app.colors.TexText;

import tex.Formula;
import tex.tree.Block;
import tex.tree.Container2;

import richtext.RichText;

import sketchpad.elements.ComponentTemplate;

public abstract class AbstractFunctionComponent extends TextComponent implements
		CompiledExpression, RealFunctionValue, HasScriptingContext,
		IObjectStateListener {
	private static final Log log = LogFactory
			.getLog(AbstractFunctionComponent.class);

	/**
	 * Font and color applied to every text block of the name, the header and the formula; any
	 * change reaches attributesChangeListener.
	 */
	private final AttributeSet2 attributes = new AttributeSet2();

	/**
	 * Code passed to ComponentTemplate.paragraphAlignment when the formula paragraph is built; it
	 * is saved and loaded as the "alignment" child.
	 */
	private int alignment = 0;

	/**
	 * The root of the context given at construction, with this component as its scope object and
	 * the uid as its name.
	 */
	protected final ScriptingContext scriptingContext;

	/**
	 * Objects the script refers to, filled only by syncParents; they take the first indices in
	 * both parent lists and in getParentType.
	 */
	private final ArrayList scriptParents = new ArrayList(10);

	/**
	 * Starts true, and is set again by script edits and by attach; syncParents rebuilds
	 * scriptParents only while it is true.
	 */
	protected transient boolean dependenciesDirty = true;

	/**
	 * A script edit drops the rendered formula and the compiled function, so that recalculate
	 * compiles again. It also marks the dependencies dirty so that the next syncParents rewires
	 * them.
	 */
	private final ChangeListener scriptChangeListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			dependenciesDirty = true;
			formulaCache = null;
			compiledFunction = null;

			invalidate(InvalidationFlags.MATH);
			invalidate(InvalidationFlags.CONTENT);
			invalidate(UpdateType.REPARSE);
		}
	};

	/**
	 * An attribute change only affects how the text looks, so both text caches are dropped and the
	 * compiled function is kept.
	 */
	private final ChangeListener attributesChangeListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			formulaCache = null;
			functionNameCache = null;
			invalidate(UpdateType.REPARSE);
		}
	};

	/**
	 * Registered on each script parent by syncParents; its change events invalidate this component
	 * with all flags through invalidateHierarchy2.
	 */
	private final IObjectStateListener parentStateListener = new ChildObjectListener();

	/**
	 * Live views rather than copies: each call reads the current scriptParents and the superclass
	 * list of the same strictness.
	 */
	private final List parents2 = new ParentList(false);
	private final List strictParents = new ParentList(true);

	protected String functionName = "f";

	protected transient RichText functionNameCache;

	protected transient RichText formulaCache;

	protected transient CompiledExpression compiledFunction;

	private boolean drawPlotLegends = true;

	/**
	 * The initial source is set before scriptChangeListener is added, so that call does not reach
	 * the listener; dependenciesDirty already starts true, so the first recalculate still wires
	 * the parents.
	 */
	public AbstractFunctionComponent(String name, String factoryTypeID,
			ScalarFunctionFactory factory, ScriptingContext unattachedRootContext,
			ScriptSource exp, String uid, Vector2D initialPosition,
			ComponentStyle style, CanvasView canvasView) {
		super(factory, name, factoryTypeID, uid, initialPosition, style,
				canvasView, new RawTextView());
		setObjectFormatter(ObjectFormatters.DEFAULT);
		this.scriptingContext = unattachedRootContext.getRootContext();
		this.scriptingContext.setScopeObject(this);
		this.scriptingContext.setName(uid);
		this.scriptingContext.setScriptSource(exp);
		this.scriptingContext.addChangeListener(scriptChangeListener);
		this.attributes.addChangeListener(attributesChangeListener);
	}

	/**
	 * Loading constructor: the context comes from the node attribute "scripting-context" and the
	 * source from the child "source". The other child names match the ones written by save.
	 */
	public AbstractFunctionComponent(String name, String typeId,
			ScalarFunctionFactory factory, StorageReadNode node) throws StorageException {
		super(factory, name, typeId, node, new RawTextView());
		setObjectFormatter(ObjectFormatters.DEFAULT);
		this.scriptingContext = ((ScriptingContext) node
				.getObjectAttribute("scripting-context")).getRootContext();
		this.scriptingContext.setScopeObject(this);
		this.scriptingContext.setName(getUid());
		final ScriptSource source = ScriptSource.load(node.getChild("source"));
		this.scriptingContext.setScriptSource(source);
		this.scriptingContext.addChangeListener(scriptChangeListener);
		this.drawPlotLegends = node.getChild("draw-plot-legends")
				.getBooleanOrDefault(this.drawPlotLegends);
		this.functionName = node.getChild("label").getString(functionName);
		final StorageReadNode attributesNode = node.getChild("attributes");
		// When the stored attributes carry no font, the color and font are taken from the
		// component style instead.
		if (attributesNode.getChild("font").hasValue()) {
			this.attributes.load(attributesNode);
		} else {
			final ComponentStyle style = (ComponentStyle) getStyle();
			this.attributes.setColor(style.getColor());
			this.attributes.setFont(style.getFont());
		}
		this.attributes.addChangeListener(attributesChangeListener);
		this.alignment = node.getChild("alignment").getInt(0);
	}

	public AttributeSet2 getAttributes() {
		return attributes;
	}

	public abstract int getArgumentsCount();

	public abstract String getVariableName();

	public abstract List getVariableNames();

	public abstract void setVariableName(String var);

	@HintedProperty(invalidates = InvalidateableParts.MATH_PROPS)
	public void setSource(ScriptSource exp) {
		this.scriptingContext.setScriptSource(exp);
	}

	public ScriptSource getSource() {
		return scriptingContext.getScriptSource();
	}

	public String getFunctionName() {
		// Runs any pending recalculation before the name is read.
		validate();
		return functionName;
	}

	public void setFunctionName(String functionName) {
		// Setting an equal name does nothing. Otherwise both text caches are dropped and the text
		// is reparsed; the compiled function is kept because the name is not part of the script.
		if (!this.functionName.equals(functionName)) {
			this.functionName = functionName;
			this.formulaCache = null;
			this.functionNameCache = null;
			invalidate(UpdateType.REPARSE);
		}
	}

	public boolean isDrawPlotLegends() {
		return drawPlotLegends;
	}

	public void setDrawPlotLegends(boolean drawPlotLegends) {
		this.drawPlotLegends = drawPlotLegends;
		invalidate(InvalidationFlags.PRESENTATION);
	}

	@Override
	public void recalculate(InvalidationFlags what) {
		syncParents();
		super.recalculate(what);
		if (this.compiledFunction == null) {
			final List variables = getVariableNames();
			try {
				this.compiledFunction = scriptingContext
						.compile((String[]) variables.toArray(new String[variables
								.size()]));
			} catch (RuntimeException e) {
				log.warn("Error in compile:" + scriptingContext.getScriptSource(),
						e);
			}
		}
	}

	@Override
	public void visitParents(IHierarchyVisitor visitor) {
		// Script parents are visited before the parents the superclass visits.
		if (!scriptParents.isEmpty()) {
			for (Iterator iterator = scriptParents.iterator(); iterator.hasNext(); ) {
				final ICanvasObject object = (ICanvasObject) iterator.next();
				visitor.visit(object);
			}
		}
		super.visitParents(visitor);
	}

	@Override
	public List getParents(final boolean strict) {
		// Validating first lets syncParents run, so the returned view reflects the current script.
		validate();
		return strict ? strictParents : parents2;
	}

	@Override
	public boolean doesStrictlyDependOn(ICanvasObject other) {
		if (super.doesStrictlyDependOn(other)) {
			return true;
		}
		validate();
		for (Iterator iterator = scriptParents.iterator(); iterator.hasNext(); ) {
			ICanvasObject parent = (ICanvasObject) iterator.next();
			if (other != parent && !parent.doesStrictlyDependOn(other)) {
				continue;
			}
			return true;
		}
		return false;
	}

	@Override
	public Class getParentType(final int index) {
		validate();
		if (index < 0) {
			throw new IllegalArgumentException(
					"index can't be < 0 but got " + index);
		}
		final int n = scriptParents.size();
		if (index < n) {
			return ICanvasObject.class;
		}
		if (index < n + super.getParents().size()) {
			return super.getParentType(index - n);
		}
		throw new IllegalArgumentException("index can't be >= "
				+ (n + super.getParents().size()) + " but got " + index);
	}

	@Override
	public void setParent(int index, ICanvasObject parent)
			throws SubstituteException {
		if (index < scriptParents.size()) {
			final ICanvasObject oldParent = (ICanvasObject) scriptParents
					.get(index);
			final ScriptSource oldSource = scriptingContext.getScriptSource();
			try {
				ScriptSource newSource = oldSource.substitute(Collections
						.singletonMap(oldParent.getUid(), parent.getUid()));
				scriptingContext.setScriptSource(newSource);
			} catch (CantTransformSource e) {
				// nothing
			}
		} else {
			super.setParent(index, parent);
		}
	}

	public ScriptingContext getScriptingContext() {
		return scriptingContext;
	}

	/**
	 * Converts the current source to expression form; throws CantTransformSource when it cannot be
	 * converted.
	 */
	public String getFormula() throws CantTransformSource {
		return scriptingContext.getScriptSource().convert(
				SourceType.EXPRESSION);
	}

	public int getAlignment() {
		return alignment;
	}

	public void setAlignment(int alignment) {
		this.alignment = alignment;
		this.formulaCache = null;
		invalidate(UpdateType.REPARSE);
	}

	/**
	 * Typesets the function name: an empty TeX document is created and a text block holding
	 * functionName, in the attribute font, is inserted at its start caret. The result is cached
	 * until the name or the attributes change, and any failure is logged and cached as
	 * RichText.EMPTY.
	 */
	public RichText getFunctionNameImpl() {
		if (null != functionNameCache) {
			return functionNameCache;
		}

		try {
			final FontFormat oldFormat = attributes.toFontStyle();

			final String expr = "\\begin{document}\\end{document}";
			final Formula formula = Formula.create(
					rus.sketchpad.gui.text.flavours.text.input.SourceType.TeX_MARKUP,
					expr, getNamesResolver(), ObjectFormatters.DEFAULT);
			final Block anchor = formula.root().getStartPosition()
					.getCaret().block;
			final Container2 p = anchor.getContainer();

			final TextBlock text = new TextBlock(functionName);
			text.getFormat().copyValuesFrom(oldFormat);

			p.insertBlock(text, anchor);

			functionNameCache = new TexText(formula);
		} catch (Exception e) {
			log.error(e);
			functionNameCache = RichText.EMPTY;
		}
		return functionNameCache;
	}

	/**
	 * In rich text (formulas that call the function, menus) the function is named as its own text
	 * names it; the strict plain form keeps the uid-based name.
	 */
	@Override
	public RichText toString(FormatType formatType) {
		return FormatType.RICH_TEXT == formatType ? getFunctionNameImpl() : super.toString(formatType);
	}

	@Override
	protected RichText buildText() {
		if (null != formulaCache) {
			return formulaCache;
		}

		final ScriptSource scriptSource = scriptingContext.getScriptSource();
		try {
			final FontFormat oldFormat = attributes.toFontStyle();

			final String expr = "\\begin{document}\\end{document}";
			final Formula formula = Formula.create(
					rus.sketchpad.gui.text.flavours.text.input.SourceType.TeX_MARKUP,
					expr, getNamesResolver(), ObjectFormatters.DEFAULT);
			final Block anchor = formula.root().getStartPosition()
					.getCaret().block;
			// The cast assumes the start caret of an empty document sits inside a Paragraph, which
			// is where the alignment is set below.
			final Paragraph p = (Paragraph) anchor.getContainer();

			final TextBlock text = new TextBlock(getHeaderText());
			text.getFormat().copyValuesFrom(oldFormat);

			p.insertBlock(text, anchor);

			if (SourceType.EXPRESSION == scriptSource.getType()) {
				final TextBlock t = new TextBlock(" = ");
				final List blocks = ExpressionFormatter.layoutScript(scriptSource,
						getNamesResolver(), ObjectFormatters.DEFAULT);

				t.getFormat().copyValuesFrom(oldFormat);
				// The expression blocks come from the layout with their own formats, so each one
				// is given the attribute font here.
				for (Iterator iterator = blocks.iterator(); iterator.hasNext(); ) {
					final Block b = (Block) iterator.next();
					b.getFormat().copyValuesFrom(oldFormat);
				}
				p.insertBlock(t, anchor);
				p.insertBlocks(blocks, anchor);
			}
			p.getFormat().setAlignment(
					ComponentTemplate.paragraphAlignment(alignment));

			formulaCache = new TexText(formula);
		} catch (Exception e) {
			log.error(scriptSource, e);
			formulaCache = new TexText("\\begin{document}\\end{document}");
		}
		return formulaCache;
	}

	protected abstract String getHeaderText();

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		super.propertyChange(evt);
		final String property = evt.getPropertyName();
		if ("color".equals(property)) {
			attributes.setColor((Color) evt.getNewValue());
		} else if ("font".equals(property)) {
			attributes.setFont((Font) evt.getNewValue());
		}
	}

	public Double eval(Object... arguments) {
		final double[] doubles = new double[arguments.length];
		for (int i = 0; i < arguments.length; i++) {
			doubles[i] = scriptingContext.toDouble(arguments[i]);
		}
		return eval(doubles);
	}

	public double eval(double... arguments) {
		// Validating first gives recalculate the chance to compile. When compiledFunction is
		// present, the doubles are boxed into an Object array; otherwise the arguments are bound
		// and the whole script is run. A ScriptException is logged and then rethrown to the
		// caller.
		validate();
		try {
			if (compiledFunction != null) {
				Object[] args = new Object[arguments.length];
				for (int i = 0; i < arguments.length; i++) {
					args[i] = arguments[i];
				}
				return scriptingContext.toDouble(compiledFunction.eval(args));
			} else {
				bindArguments(arguments);
				final Object result = scriptingContext.execute();
				return scriptingContext.toDouble(result);
			}
		} catch (ScriptException e) {
			log.error("Error in script", e);
			throw e;
		}
	}

	protected abstract void bindArguments(double... arguments);

	protected void syncParents() {
		// Returns at once while the dependencies are clean, so repeated recalculations do not
		// rewire anything.
		if (!dependenciesDirty) {
			return;
		}
		DependencyTracker tracker = getDependencyTracker();
		// unhookup older dependencies
		for (Iterator iterator = scriptParents.iterator(); iterator.hasNext(); ) {
			ICanvasObject parent = (ICanvasObject) iterator.next();
			parent.removeStateChangeListener(parentStateListener);
			DependencyTracker parentTracker = parent.getDependencyTracker();
			tracker.removeDependency(DependencyType.CHILD, parentTracker);
			parentTracker.removeDependency(DependencyType.PARENT, tracker);
		}
		scriptParents.clear();

		// Only the values of the detected map are used, and each must be an ICanvasObject.
		final Map map = scriptingContext.getDetectedDependencies();
		for (Iterator iterator = map.entrySet().iterator(); iterator.hasNext(); ) {
			Entry entry = (Entry) iterator.next();
			ICanvasObject parent = (ICanvasObject) entry.getValue();
			// An object whose uid is one of the function's argument names is skipped, so a
			// variable such as x never becomes a parent.
			if (!isArgumentName(parent.getUid())) {
				parent.addStateChangeListener(parentStateListener);
				DependencyTracker parentTracker = parent
						.getDependencyTracker();
				tracker.addDependency(DependencyType.CHILD, parentTracker);
				parentTracker.addDependency(DependencyType.PARENT, tracker);
				scriptParents.add(parent);
			}
		}
		dependenciesDirty = false;
	}

	protected abstract boolean isArgumentName(String entry);

	@Override
	public void attach(IFrame m) {
		// After attaching, the dependencies are marked dirty so the next syncParents rebuilds
		// them, and the scripting context is released.
		super.attach(m);
		dependenciesDirty = true;
		scriptingContext.release();
	}

	@Override
	public void detach() {
		super.detach();
		scriptingContext.detach();
	}

	@Override
	public void save(StorageWriteNode node) throws StorageException {
		// Writes the children "source", "label", "draw-plot-legends", "attributes" and
		// "alignment", which the loading constructor reads back.
		super.save(node);
		node.createChild("source").put(scriptingContext.getScriptSource());
		node.createChild("label").setString(functionName);
		node.createChild("draw-plot-legends").setBoolean(drawPlotLegends);
		attributes.save(node.createChild("attributes"));
		node.createChild("alignment").setInt(alignment);
	}

	@Override
	public void objectUidChanged(ICanvasObject object, String oldUid,
			String newUid) {
		// Replaces the old uid with the new one in the source, then invalidates whether or not the
		// substitution succeeded.
		final ScriptSource oldSource = scriptingContext.getScriptSource();
		try {
			ScriptSource newSource = oldSource.substitute(Collections
					.singletonMap(oldUid, newUid));
			scriptingContext.setScriptSource(newSource);
		} catch (CantTransformSource e) {
			// nothing
		}
		invalidate();
	}

	@Override
	public void objectUidChanging(ICanvasObject object, String oldUid,
			String newUid) throws PropertyVetoException {
	}

	@Override
	public void hierarchyChanged(ICanvasObject object, ICanvasObject newParent,
			ICanvasObject oldParent) {
		invalidate();
	}

	@Override
	public void hierarchyChanged(ICanvasObject object) {
		invalidate();
	}

	@Override
	public void objectChanged(ICanvasObject object, InvalidationFlags what) {
		invalidate();
	}

	/**
	 * Invalidates with all flags; it is called by ChildObjectListener when a script parent
	 * changes.
	 */
	protected void invalidateHierarchy2() {
		invalidate(InvalidationFlags.ALL);
	}

	/**
	 * Listens on the script parents. A rename rewrites the source the same way objectUidChanged
	 * does, but without an extra invalidate; a hierarchy or content change invalidates fully.
	 */
	private final class ChildObjectListener implements IObjectStateListener {
		public void objectUidChanged(ICanvasObject object, String oldUid,
				String newUid) {
			ScriptSource oldSource = scriptingContext.getScriptSource();
			final ScriptSource newSource;
			try {
				newSource = oldSource.substitute(Collections.singletonMap(
						oldUid, newUid));
				scriptingContext.setScriptSource(newSource);
			} catch (CantTransformSource e) {
				// nothing
			}
		}

		public void objectUidChanging(ICanvasObject object, String oldUid,
				String newUid) throws PropertyVetoException {
		}

		public void hierarchyChanged(ICanvasObject object) {
			invalidateHierarchy2();
		}

		public void objectChanged(ICanvasObject object, InvalidationFlags what) {
			invalidateHierarchy2();
		}
	}

	/**
	 * Read-only concatenation of the script parents followed by the superclass parents of the same
	 * strictness. For example, with 1 script parent and 2 superclass parents, size is 3 and get(2)
	 * returns superclass index 1.
	 */
	private class ParentList extends AbstractList {
		private final boolean strict;

		private ParentList(boolean strict) {
			this.strict = strict;
		}

		@Override
		public ICanvasObject get(final int index) {
			if (index < 0) {
				throw new ArrayIndexOutOfBoundsException(
						"index can't be < 0 but got " + index);
			}
			final int n = scriptParents.size();
			if (index < n) {
				return (ICanvasObject) scriptParents.get(index);
			}
			final List list = AbstractFunctionComponent.super.getParents(strict);
			if (index < n + list.size()) {
				return (ICanvasObject) list.get(index - n);
			}
			throw new ArrayIndexOutOfBoundsException("index can't be >= "
					+ (n + list.size()) + " but got " + index);
		}

		@Override
		public int size() {
			return scriptParents.size()
					+ AbstractFunctionComponent.super.getParents(strict).size();
		}
	}
}
