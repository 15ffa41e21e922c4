/*
 * Implements the root script, which evaluates its source in a scope made from its Java scope
 * object and serves as the top scope for child scripts. The static initializer installs a global
 * ContextFactory whose instruction observer throws. Each instance's listener sets up every new
 * context with the shared wrap factory and an instruction threshold, and adds the shared class
 * filter when the script is secure. The constructor attaches the listener through release, detach
 * removes it, and refresh clears the wrap cache and notifies listeners such as child scripts.
 */
package rus.sketchpad.helpers.scripting.rhino;

import java.io.IOException;
import java.security.ProtectionDomain;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Scriptable;

import app.scripting.ScriptClassFilter;
import rus.sketchpad.helpers.IoUtils;
import rus.sketchpad.helpers.ProjectContext;
import rus.sketchpad.helpers.scripting.CantTransformSource;
import rus.sketchpad.helpers.scripting.NameContext;
import rus.sketchpad.helpers.scripting.ScriptSource;
import rus.sketchpad.helpers.scripting.ScriptingContext;
import rus.sketchpad.helpers.scripting.SourceType;
import rus.sketchpad.helpers.scripting.rhino.wrappers.ScriptWrapFactory;

public final class RhinoScript extends AbstractScript {
  private static final Log log = LogFactory.getLog(RhinoScript.class);
  private static final ScriptWrapFactory wrapFactory = new ScriptWrapFactory();
  private static final ScriptClassFilter classShutter = new ScriptClassFilter();
  /**
   * Read by the listener only when a context is created, so a change affects later contexts only.
   */
  private boolean secure = false;
  private final ContextFactory.Listener listener = new ContextFactory.Listener() {
    public void contextCreated(Context context) {
      context.setWrapFactory(wrapFactory);
      // All scripts share one filter; a context that another script's listener already guarded
      // refuses a second one.
      if (secure) try { context.setClassShutter(classShutter); } catch (SecurityException alreadySet) { }
      // Rhino reports the instruction count to observeInstructionCount each time this many
      // instructions run, and the global factory's override throws at that point.
      context.setInstructionObserverThreshold(1000000000); // One billion operations per one script, or error thrown.
    }

    public void contextReleased(Context context) {
    }
  };

  static {
    ContextFactory.initGlobal(new ContextFactory() {
          @Override
          protected void observeInstructionCount(Context cx, int instructionCount) {
            // Throwing here ends the running evaluation once the threshold is reached.
            throw new Error("Too long script running (" + instructionCount + " instructions executed) ");
          }
        });
  }

  public RhinoScript(String name, int optimizationLevel, boolean secure, ProtectionDomain protectionDomain, NameContext dynamicScope) {
    super(optimizationLevel, protectionDomain, dynamicScope);
    this.secure = secure;
    setName(name);
    // Contexts created from now on receive the wrap factory, the threshold and, if secure, the
    // class filter.
    release(); // Attach current listener
  }

  /**
   * A script that is not restricted by the class filter and has no protection domain.
   */
  public RhinoScript(String name, int optimizationLevel, NameContext dynamicScope) {
    this(name, optimizationLevel, false, null, dynamicScope);
  }

  public ScriptingContext getParent() {
    return null;
  }

  public void setScriptSourceResource(ProjectContext projectContext) throws IOException {
    // Reads the whole text from the project's reader and makes it the script source.
    setScriptSource(ScriptSource.ofScript(IoUtils.readString(projectContext.getReader())));
  }

  @Override
  protected Scriptable getTopScope() {
    // A root script is its own top scope.
    return getScope();
  }

  @Override
  protected Scriptable createScope(Context context) {
    return evaluateScope(context);
  }

  private Scriptable evaluateScope(Context cx) {
    // A root script cannot build a scope without a Java scope object.
    if (getJavaScopeObject() == null) throw new NullPointerException("Can't create root context without javaScopeObject");
    Scriptable localScope = Context.toObject(getJavaScopeObject(), null);
    cx.setOptimizationLevel(getOptimizationLevel());
    try {
      // The source is converted to JS and evaluated into localScope, which then becomes this
      // script's scope. A CantTransformSource failure is rethrown unchecked.
      cx.evaluateString(localScope, getScriptSource().convert(SourceType.JS), getName(), 0, null);
    }
    catch (CantTransformSource e) {
      throw new RuntimeException(e);
    }
    return localScope;
  }

  @Override
  public void refresh() {
    super.refresh();
    // Cached wrappers are dropped so that wrapped objects are wrapped again after a refresh.
    wrapFactory.clearCache();
    notifyChanged();
  }

  public void detach() {
    wrapFactory.clearCache();
    // Contexts created after this no longer get this script's settings.
    ContextFactory.getGlobal().removeListener(listener);
  }

  public void release() {
    ContextFactory.getGlobal().addListener(listener);
  }

  public boolean isSecure() {
    return secure;
  }

  public void setSecure(boolean secure) {
    this.secure = secure;
  }

  /**
   * Package-private so that ChildRhinoScript can register its scope object with the same factory.
   */
  static ScriptWrapFactory getWrapFactory() {
    return wrapFactory;
  }
}
