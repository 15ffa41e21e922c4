/*
 * Builds the script global object around the application global. It is an ImporterTopLevel that
 * defines itself as 'application', exports the global's bean properties as read-only permanent
 * properties, binds a fixed list of Java classes by name, and adds what RhinoGlobalLibrary
 * exports. Unwrapping it yields the application global.
 */
package rus.sketchpad.helpers.scripting.rhino.wrappers;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Wrapper;

import rus.sketchpad.global.IApplicationGlobal;
import rus.sketchpad.helpers.scripting.rhino.RhinoBridge;
import rus.sketchpad.helpers.scripting.rhino.RhinoGlobalLibrary;

public class ApplicationWrapper extends ImporterTopLevel implements Wrapper {
  /**
   * Classes that scripts can reach by the names RhinoBridge.defineClasses binds them under.
   */
  private static final Class[] exportedClasses = new Class[]{
    java.awt.Color.class,
    java.awt.Font.class,
    richtext.RichText.class,
    rus.sketchpad.helpers.animation.Task.class,
    rus.sketchpad.model.Vector2D.class,
    rus.sketchpad.model.Visibility.class,
    rus.sketchpad.view.TextMode.class,
    rus.sketchpad.model.impl.geom.lines.LineVariant.class,
    rus.sketchpad.view.LineType.class,
    rus.sketchpad.view.PointType.class,
    rus.sketchpad.view.AngleType.class,
    rus.sketchpad.helpers.EnumType.class
  };
  private final IApplicationGlobal global;

  public ApplicationWrapper(Context scope, IApplicationGlobal global) {
    // ImporterTopLevel sets up the standard top-level objects with the given context before any
    // properties are defined.
    super(scope);
    this.global = global;
    defineProperty("application", this, ScriptableObject.READONLY | ScriptableObject.PERMANENT);
    try { // Define all global properties as global object properties
      RhinoBridge.defineBeanProperties(this, global, ScriptableObject.READONLY | ScriptableObject.PERMANENT);
    }
    catch (Exception e) {
      // If any bean property cannot be exported, construction fails.
      throw new RuntimeException("Can't export global object properties", e);
    }
    RhinoBridge.defineClasses(this, exportedClasses);
    RhinoGlobalLibrary.export(this);
  }

  public String getClassName() {
    return "Application";
  }

  public String toString() {
    return "[object Application]";
  }

  public Object unwrap() {
    return global;
  }

  /**
   * As the top-level scope it has no parent, and any attempt to set one throws.
   */
  public void setParentScope(Scriptable parent) {
    throw new UnsupportedOperationException("Can't set parent scope for global object!");
  }
}
