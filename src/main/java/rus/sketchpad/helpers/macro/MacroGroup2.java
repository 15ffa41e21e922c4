/*
 * Declares a storable group of macros that can nest other groups and report its owner, with
 * insertion of macros at a position, removal by value or by index, lookup by id, and change
 * listeners.
 */
package rus.sketchpad.helpers.macro;

import java.util.List;

import javax.swing.event.ChangeListener;

public interface MacroGroup2 extends MacroElement {

    MacroGroup2 getOwner();

    List getMacros();
    List getGroups();

    void addGroup(MacroGroup2 group);
    void removeGroup(MacroGroup2 group);

    void addMacro(IMacro macro);
    void addMacro(IMacro macro, int index);
    void removeMacro(IMacro macro);
    void removeMacroAt(int pos);

    boolean containsElement(MacroElement element);

    void addChangeListener(ChangeListener listener);
    void removeChangeListener(ChangeListener listener);

    ChangeListener[] getListeners();

    void clear();

    MacroElement findById(String id);

    boolean containsGroup(MacroElement macroElement);
}
