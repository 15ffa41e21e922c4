/*
 * Evaluates a user script as a real function of one real argument, restricted to a definitional
 * interval outside which results are NaN. Besides plain evaluation it derives, lazily and with
 * caching, a domain transform from expression sources, the set where the function is undefined,
 * and an analysed form over a window. The three caches are cleared together with their dirty flags
 * whenever dependencies change (syncParents) or the hierarchy is invalidated, and each is rebuilt
 * on its next request. The argument name and interval bounds are persisted under fixed storage
 * keys.
 */
package rus.sketchpad.model.impl.decorative.components.functions;

import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import functions.AnalyticFunction;

import expr.compile.ExpressionCompiler;
import expressions.DomainMapper;
import expressions.Transform;
import app.math.interval.Interval;
import app.math.interval.IntervalRelation;
import interval.transform.EmptySet;
import interval.transform.RestrictedPreimage;
import interval.transform.Union;
import interval.transform.UnionPreimage;

import rus.sketchpad.gui.TypeDescription;
import rus.sketchpad.helpers.StopProcessingException;
import rus.sketchpad.helpers.runtime.Runtime;
import rus.sketchpad.helpers.scripting.ScriptException;
import rus.sketchpad.helpers.scripting.ScriptSource;
import rus.sketchpad.helpers.scripting.ScriptingContext;
import rus.sketchpad.helpers.scripting.SourceType;
import rus.sketchpad.model.HintedProperty;
import rus.sketchpad.model.IFunction1DObject;
import rus.sketchpad.model.InvalidateableParts;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.impl.decorative.components.UpdateType;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.view.CanvasView;
import rus.sketchpad.view.styles.ComponentStyle;

/**
 * Represents functions [ R -> R ]
 */
@TypeDescription(
        description = "/rus/sketchpad/model/impl/decorative/components/functions/FunctionObject1.xml"
)
public class UnivariateScalarFunction extends AbstractFunctionComponent implements IFunction1DObject {

    private final static Log log = LogFactory.getLog(UnivariateScalarFunction.class);

    private String varName = "x";

    /**
     * The two flags let getUndefinitionArea and getDefinition tell a value not yet computed from
     * one that was computed and came out null; transient fields are rebuilt on demand and not
     * stored.
     */
    private transient boolean undefinitionAreaDirty = true;
    private transient boolean definitionDirty = true;
    private transient IntervalRelation undefinitionArea;
    private transient Transform definitionCache;
    private transient AnalyticFunction analyzedCache;

    /**
     * Starts unbounded, so by default every real argument is inside the domain.
     */
    private Interval definitionalDomain = Interval.unbounded();

    public UnivariateScalarFunction(ScalarFunctionFactory factory, ScriptingContext scriptingContext, ScriptSource source, String functionName, Vector2D labelOffset, ComponentStyle baseStyle, CanvasView canvasView) {
        super("scalar-function", "ScalarFunction", factory, scriptingContext, source, functionName, labelOffset, baseStyle, canvasView);

    }

    public UnivariateScalarFunction(ScalarFunctionFactory factory, StorageReadNode node) throws StorageException {
	    super("scalar-function", "ScalarFunction", factory, node);

        varName = node.getChild("undependent-variable").getString("x");
        // Each bound and openness flag falls back to the unbounded default when its node is
        // absent.
        double left = node.getChild("definitional-domain-left").getDoubleOrDefault(definitionalDomain.getLeft());
        double right = node.getChild("definitional-domain-right").getDoubleOrDefault(definitionalDomain.getRight());
        boolean leftOpen = node.getChild("definitional-domain-left-opened").getBooleanOrDefault(definitionalDomain.isLeftOpen());
        boolean rightOpen = node.getChild("definitional-domain-right-opened").getBooleanOrDefault(definitionalDomain.isRightOpen());
        definitionalDomain = new Interval(left, right, leftOpen, rightOpen);
    }

    @Override
    public String getVariableName() {
        // Validates first so the returned name reflects any pending reparse.
        validate();
        return varName;
    }

    @Override
    public List getVariableNames() {
        return Collections.singletonList(getVariableName());
    }

    @Override
    public int getArgumentsCount() {
        return 1;
    }

    public Interval getDefinitionInterval() {
        return definitionalDomain;
    }
    
    /**
     * Besides the MATH invalidation, marking dependencies dirty makes syncParents clear the cached
     * definition, undefinition area and analysis, which all depend on this interval.
     */
    @HintedProperty(invalidates = InvalidateableParts.MATH_PROPS)
    public void setDefinitionInterval(Interval interval) {
        this.definitionalDomain = interval;

        dependenciesDirty = true;
        invalidate(InvalidationFlags.MATH);
    }

    @Override
    public void setVariableName(String newVariableName) {
        scriptingContext.getVariable(varName);

        varName = newVariableName;

        dependenciesDirty = true;
        invalidate(UpdateType.REPARSE);
    }

    @Override
    public ScriptSource getSource() {
        return scriptingContext.getScriptSource();
    }

    public double eval(double x) {
        validate();
        try {
            // Values outside the interval yield NaN without running the script, e.g. with domain
            // [0, 1] eval(2) is NaN.
            if (!definitionalDomain.containsValue(x)) {
                return Double.NaN;
            }

            Object result;
            // A compiled form is preferred when present; otherwise the value is bound in the
            // scripting context and the script is run.
            if (null != compiledFunction) {
                result = compiledFunction.eval(x);
            } else {
                setArgumentValue(x);
                result = scriptingContext.execute();
            }
            return scriptingContext.toDouble(result);
        } catch (ScriptException e) {
            log.error("Error in script", e);
            throw e;
        }
    }

	@Override
	public double eval(double... variables) {
		// Only the first element is used; an empty array throws ArrayIndexOutOfBoundsException.
		return eval(variables[0]);
	}

	@Override
	protected String getHeaderText() {
        return functionName+"("+varName+")";
    }

	@Override
	protected void bindArguments(double... variables) {
		// Requires exactly one value, unlike eval(double...).
		if (1 != variables.length) throw new RuntimeException("Mismatched number of arguments to function "+functionName);
		setArgumentValue(variables[0]);
	}

	protected void setArgumentValue(double x) {
        scriptingContext.setVariable(varName, x);
    }

    @Override
    protected boolean isArgumentName(String name) {
        return varName.equals(name);
    }

	@Override
	protected void syncParents() {
		// Caches are cleared only when dependencies are marked dirty, so repeated syncs without
		// changes keep them.
		if (dependenciesDirty) {
			super.syncParents();

			undefinitionArea = null;
			definitionCache = null;
            analyzedCache = null;
            undefinitionAreaDirty = definitionDirty = true;
		}
	}

	public IntervalRelation getUndefinitionArea() {
        // The flag is cleared before computing, so a failed computation leaves null and is not
        // retried until the next invalidation.
        if (undefinitionAreaDirty) {
            undefinitionAreaDirty = false;

            undefinitionArea = null;
            Transform t = getDefinition();
            if (null != t) {
                try {
                    // The definition transform applied to the empty set gives the preimage of the
                    // undefined points, restricted to the definitional interval.
                    RestrictedPreimage set = new RestrictedPreimage(t.apply(EmptySet.EMPTY), definitionalDomain);

                    // For an interval unbounded on both sides the preimage alone is the answer;
                    // otherwise the parts of the real line outside the interval are added, e.g.
                    // for [0, 10] the points below 0 and above 10 join the set.
                    if (definitionalDomain.getLeft() == Double.NEGATIVE_INFINITY &&
                            definitionalDomain.getRight() == Double.POSITIVE_INFINITY) {
                        undefinitionArea = set;
                    } else {
                        undefinitionArea = new Union(
                            UnionPreimage.unionOf(Interval.unbounded().subtract(definitionalDomain)),
                            set);
                    }
                } catch (StopProcessingException e) {
                    // Both failures are only logged, leaving the area null.
                    log.info("Definition domain calculation failed:"+e.getMessage());
                } catch (Throwable e) {
                    log.warn("Error in calculation of definition domain.", e);
                }
            }
        }

        return undefinitionArea;
    }

    public Transform getDefinition() {
        validate();

        // Computed once per invalidation; for non-expression sources nothing is built and the
        // cache stays as it was, null after any invalidation.
        if (definitionDirty) {
            definitionDirty = false;

            ScriptSource src = scriptingContext.getScriptSource();
            if (src.getType() == SourceType.EXPRESSION) {
                try {
                    // Reset before building so an exception leaves null rather than an outdated
                    // transform.
                    definitionCache = null;
                    Runtime runtime = scriptingContext.getRuntime();
	                definitionCache = new DomainMapper(varName, runtime).wrap(src.getRootNode());
                } catch (StopProcessingException e) {
                    log.info("Definition domain calculation failed:"+e.getMessage());
                } catch (Throwable e) {
                    log.warn("Error in calculation of definition domain.", e);
                }
            }
        }

        return definitionCache;
    }

    /**
     * Returns null if anything fails; the exception is logged rather than thrown.
     */
    public AnalyticFunction analyzedFunction(double left, double right) {
        validate();

        AnalyticFunction result = null;

        try {
            ScriptSource src = scriptingContext.getScriptSource();
            Runtime runtime = scriptingContext.getRuntime();

            setArgumentValue(0);

            // The analysis range is the window intersected with the definitional interval, both
            // closed with tolerance 1e-10, e.g. window [-1000, 1000] with domain [0, +inf) gives
            // [0, 1000].
            result = ExpressionCompiler.compile(src.convert(SourceType.EXPRESSION), varName, runtime,
                app.domain.Interval.closed(left, right, 1e-10).intersect(
                app.domain.Interval.closed(definitionalDomain.getLeft(), definitionalDomain.getRight(), 1e-10)),
                1e-10);
        } catch (Exception e) {
            log.error("Failed to analyze the function: ", e);
        }

        return result;
    }

    public AnalyticFunction analyzedFunction() {
        validate();
        // The default window for analysis is [-1000, 1000]. Its result is kept until the function
        // or its dependencies change: calls of this function in others ask for it piece by piece.
        if (analyzedCache == null) {
            // A null result is not remembered, so after a failure each call tries the analysis
            // again.
            analyzedCache = analyzedFunction(-1000.0, 1000.0);
        }
        return analyzedCache;
    }

    @Override
    protected void invalidateHierarchy2() {
        // Unlike syncParents this reset happens unconditionally on every hierarchy invalidation.
        super.invalidateHierarchy2();

        undefinitionArea = null;
        definitionCache = null;
        analyzedCache = null;
        undefinitionAreaDirty = definitionDirty = true;
    }

    @Override
    public void save(StorageWriteNode node) throws StorageException {
        super.save(node);

        // The keys match the ones read by the storage constructor.
        node.createChild("undependent-variable").setString(varName);
        node.createChild("definitional-domain-left").setDouble(definitionalDomain.getLeft());
        node.createChild("definitional-domain-right").setDouble(definitionalDomain.getRight());
        node.createChild("definitional-domain-left-opened").setBoolean(definitionalDomain.isLeftOpen());
        node.createChild("definitional-domain-right-opened").setBoolean(definitionalDomain.isRightOpen());
    }

}
