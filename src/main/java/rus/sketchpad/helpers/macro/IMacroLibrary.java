/*
 * Contract for a macro store with a system group and a replaceable local group, searchable by id
 * and observable through ChangeListeners.
 */
package rus.sketchpad.helpers.macro;

import javax.swing.event.ChangeListener;

public interface IMacroLibrary {

	IMacroGroup getSystemGroup();

	IMacroGroup getLocalGroup();

	void setLocalGroup(IMacroGroup group);

	IMacroItem getItemById(String id);

	void addChangeListener(ChangeListener cl);

	void removeChangeListener(ChangeListener cl);

	IMacroGroup createLocalGroup();
}
