/*
 * Decides whether an identifier is a reference and maps it to display text.
 */
package rus.sketchpad.helpers.expressions.editorkit;

public interface INamesResolver {

    boolean isReference(String id);

    String resolve(String id);
}
