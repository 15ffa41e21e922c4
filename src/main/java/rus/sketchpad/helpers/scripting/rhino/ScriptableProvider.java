/*
 * Implemented by Java objects that stand for a script value, so RhinoBridge.toScriptable can
 * return that value instead of wrapping the Java object.
 */
package rus.sketchpad.helpers.scripting.rhino;

import org.mozilla.javascript.Scriptable;

public interface ScriptableProvider {
  Scriptable getScriptable();
}
