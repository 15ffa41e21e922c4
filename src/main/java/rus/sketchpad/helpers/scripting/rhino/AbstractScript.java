/*
 * Holds one script source that is either a parsed expression or JavaScript, compiles it lazily in
 * ensureCompiled, and keeps the result until invalidate or refresh clears the caches. Expression
 * sources are copied, simplified and compiled against a per-instance DelegatingRuntime. That
 * runtime resolves names through the canvas objects collected from the NameContext, then the
 * per-script variables, then the shared default library. JavaScript sources are compiled with
 * Rhino and run in a subclass-built scope, wrapped so that script variables shadow it. Each Rhino
 * call sits between Context.enter and Context.exit, and inner adapters expose canvas function
 * objects to the evaluator as CallableFunction.
 */
package rus.sketchpad.helpers.scripting.rhino;

import gnu.trove.THashMap;

import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import functions.AnalyticFunction;
import functions.ScalarFunction;
import expr.compiled.FastExpressionCompiler;
import expr.compiled.FunctionFactory;
import app.derive.RuleSimplifier;
import app.domain.Domain;
import app.domain.Interval;
import app.domain.IntervalDomain;
import expr.Group;
import expressions.Transform;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.WrappedException;

import rus.sketchpad.helpers.WeakChangeListeners;
import rus.sketchpad.helpers.expressions.CallableFunction;
import rus.sketchpad.helpers.expressions.CompiledExpression;
import rus.sketchpad.helpers.expressions.EvaluableFunction;
import rus.sketchpad.helpers.expressions.FunctionMetadata;
import rus.sketchpad.helpers.expressions.Function1D;
import rus.sketchpad.helpers.expressions.analyze.util.ElementIterator;
import rus.sketchpad.helpers.expressions.analyze.util.Properties;
import rus.sketchpad.helpers.expressions.analyze.util.EmptyProperties;
import rus.sketchpad.helpers.expressions.analyze.util.AnalysisResults;
import rus.sketchpad.helpers.expressions.analyze.util.Hints;
import rus.sketchpad.helpers.expressions.evaluation.EvaluatorException;
import rus.sketchpad.helpers.expressions.evaluation.RuntimeEvaluator;
import rus.sketchpad.helpers.expressions.parser.ParseException;
import rus.sketchpad.helpers.runtime.LayeredRuntime;
import rus.sketchpad.helpers.runtime.Runtime;
import rus.sketchpad.helpers.runtime.RuntimeFunctionLibrary;
import rus.sketchpad.helpers.scripting.CantTransformSource;
import rus.sketchpad.helpers.scripting.NameContext;
import rus.sketchpad.helpers.scripting.ScriptException;
import rus.sketchpad.helpers.scripting.ScriptSource;
import rus.sketchpad.helpers.scripting.ScriptingContext;
import rus.sketchpad.helpers.scripting.SourceType;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IFunction1DObject;
import rus.sketchpad.model.impl.decorative.components.functions.AbstractFunctionComponent;
import rus.sketchpad.model.impl.decorative.components.functions.UnivariateScalarFunction;

public abstract class AbstractScript implements ScriptingContext {
    private static final Log log = LogFactory.getLog(AbstractScript.class);
    /**
     * Shared by every instance as the fallback delegate of its DelegatingRuntime, so library
     * functions and variables are the same for all scripts.
     */
    private static final RuntimeFunctionLibrary defaultRuntime = new RuntimeFunctionLibrary();
    /**
     * Static and shared by all instances; ensureCompiled runs it over a copy of each expression
     * tree before that tree is compiled.
     */
    private static final RuleSimplifier dependencyTracker = RuleSimplifier.buildDefault(true);

    /**
     * Shared compiler that turns an expression tree plus a Runtime into a CompiledExpression; the
     * runtime given decides how free names are resolved.
     */
    private static final FunctionFactory expressionCompiler = new FastExpressionCompiler();

    /**
     * Part of the Rhino source name built by getFullName, so changing it forces recompilation.
     */
    private String name = "source";
    private final ProtectionDomain protectionDomain;
    private ScriptSource scriptSource = null;
    private final int optimizationLevel;
    private final NameContext nameContext;

    /**
     * Created on the first setVariable and null while empty; ScopeWrapper reads it before the
     * JavaScript scope and DelegatingRuntime reads it before the NameContext, both on every
     * lookup.
     */
    private Map variables = null;
    private Object javaScopeObject = null;

    /**
     * JavaScript-path cache, set together by ensureCompiled; the expression path sets both to
     * null.
     */
    private transient Script compiledScript = null;
    protected Scriptable scope = null;

    /**
     * Expression-path cache; a null rootNode is the signal for ensureCompiled to parse and compile
     * again.
     */
    private transient Group rootNode = null;
    private transient CompiledExpression compiledExpression = null;

    /**
     * Maps each identifier of the current source that the NameContext knows to its canvas object;
     * collectIdentifiers rebuilds it on each compile and DelegatingRuntime resolves names from it.
     */
    private final Map dependencies = new THashMap();    
    protected final WeakChangeListeners listeners = new WeakChangeListeners(5);
    /**
     * One event object, with this script as source, reused for every change notification.
     */
    protected final ChangeEvent changeEvent = new ChangeEvent(this);
    /**
     * Inner-class runtime wrapping the shared library, so it can see this instance's dependencies
     * and variables.
     */
    private DelegatingRuntime runtime;


    /**
     * Starts with no source, so every compile-dependent call throws IllegalStateException until
     * setScriptSource is called.
     */
    public AbstractScript(int optimizationLevel, ProtectionDomain protectionDomain, NameContext nameContext) {
        this("source", optimizationLevel, protectionDomain, nameContext);
    }

    public AbstractScript(String name, int optimizationLevel, ProtectionDomain protectionDomain, NameContext nameContext) {
        this(name, null, optimizationLevel, protectionDomain, nameContext);
    }


    public AbstractScript(String name, ScriptSource scriptSource,
                          int optimizationLevel,
                          ProtectionDomain protectionDomain, NameContext nameContext) {
        this.name = name;
        this.scriptSource = scriptSource;
        this.optimizationLevel = optimizationLevel;
        this.nameContext = nameContext;
        this.protectionDomain = protectionDomain;
        // The runtime is built per instance because its lookups read this object's own
        // dependencies and variables maps.
        this.runtime = new DelegatingRuntime(defaultRuntime);
    }

    /**
     * Only drops the caches; parsing or compiling happens on the next call that needs the compiled
     * form, and errors surface there.
     */
    public void setScriptSource(ScriptSource scriptSource) {
        this.scriptSource = scriptSource;
        invalidate();
    }

    /**
     * The source type is whatever ScriptSource.ofScript assigns to the string.
     */
    public void setScriptSource(String jsSource) {
        setScriptSource(ScriptSource.ofScript(jsSource));
    }

    public ScriptSource getScriptSource() {
        return scriptSource;
    }

    public String getName() {
        return name;
    }

    /**
     * Invalidates because the JavaScript path compiles with getFullName as the source name.
     */
    public void setName(String name) {
        this.name = name;
        invalidate();
    }

    public Runtime getRuntime() {
        return runtime;
    }

    /**
     * No invalidation is needed: the wrapped scope and the runtime read this map on each lookup,
     * so a new value is seen at once. A repeated name replaces the earlier value.
     */
    public void setVariable(String varName, Object value) {
        if (variables == null)
            variables = new THashMap(7);

        variables.put(varName, value);
    }

    public Object getVariable(String varName) {
        if (variables != null) {
            Object value = variables.remove(varName);
            if (variables.isEmpty())
                variables = null;

            return value;
        } else
            return null;
    }

    /**
     * Read-only view backed by the live map, or the shared empty map when no variable is set.
     */
    public Map getVariables() {
        if (variables != null)
            return Collections.unmodifiableMap(variables);
        else
            return Collections.EMPTY_MAP;
    }

    /**
     * Unlike setJavaScopeObject, this also invalidates, so the next use rebuilds the scope through
     * createScope.
     */
    public void setScopeObject(Object scopeObject) {
        setJavaScopeObject(scopeObject);
        invalidate();
    }

    /**
     * Clears both caches, then calls refresh last, so any override of refresh also runs whenever
     * the source, name or scope object changes.
     */
    protected void invalidate() {
        this.compiledScript = null;
        this.scope = null;
        this.rootNode = null;
        this.compiledExpression = null;
        refresh();
    }

    public Object getScopeObject() {
        return getJavaScopeObject();
    }

    public ScriptingContext getRootContext() {
        return new ChildRhinoScript(optimizationLevel, this, nameContext);
    }

    /**
     * The child keeps this script's optimization level and has this script as its parent.
     */
    public ScriptingContext createChild(NameContext nameContext) {
        return new ChildRhinoScript(optimizationLevel, this, nameContext);
    }

    public ScriptingContext createChild() {
        return createChild(nameContext);
    }

    public Object execute(String jsSource) throws ScriptException {
        return evaluate(ScriptSource.ofScript(jsSource));
    }

    public Object execute(String jsSource, Object scope) throws ScriptException {
        return evaluateIn(ScriptSource.ofScript(jsSource), scope);
    }

    protected ProtectionDomain getProtectionDomain() {
        return protectionDomain;
    }

    /**
     * Subclass-supplied top-level scope; it is the prototype in evaluateIn and the scope that Java
     * arguments are wrapped against.
     */
    protected abstract Scriptable getTopScope();

    /**
     * ensureCompiled runs first, so the branch taken always finds compiledExpression or
     * compiledScript set. Evaluator errors pass through unchanged and anything else is wrapped in
     * ScriptException.
     */
    public Object execute() throws ScriptException {
        ensureCompiled();
        if (scriptSource.getType() == SourceType.EXPRESSION) {
            try {
                return compiledExpression.eval();
            } catch (EvaluatorException e) {
                //do not wrap RT exc's
                throw e;
            } catch (Throwable e) {
                throw new ScriptException(e.getMessage(), e);
            }
        } else {
            // Rhino tracks context entries per thread, so every enter here and below is paired
            // with an exit in a finally block.
            Context cx = Context.enter();
            try {
                return compiledScript.exec(cx, scope);
            } catch (Throwable e) {
                throw new ScriptException("Error in execute script", e);
            } finally {
                Context.exit();
            }
        }
    }

    /**
     * Runs a separate source against this script's state; this script's own source is compiled
     * first, so an unset own source throws even here. For an expression, each id the NameContext
     * knows is bound in a layer over the DelegatingRuntime. For example, with ids {x, f} and only
     * x known, x comes from the layer and f falls through to the runtime.
     */
    public Object evaluate(ScriptSource script) throws ScriptException {
        ensureCompiled();
        if (script.getType() == SourceType.EXPRESSION) {
            try {
                LayeredRuntime layeredRuntime = new LayeredRuntime(runtime);
                for (String id : (Set<String>) script.getIds()) {
                    if (nameContext.hasName(id)) {
                        layeredRuntime.setVariable(id, nameContext.getValue(id));
                    }
                }
                return new RuntimeEvaluator(layeredRuntime).evaluate(script.getRootNode());
            } catch (EvaluatorException e) {
                throw new ScriptException(e.getMessage(), e);
            } catch (Throwable e) {
                throw new ScriptException(e.getMessage(), e); 
            }
        }
        
        // JavaScript path: the source is converted and run in the wrapped scope, so names set with
        // setVariable shadow scope names of the same name.
        Context cx = Context.enter();
        try {
            cx.setOptimizationLevel(optimizationLevel);
            String jsSource = script.convert(SourceType.JS);
            return cx.evaluateString(getScope(), jsSource,
                    "<script>", 0, protectionDomain);
        } catch (Throwable e) {
            throw new ScriptException("Error in script '" + script + "'", e);
        } finally {
            Context.exit();
        }
    }

    /**
     * The expression path resolves names in the same way as evaluate, without using the scope
     * argument.
     */
    public Object evaluateIn(ScriptSource script, Object scope) throws ScriptException {
        ensureCompiled();
        if (script.getType() == SourceType.EXPRESSION) {
            try {
                LayeredRuntime layeredRuntime = new LayeredRuntime(runtime);
                for (String id : (Set<String>) script.getIds()) {
                    if (nameContext.hasName(id)) {
                        layeredRuntime.setVariable(id, nameContext.getValue(id));
                    }
                }
                return new RuntimeEvaluator(layeredRuntime).evaluate(script.getRootNode());
            } catch (EvaluatorException e) {
                throw new ScriptException(e.getMessage(), e);
            } catch (Throwable e) {
                throw new ScriptException(e.getMessage(), e);
            }
        }
        
        Context cx = Context.enter();
        try {
            cx.setOptimizationLevel(optimizationLevel);
            // The given Java object becomes a scope object with the top scope as prototype and
            // this script's scope as parent. Rhino then looks a name up on the object, then on its
            // prototype chain, then in the script scope.
            Scriptable local = Context.toObject(scope, getTopScope());
            local.setParentScope(getScope());
            local.setPrototype(getTopScope());
            return cx.evaluateString(local, script.convert(SourceType.JS),
                    "<script>", 0, protectionDomain);
        } catch (JavaScriptException e) {
            Object value = e.getValue();
            throw new ScriptException("Error in script '" + script + "' : "
                    + value, e);
        } catch (Throwable e) {
            throw new ScriptException("Error in script '" + script + "'", e);
        } finally {
            Context.exit();
        }
    }

    /**
     * Expressions are compiled with the given argument names; the simplified rootNode is used when
     * present and the raw tree otherwise. A ParseException is logged and rethrown unchecked.
     */
    public CompiledExpression compile(final String[] argNames) {
        ensureCompiled();
        if ( scriptSource.getType()==SourceType.EXPRESSION ){                         
            try {
                if ( rootNode!=null )
                    return expressionCompiler.compile(rootNode, argNames, runtime);
                else
                    return expressionCompiler.compile(scriptSource.getRootNode(), argNames, runtime);                    
            } catch (ParseException e) {
                log.error("Error in process "+scriptSource, e);
                throw new RuntimeException(e);
            }
        } else {
            // JavaScript path: the source becomes the return expression of a function taking
            // argNames, compiled once against the current scope.
            Context cx = Context.enter();
            try {
                String body = buildFunctionSource(scriptSource.getSource(), argNames);
                final Function function = cx.compileFunction(getScope(), body, "<function>", 0, protectionDomain);

                return new CompiledExpression() {
                    final Object[] argValues = new Object[argNames.length];

                    // Runs long after compile has returned, so it enters its own Context. Each
                    // argument is wrapped against the top scope and the result is converted back
                    // to a Java object.
                    public Object eval(Object... args) {
                        Context cx = Context.enter();
                        try {
                            Scriptable scope = getScope();
                            Scriptable scriptScope = getTopScope();

                            for (int i = 0; i < args.length; i++) {
                                argValues[i] = Context.toObject(args[i], scriptScope);
                            }

                            // The script scope is the lookup scope and the top scope is passed as
                            // this.
                            Object result = function.call(cx, scope, scriptScope, argValues);

                            return Context.jsToJava(result, Object.class);
                        } finally {
                            Context.exit();
                        }
                    }

                };
            } finally {
                Context.exit();
            }
        }

    }

    /**
     * For argNames {"x","y"} and expr "x*y" this builds "function( x,  y ) {\nreturn x*y\n}"; for
     * no arguments it builds "function( ) {\nreturn x*y\n}". expr is placed after return, so it
     * must be a single JavaScript expression.
     */
    private static String buildFunctionSource(String expr, String[] argNames) {
        StringBuilder sb = new StringBuilder("function(");
        for (int i = 0; i < argNames.length; i++) {
            String arg = argNames[i];
            sb.append(" ").append(arg);
            if ( i<argNames.length-1 )
                sb.append(", ");
        }

        sb.append(" ) {\nreturn ").append(expr).append("\n}");

        return sb.toString();
    }

    /**
     * Compile errors are swallowed here, so after a failure the map holds what collectIdentifiers
     * last left. The expression path runs collectIdentifiers before parsing the tree. The returned
     * view is live, not a copy.
     */
    public Map getDetectedDependencies() {
        try {
            ensureCompiled();
        } catch (RuntimeException e) {/*skip exceptions*/}

        return Collections.unmodifiableMap(dependencies);
    }

    /**
     * Rhino objects are converted by JavaScript number rules inside a Context; any other value
     * goes through the runtime, which passes it to the shared library.
     */
    public double toDouble(Object value) {
        if (value instanceof Scriptable) {
            Scriptable scriptable = (Scriptable) value;
            Context.enter();
            try {
                return Context.toNumber(scriptable);
            } finally {
                Context.exit();
            }
        } else {
            return runtime.toDouble(value);
        }

    }

    /**
     * Rhino objects are converted through RhinoBridge and everything else through the runtime's
     * convert.
     */
    public Object toType(Object value, Class type) {
        if ( value instanceof Scriptable) {
            return RhinoBridge.toType(value, type); 
        } else {
            return runtime.convert(value, type); 
        }
    }

    /**
     * Compiles first; after an expression source is compiled, scope is null, so callers get null
     * for expression sources.
     */
    protected Scriptable getScope() {
        ensureCompiled();
        return scope;
    }

    /**
     * With a parent named "root" and name "f" this yields "root/f"; with no parent it yields "/f".
     */
    protected String getFullName() {
        ScriptingContext parent = getParent();
        if ( parent!=null ) {
            return parent.getName() + '/' + getName();
        } else {
            return '/' + getName();
        }
    }

    /**
     * Compiles only when the relevant cache is null. For expressions, dependencies are collected
     * before the tree is compiled so the runtime can resolve canvas names. The tree is copied so
     * simplification never changes the ScriptSource's own tree.
     */
    protected void ensureCompiled() throws RuntimeException, org.mozilla.javascript.EvaluatorException {
        if ( scriptSource==null )
            throw new IllegalStateException("Script source was not set yet -- can't compile");

        if (scriptSource.getType() == SourceType.EXPRESSION) {
            if ( rootNode==null ) {
                try {
                    collectIdentifiers();
                    rootNode = scriptSource.getRootNode().copy();
                    dependencyTracker.simplify(rootNode);

                    log.info("compiled " + scriptSource + " -> " + rootNode.toText());
                    compiledExpression = expressionCompiler.compile(rootNode, runtime);
                } catch (RuntimeException e) {
                    // Both expression fields are reset on failure, so the next call retries
                    // instead of using a half-built state.
                    rootNode = null;
                    compiledExpression = null;
                    throw e;
                } catch (Exception e) {
                    rootNode = null;
                    compiledExpression = null;
                    throw new RuntimeException("Can't parse expr:" + scriptSource, e);
                }
                // A successful expression compile clears any JavaScript state left from an earlier
                // source.
                compiledScript = null;
                scope = null;
            }
        } else {
            if (compiledScript == null) {
                Context cx = Context.enter();
                try {
                    // The script is compiled under its full name, then the subclass scope is built
                    // and wrapped, and dependencies are gathered last.
                    cx.setOptimizationLevel(optimizationLevel);
                    String fullName = getFullName();
                    compiledScript = cx.compileString(scriptSource.convert(SourceType.JS), fullName, 0, protectionDomain);

                    Scriptable scopeObject = createScope(cx);
                    scope = new ScopeWrapper(scopeObject);

                    collectIdentifiers();
                } catch (RuntimeException e) {
                    throw e;
                } catch (CantTransformSource e) {
                    throw new RuntimeException("Error in compile script:" + scriptSource, e);
                } catch (Throwable e) {
                    throw new RuntimeException("Error in compile script:" + scriptSource, e);
                } finally {
                    Context.exit();
                }
            }
        }
    }

    public void addChangeListener(ChangeListener listener) {
        listeners.addListener(listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        listeners.removeListener(listener);
    }

    /**
     * Fires the shared changeEvent to every registered listener.
     */
    protected void notifyChanged() {
        listeners.fireStateChanged(changeEvent);
    }

    /**
     * Called inside an entered Context whose optimization level is already set; the result is
     * wrapped in ScopeWrapper before use.
     */
    protected abstract Scriptable createScope(Context cx) ;

    /**
     * Rebuilds dependencies from scratch. Ids unknown to the NameContext are skipped, and each
     * known value is cast to ICanvasObject, so a non-canvas value there ends in
     * ClassCastException. Conversion failures become unchecked.
     */
    private void collectIdentifiers() {
        try {
            Set ids = scriptSource.getIds();
            dependencies.clear();
            for (String id : (Set<String>) ids) {
                if ( nameContext.hasName(id) )
                    dependencies.put(id, (ICanvasObject) nameContext.getValue(id));
            }
        } catch (CantTransformSource e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Looks up the function's own top-level scope and uses it both to wrap the arguments and as
     * scope and this for the call; the result is discarded. A thrown script value becomes Rhino's
     * unchecked WrappedException.
     */
    public static void callFunction(Function function, Object[] args) {
        Context cx = Context.enter();
        try {
            Scriptable scope = ScriptableObject.getTopLevelScope(function);
            Scriptable[] argValues = new Scriptable[args.length];        
            for (int i = 0; i < args.length; i++) {
                argValues[i] = Context.toObject(args[i], scope);
            }
            function.call(cx, scope, scope, argValues);
        } catch (JavaScriptException e) {
            //propagate script error as RT exception
            throw new WrappedException(e);
        } finally {
            Context.exit();
        }
    }

    /**
     * Arguments are wrapped against the given scope, and the method is looked up by name on obj; a
     * thrown script value becomes WrappedException.
     */
    public static void callMethod(Scriptable obj, Scriptable scope, String methodName, Object[] args) {
        Context.enter();
        try {
            Scriptable[] argValues = new Scriptable[args.length];
            for (int i = 0; i < args.length; i++) {
                argValues[i] = Context.toObject(args[i], scope);
            }
            ScriptableObject.callMethod(obj, methodName, argValues);
        } catch (JavaScriptException e) {
            //propagate script error as RT exception
            throw new WrappedException(e);
        } finally {
            Context.exit();
        }
    }

    public Object getJavaScopeObject() {
        return javaScopeObject;
    }

    /**
     * Only stores the value; setScopeObject is the variant that also invalidates the caches.
     */
    public void setJavaScopeObject(Object javaScopeObject) {
        this.javaScopeObject = javaScopeObject;
    }

    public int getOptimizationLevel() {
        return optimizationLevel;
    }

    public NameContext getNameContext() {
        return nameContext;
    }

    /**
     * Clears the same four caches that invalidate clears, so the next use compiles again.
     */
    public void refresh() {
        compiledScript = null;
        scope = null;
        rootNode = null;
        compiledExpression = null;
    }

    /**
     * Lays the script variables over the subclass scope. A name present in variables is read from
     * the map, and puts or deletes of that name are ignored, so scripts cannot replace or remove
     * it. Index access always goes to the wrapped scope.
     */
    private class ScopeWrapper implements Scriptable {
        private final Scriptable scope;

        public ScopeWrapper(Scriptable scope) {
            this.scope = scope;  
        }

        public String getClassName() {
            return scope.getClassName();  
        }

        /**
         * The wrapped scope is always passed as start, whatever start the caller gave.
         */
        public Object get(String name, Scriptable start) {
            if ( variables!=null && variables.containsKey(name) )
                return variables.get(name);
            else
                return scope.get(name, scope);
        }

        public Object get(int index, Scriptable start) {
            return scope.get(index, scope);
        }

        public boolean has(String name, Scriptable start) {
            if ( variables!=null && variables.containsKey(name) )
                return true;
            else
                return scope.has(name, scope);
        }

        public boolean has(int index, Scriptable start) {
            return scope.has(index, scope);
        }

        public void put(String name, Scriptable start, Object value) {
            if ( !(variables!=null && variables.containsKey(name)) )
                scope.put(name, scope, value);
        }

        public void put(int index, Scriptable start, Object value) {
            scope.put(index, scope, value);
        }

        public void delete(String name) {
            if ( !(variables!=null && variables.containsKey(name)) )
                scope.delete(name);
        }

        public void delete(int index) {
            scope.delete(index);
        }

        public Scriptable getPrototype() {
            return scope.getPrototype();
        }

        public void setPrototype(Scriptable prototype) {
            scope.setPrototype(prototype);
        }

        public Scriptable getParentScope() {
            return scope;
        }

        public void setParentScope(Scriptable parent) {
            scope.setParentScope(parent);
        }

        public Object[] getIds() {
            return scope.getIds();
        }

        public Object getDefaultValue(Class hint) {
            return scope.getDefaultValue(hint);
        }

        public boolean hasInstance(Scriptable instance) {
            return scope.hasInstance(instance);
        }
    }

    /**
     * Function lookups try the shared library first, then dependencies. Variable lookups try
     * dependencies, then script variables, then the NameContext, then the library. For example, a
     * name defined both in the library and on the canvas resolves to the library's function.
     */
    private final class DelegatingRuntime implements Runtime {
        private final Runtime delegate;

        private DelegatingRuntime(Runtime delegate) {
            this.delegate = delegate;
        }

        public Object invoke(String name, Object... args) {
            if (delegate.hasFunction(name)) {
                return delegate.invoke(name, args);
            }

            ICanvasObject obj = (ICanvasObject) dependencies.get(name);
            if ( obj!=null && obj instanceof Function1D ) {
                return ((Function1D) obj).eval(toDouble(args[0]));
            } else if ( obj!=null && obj instanceof EvaluableFunction) {
                return ((EvaluableFunction) obj).eval(toDouble(args[0]), toDouble(args[1]));                
            } else if ( obj!=null && obj instanceof CompiledExpression ) {
                return ((AbstractFunctionComponent) obj).eval(args);
            } else {
                throw EvaluatorException.unknownFunction(name);
            }
        }

        /**
         * The first matching type picks the adapter; a dependency of none of these types, or an
         * unknown name, ends in unknownFunction.
         */
        public CallableFunction getFunction(String name) {
            if (delegate.hasFunction(name)) {
                return delegate.getFunction(name);
            }

            final ICanvasObject obj = (ICanvasObject) dependencies.get(name);
            if ( obj!=null ) {
                if ( obj instanceof UnivariateScalarFunction ) {
                    final UnivariateScalarFunction function = (UnivariateScalarFunction) obj;
                    return new FunctionAdapter(function);
                } else if ( obj instanceof AbstractFunctionComponent ) {
                    final AbstractFunctionComponent func = (AbstractFunctionComponent) obj;
                    return new ArgsFunctionAdapter(func);
                } else if (obj instanceof IFunction1DObject) {
                    IFunction1DObject object = (IFunction1DObject) obj;
                    return new FunctionOneDAdapter(object); 
                }
            }

            throw EvaluatorException.unknownFunction(name);
        }

        /**
         * Besides library functions, only dependencies that are AbstractFunctionComponent count as
         * functions.
         */
        public boolean hasFunction(String name) {
            if (delegate.hasFunction(name)) {
                return true;
            }

            ICanvasObject obj = (ICanvasObject) dependencies.get(name);
            return obj!=null && obj instanceof AbstractFunctionComponent;
        }

        /**
         * A null value in variables counts as absent, so the lookup goes on to the NameContext and
         * then the library.
         */
        public Object getVariable(String name) {
            ICanvasObject obj = (ICanvasObject) dependencies.get(name);
            if ( obj!=null )
                return obj;

            if ( variables!=null) {
                Object value = variables.get(name);
                if ( value!=null )
                    return value;
            }

            if ( nameContext.hasName(name) )
                return nameContext.getValue(name);
            else if ( delegate.hasVariable(name) ) {
                return delegate.getVariable(name);
            } else {
                throw EvaluatorException.unknownVariable(name);
            }
        }

        public boolean hasVariable(String name) {
            if ( dependencies.get(name)!=null )
                return true;

            if ( variables!=null && variables.get(name)!=null )
                return true;

            // The names "e" and π are always reported present, whatever the maps and the library
            // contain.
            if ( "e".equals(name))
                return true;

            if ( "\u03C0".equals(name) )
                return true;

            if ( delegate.hasVariable(name) )
                return true;
            else
                return false;
        }

        public double toDouble(Object value) {
            return delegate.toDouble(value);
        }

        public Object convert(Object value, Class toType) {
            return delegate.convert(value, toType);
        }
    }

    private class FunctionAdapter implements FunctionMetadata, Function1D, CallableFunction {
        private final UnivariateScalarFunction function;

        public FunctionAdapter(UnivariateScalarFunction function) {
            this.function = function;
        }

        public Double eval(Object... args) {
            double[] dargs = new double[args.length];
            for (int i = 0; i < args.length; i++) {
                dargs[i] = toDouble(args[i]);
            }

            return function.eval(dargs);
        }

        public double eval(double arg) {
            return function.eval(arg);
        }

        public FunctionMetadata getMetadata() {
            return this;
        }

        public Domain getTranslation() {
            return getDomain();
        }

        /**
         * Returns the properties at arg if they are Hints, and AnalysisResults.DEFAULT otherwise.
         */
        public Hints analyze(Interval arg) {
            Properties properties = getPropertiesAt(arg);
            return (properties instanceof Hints) ? (Hints) properties : AnalysisResults.DEFAULT;
        }

        public int getArity() {
            return 1;
        }

        public Class getArgumentType(int index) {
            return double.class;
        }

        public boolean isDefinitionalDomainSupported() {
            return true;
        }

        public Transform getDefinition() {
            return function.getDefinition();
        }

        public Domain getDomain() {
            AnalyticFunction analyzed = function.analyzedFunction();
            // Analysis may fail (null): the function is then taken on its whole definition interval
            app.math.interval.Interval d = function.getDefinitionInterval();
            return (null != analyzed) ? analyzed.getDomain() : IntervalDomain.of(Interval.closed(d.getLeft(), d.getRight(), 1e-10));
        }

        /**
         * Moves the element cursor toward arg and returns properties only for an element equal to
         * arg. For example, with elements [0,1], [1,2], [2,3], the cursor on [0,1] and arg [2,3]:
         * if arg reports after [0,1] and [1,2] but not [2,3], the cursor stops on [2,3] and its
         * properties are returned. Running off either end gives empty properties.
         */
        public Properties getPropertiesAt(Interval arg) {
            AnalyticFunction analyzed = function.analyzedFunction();
            if (null == analyzed)
                return EmptyProperties.INSTANCE;
            ElementIterator elements = analyzed.getElements();

            if (elements.isBeforeStart() || elements.isAfterEnd())
                return EmptyProperties.INSTANCE;

            // move the cursor towards the segment whose element matches the interval
            if (arg.isBefore(((ScalarFunction) elements.value()).getElement())) {
                do {
                    elements.previous();
                } while (!elements.isBeforeStart() && arg.isBefore(((ScalarFunction) elements.value()).getElement()));
            } else if (arg.isAfter(((ScalarFunction) elements.value()).getElement())) {
                do {
                    elements.next();
                } while (!elements.isAfterEnd() && arg.isAfter(((ScalarFunction) elements.value()).getElement()));
            }

            if (elements.isBeforeStart() || elements.isAfterEnd())
                return EmptyProperties.INSTANCE;
            else
                return (arg.equals(((ScalarFunction) elements.value()).getElement())) ? ((ScalarFunction) elements.value()).getProperties() : EmptyProperties.INSTANCE;
        }
    }

    /**
     * Adapts an IFunction1DObject, passing the converted arguments as a boxed Double array. It has
     * no definition, and its properties are always empty.
     */
    private class FunctionOneDAdapter implements FunctionMetadata, Function1D, CallableFunction {
        private final IFunction1DObject function;

        public FunctionOneDAdapter(IFunction1DObject object) {
            this.function = object;
        }

        public Double eval(Object... args) {
            Double[] dargs = new Double[args.length];
            for (int i = 0; i < args.length; i++) {
                dargs[i] = toDouble(args[i]);                
            }

            return function.eval(dargs);
        }

        public double eval(double arg) {
            return function.eval(arg);
        }

        public FunctionMetadata getMetadata() {
            return this;
        }

        public Domain getTranslation() {
            return getDomain();
        }

        public Hints analyze(Interval arg) {
            Properties properties = getPropertiesAt(arg);
            return (properties instanceof Hints) ? (Hints) properties : AnalysisResults.DEFAULT;
        }

        public int getArity() {
            return 1;
        }

        public Class getArgumentType(int index) {
            return double.class;
        }

        public boolean isDefinitionalDomainSupported() {
            return false;
        }

        public Transform getDefinition() {
            return null;
        }

        public Domain getDomain() {
            throw new UnsupportedOperationException("Not implemented yet!");
        }

        public Properties getPropertiesAt(Interval arg) {
            return EmptyProperties.INSTANCE;
        }
    }

    /**
     * Adapts a multi-argument function component; its arity is read once at construction, and eval
     * converts every argument given, whatever the arity.
     */
    private class ArgsFunctionAdapter implements FunctionMetadata, CallableFunction {
        private final AbstractFunctionComponent func;
        private final int arity;

        public ArgsFunctionAdapter(AbstractFunctionComponent func) {
            this.func = func;
            this.arity = func.getArgumentsCount(); 
        }

        public Object eval(Object... args) {
            double[] dargs = new double[args.length];
            for (int i = 0; i < args.length; i++) {
                dargs[i] = toDouble(args[i]);
            }

            return func.eval(dargs);
        }

        public FunctionMetadata getMetadata() {
            return this;
        }

        public Domain getTranslation() {
            return getDomain();
        }

        /**
         * getPropertiesAt always returns EmptyProperties.INSTANCE, so this yields that value only
         * if it is Hints, and DEFAULT otherwise.
         */
        public Hints analyze(Interval arg) {
            Properties properties = getPropertiesAt(arg);
            return (properties instanceof Hints) ? (Hints) properties : AnalysisResults.DEFAULT;
        }

        public int getArity() {
            return arity;
        }

        public Class getArgumentType(int index) {
            return double.class;
        }

        public boolean isDefinitionalDomainSupported() {
            return false;
        }

        public Transform getDefinition() {
            return null;
        }

        public Domain getDomain() {
            throw new UnsupportedOperationException("Not implemented yet!");
        }

        public Properties getPropertiesAt(Interval arg) {
            return EmptyProperties.INSTANCE;
        }
    }
}
