/*
 * Declares a macro library made of a system group, a replaceable local group and a default group,
 * with lookup by id and change listeners.
 */
package rus.sketchpad.helpers.macro;

import javax.swing.event.ChangeListener;

public interface MacroLibrary2 {
    MacroGroup2 getSystemGroup();
    MacroGroup2 getLocalGroup();
    void setLocalGroup(MacroGroup2 localGroup);

    MacroElement findById(String id);

    void addChangeListener(ChangeListener listener);
    void removeChangeListener(ChangeListener listener);

    MacroGroup2 getDefaultGroup();

    /**
     * Same as findById.
     */
    default MacroElement findElement(String id) {
        return findById(id);
    }
}
