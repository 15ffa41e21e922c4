/*
 * Declares a storable macro library entry with a name, a description and an id, and a way to
 * duplicate it.
 */
package rus.sketchpad.helpers.macro;

import rus.sketchpad.storage.Storable;

public interface MacroElement extends Storable {
    String getName();
    String getId();
    void setName(String name);
    String getDescription();
    void setDescription(String description);

    MacroElement duplicate();
}
