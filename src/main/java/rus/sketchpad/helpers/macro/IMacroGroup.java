/*
 * Contract for a node in a tree of macros: a group holds macros and subgroups, can look up items
 * by id, and notifies registered ChangeListeners. The lists are raw, so callers cast their
 * elements.
 */
package rus.sketchpad.helpers.macro;

import java.util.List;

import javax.swing.event.ChangeListener;

public interface IMacroGroup extends IMacroItem {

	IMacroGroup createSubgroup();

	List getMacros();

	List getGroups();

	void addGroup(IMacroGroup group);

	void removeGroup(IMacroGroup group);

	void removeGroup(int i);

	void addMacro(IMacro macro);

	void addMacro(IMacro macro, int position);

	void removeMacro(IMacro macro);

	void removeMacro(int i);

	boolean removeItemRecusevly(IMacroItem item);

	void addChangeListener(ChangeListener cl);

	void removeChangeListener(ChangeListener cl);

	ChangeListener[] getListeners();

	void clear();

	IMacroItem getItemById(String itemId);

	boolean contains(IMacroItem item);
}
