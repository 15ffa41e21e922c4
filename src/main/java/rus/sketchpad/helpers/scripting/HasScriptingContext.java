/*
 * Implemented by objects that give access to a ScriptingContext.
 */
package rus.sketchpad.helpers.scripting;

public interface HasScriptingContext {
  ScriptingContext getScriptingContext();
}
