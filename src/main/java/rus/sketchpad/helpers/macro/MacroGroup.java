package rus.sketchpad.helpers.macro;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.helpers.ChangeListenerList;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;

/**
 * Usual class. Implementation of MacroGroup.
 */
public class MacroGroup implements ChangeListener, MacroGroup2 {
	
	/**
	 * Name of this group.
	 */
	private String name = "";
	
	/**
	 * Description of this group.
	 */
	private String description = "";
	
	/**
	 * Macros contained in this macros group.
	 */
	private final List macros;
	
	/**
	 * Групы, вложенные в данную
	 */
	private final List groups;
	
	/**
	 * Change listeners.
	 */
	private final ChangeListenerList listeners = new ChangeListenerList(10);
	
	/**
	 * Event propagated to listeners.
	 */
	private final ChangeEvent changeEvent = new ChangeEvent(this);
	
	/**
	 * Create empty macros group.
	 */
	public MacroGroup() {
		this("", "");
	}
	
	/**
	 * Создает MacroGroup из StorageReadNode.
	 * @param node
	 * @throws StorageException
	 */
	public MacroGroup(final StorageReadNode node) throws StorageException {

		
		this.name = node.getChild("name").getString();
		this.description = node.getChild("description").getString();
		// The stored lists are used directly, so later adds and removes change the loaded lists
		// themselves.
		this.macros = (List) node.getChild("macros").getObject();
		this.groups = (List) node.getChild("groups").getObject();
		for(Iterator i = this.macros.iterator(); i.hasNext();) {
			((IMacro) i.next()).addChangeListener(this);
		}
		for(Iterator i = this.groups.iterator(); i.hasNext();) {
			((MacroGroup2) i.next()).addChangeListener(this);
		}
	}
	
	/**
	 * Creates empty macro group.
	 *@param name  the macro group name
	 *@param description  the macro group description
	 */
	public MacroGroup(String name, String description) {
		this.name = name;
		this.description = description;
		this.macros = new ArrayList();
		this.groups = new ArrayList();
	}
	
	/**
	 * 
	 * @see rus.sketchpad.storage.ITypeID#getTypeID()
	 */
	public String getTypeID() {
		return "macro-group";
	}
	
	/**
	 * @return name
	 */
	public String getName() {
		return this.name;
	}
	
	public String getId() {
		return this.name;
	}
	
	/**
	 * 
	 * @param name
	 */
	public void setName(String name) {
		assert name != null : "name can't be null!";
		if(this.name.equals(name) == false) {
			this.name = name;
			this.listeners.fireEvent(this.changeEvent);
		}
	}
	
	/**
	 * 
	 * @return description
	 */
	public String getDescription() {
		return this.description;
	}
	
	/**
	 * 
	 * @param text
	 */
	public void setDescription(String text) {
		assert text != null : "Description can't be null!";
		if(this.description.equals(text) == false) {
			this.description = text;
			this.listeners.fireEvent(this.changeEvent);
		}
	}
	
	/**
	 * Create new default macro group and add it as a child of this instance.
	 * @return macro group
	 */
	public MacroGroup2 getOwner() {
		// Each call creates and attaches a new child group, so calling it twice yields two groups.
		MacroGroup owner =
				new MacroGroup(
						ResourceHelper.getString("macro.library.default.name"),
						ResourceHelper.getString("macro.library.default.description"));
		addGroup(owner);
		return owner;
	}
	
	/**
	  * 
	  * @return this macros group.
	  */
	public List getMacros() {
		return this.macros;
	}
	
	/**
	 * 
	 * @return list of groups.
	 */
	public List getGroups() {
		return this.groups;
	}
	
	/**
	 * 
	 * @param node
	 */
	public void addGroup(MacroGroup2 node) {
		// Duplicates are rejected by equals, so a group is listened to at most once.
		if(this.groups.contains(node) == false) {
			this.groups.add(node);
			node.addChangeListener(this);
			this.listeners.fireEvent(this.changeEvent);
		}
	}

	/**
	 * 
	 * @param node
	 */
	public void removeGroup(MacroGroup2 node) {
		if(this.groups.remove(node)) {
			node.removeChangeListener(this);
			this.listeners.fireEvent(this.changeEvent);
		}
	}

	/**
	 * 
	 * @param macro
	 */
	public void addMacro(IMacro macro) {
		if( this.macros.contains(macro) == false){
			this.macros.add(macro);
			macro.addChangeListener(this);
			this.listeners.fireEvent(this.changeEvent);
		}
	}
	
	/**
	 * 
	 * @param macro
	 * @param index
	 */
	public void addMacro(IMacro macro, int index){
		if( this.macros.contains(macro) == false ){
			// index follows List.add rules: 0 to size, or IndexOutOfBoundsException.
			this.macros.add(index, macro);
			macro.addChangeListener(this);
			this.listeners.fireEvent(this.changeEvent);
		}
	}
	
	/**
	 * 
	 * @param macro
	 */
	public void removeMacro(IMacro macro){
		if(this.macros.remove(macro)){
			macro.removeChangeListener(this);
			this.listeners.fireEvent(this.changeEvent);
		}
	}
	
	/**
	 * 
	 * @param index
	 */
	public void removeMacroAt(int index){
		// Throws IndexOutOfBoundsException for a bad index before any listener change.
		IMacro m = (IMacro) this.macros.remove(index);;
		m.removeChangeListener(this);
		this.listeners.fireEvent(this.changeEvent);
	}
	
	/**
	 * Removes the element from this group or from a nested group.
	 * @param e
	 * @return whether the element was found and removed
	 */
	public boolean containsElement(final MacroElement e){
		// Despite its name this removes e when found; only a direct removal fires an event here, a
		// nested group fires its own which reaches here through stateChanged.
		if(this.macros.remove(e)){
			this.listeners.fireEvent(this.changeEvent);
			return true;
		}else if(this.groups.remove(e)){
			this.listeners.fireEvent(this.changeEvent);
			return true;
		}else if(this.groups.isEmpty() == false){
			for(Iterator i = this.groups.iterator(); i.hasNext();){
				MacroGroup2 g = (MacroGroup2) i.next();
				if(g.containsElement(e) == true) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * 
	 * @param l
	 */
	public void addChangeListener(ChangeListener l) {
		this.listeners.addListener(l);
	}
	
	/**
	 * 
	 * @param l
	 */
	public void removeChangeListener(ChangeListener l) {
		this.listeners.removeListener(l);
	}
	
	public ChangeListener[] getListeners() {
		return this.listeners.getListeners();
	}
	
	/**
	 * Clear this macro group.
	 */
	public void clear() {
		for(Iterator i = this.macros.iterator(); i.hasNext();) {
			((IMacro) i.next()).removeChangeListener(this);
			// Removal goes through the iterator to avoid ConcurrentModificationException; one
			// event fires at the end, not per element.
			i.remove();
		}
		for(Iterator i = this.groups.iterator(); i.hasNext();) {
			((MacroGroup2) i.next()).removeChangeListener(this);
			i.remove();
		}
		this.listeners.fireEvent(this.changeEvent);
	}
	
	/**
	 * Implements ChangeListener.stateChanged
	 */
	public void stateChanged(ChangeEvent e) {
		this.listeners.fireEvent(this.changeEvent);
	}
	
	/**
	 * @return name
	 */
	@Override
	public String toString() {
		return this.name;
	}
	
	/**
	 * Return macro or group by identifier.
	 * @param id
	 * @return macro or group
	 */
	public MacroElement findById(final String id) {
		for (Iterator i = this.macros.iterator(); i.hasNext();) {
			final IMacro macro = (IMacro) i.next();
			if (macro.getId().equals(id) == true) {
				return macro;
			}
		}
		for (Iterator i = this.groups.iterator(); i.hasNext();) {
			final MacroGroup2 g = (MacroGroup2) i.next();
			if (g.getId().equals(id) == true) {
				return g;
			}
			// Search is depth-first: this group's macros, then each child group's id, then inside
			// it, so the first match by name wins.
			final MacroElement me = g.findById(id);
			if (me != null) {
				return me;
			}
		}
		return null;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see rus.sketchpad.helpers.macro.MacroGroup2#containsGroup(rus.sketchpad.helpers.macro.MacroElement)
	 */
	public boolean containsGroup(MacroElement e) {
		if (this.macros.contains(e) == true) {
			return true;
		}else if(this.groups.isEmpty() == false) {
			for (Iterator i = this.groups.iterator(); i.hasNext();) {
				final MacroGroup2 g = (MacroGroup2) i.next();
				// Groups are matched by identity, while macros are matched by equals.
				if(g == e ){
					return true;
				} else if((g.containsGroup(e) == true)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see rus.sketchpad.helpers.macro.MacroElement#duplicate()
	 */
	public MacroElement duplicate() {
		MacroGroup g = new MacroGroup(this.name, this.description);
		for (Iterator i = this.macros.iterator(); i.hasNext();) {
			final IMacro macro = (IMacro) i.next();
			// Macros are shared between copy and original; only nested groups are copied deeply.
			g.addMacro(macro);
		}
		for (Iterator i = this.groups.iterator(); i.hasNext();) {
			final MacroGroup2 group = (MacroGroup2) i.next();
			g.addGroup((MacroGroup2)group.duplicate());
		}
		return g;
	}
	
	/**
	 * Implement Storable.save().
	 * @param node
	 * @throws StorageException
	 */
	public void save(StorageWriteNode node) throws StorageException {
		node.createChild("name").setString(this.name);
		node.createChild("description").setString(this.description);
		node.createChild("macros").put(this.macros);
		node.createChild("groups").put(this.groups);
	}
}
