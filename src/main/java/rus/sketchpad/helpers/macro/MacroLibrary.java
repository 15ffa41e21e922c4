package rus.sketchpad.helpers.macro;

import java.util.Iterator;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.helpers.ChangeListenerList;
import rus.sketchpad.helpers.ProjectContext;
import rus.sketchpad.storage.StorageDocument;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageValues;
import rus.sketchpad.storage.TypeSerializer;
import rus.sketchpad.storage.impl.RAMStorage;
import rus.sketchpad.storage.impl.XmlStorageFormat;

/**
 * Usual class implements MacroLibrary.
 */
public class MacroLibrary implements ChangeListener, MacroLibrary2 {
	private static final Log log = LogFactory.getLog(MacroLibrary.class);
	
	/**
	 * Listener of this store library.
	 */
	private final ChangeListenerList listeners = new ChangeListenerList(5);
	
	/**
	 * MacroElement which store system macro groups.
	 */
	private MacroGroup2 systemGroup;
	
	/**
	 * MacroElement which store user macro groups. This group can changed by user.
	 */
	private MacroGroup2 localGroup;
	
	/**
	 * Type serializer for store macro library.
	 */
	private final TypeSerializer storageContext;
	
	/**
	 * Store system macro library.
	 */
	private final StorageDocument resource;
	
	/**
	 * Create empty macro library.
	 *@param storageContext  the type serializer required by context
	 *@param context  the create project context
	 */
	public MacroLibrary(final TypeSerializer storageContext,
			final ProjectContext context) {
		this(storageContext, new XmlStorageFormat(context));
	}
	
	/**
	 * 
	 * @param storageContext
	 * @param resource
	 */
	public MacroLibrary(final TypeSerializer storageContext,
			final StorageDocument resource) {
		super();
		
		this.storageContext = storageContext;
		this.resource = resource;
		
		// This macro library also have local macro group which is represents user macro
		// group.
		this.localGroup = getDefaultGroup();
		
		
		try {
			// Load all system macro groups from resource. Root node of this resource
			// represents system "global" group.
			this.systemGroup =
					(MacroGroup2) StorageValues.createReader(resource.getRoot(),
							storageContext).getObject();
					
		} catch (final Exception e) {
			// A failed load leaves an empty global group, so systemGroup is never null after
			// construction.
			log.error("Can't load macros from resource " + resource, e);
			this.systemGroup =
					new MacroGroup(
							ResourceHelper.getString("macro.library.global.name"),
							ResourceHelper
									.getString("macro.library.global.description"));
		}
		// Any change in the system tree reaches stateChanged and saves the whole library at once.
		this.systemGroup.addChangeListener(this);
	}
	
	/**
	 * System macro group. This instance is never null.
	 * @return macro group.
	 */
	public MacroGroup2 getSystemGroup() {
		return this.systemGroup;
	}

	/**
	 * Set user macro group and move listeners of the previous group to it.
	 * 
	 */
	public void setLocalGroup(MacroGroup2 group) {
		
		final MacroGroup2 oldGroup = this.localGroup;
		if(oldGroup != null){
			oldGroup.removeChangeListener(this);
		}
		this.localGroup = group;
		this.localGroup.addChangeListener(this);
		if(oldGroup != null){
			// Listeners are moved from the old group to the new one, so views attached to the old
			// group keep receiving events.
			final ChangeListener[] l = oldGroup.getListeners();
			for(int i = 0; i < l.length; ++i) {
				final ChangeListener cl = l[i];
				oldGroup.removeChangeListener(cl);
				group.addChangeListener(cl);
			}
		}
		this.listeners.fireStateChanged(this);
	}

	/**
	 * Default user group.
	 * @return empty macro group.
	 */
	public MacroGroup2 getDefaultGroup() {
		return new MacroGroup(
				ResourceHelper.getString("macro.library.local.name"),
				ResourceHelper.getString("macro.library.local.description"));
	}

	/**
	 * Return stored user macro group.
	 * @return user macro group.
	 */
	public MacroGroup2 getLocalGroup() {
		return this.localGroup;
	}

	
	/**
	 * Find element in the local group first, then in the system group.
	 */
	public MacroElement findById(String id) {
		// Local elements shadow system ones with the same id.
		MacroElement element = this.localGroup.findById(id);
		if( element != null ){
			return element;
		}else{
			element = this.systemGroup.findById(id);
		}
		return element;
	}
	
	/**
	 * 
	 * @param e
	 */
	public void stateChanged(ChangeEvent e) {
		// Every change saves immediately, so a batch of edits writes the library once per event.
		save();
	}
	
	public void save(){
		try {
			final RAMStorage rs = new RAMStorage();
			// Only the system group is written; local group contents are not part of this save.
			StorageValues.createWriter(rs, this.storageContext).put(
					this.systemGroup);
			// Failures are logged and swallowed, so callers are never told a save failed.
			this.resource.save2(rs);
		} catch (final StorageException se) {
			log.error("Error saving macros", se);
		}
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
	
	@Override
	public String toString(){
		return ResourceHelper.getString("macro.library.name");
	}

	/**
	 * Builds a combined group: local child groups, then system ones, then local macros, then
	 * system macros; entries already present by equals are skipped, so local ones win.
	 */
	public static MacroGroup2 merge(final MacroLibrary2 library, 
												final String			      name,
												final String					description){
		final MacroGroup2 resultGroup = new MacroGroup(name, description);
		MacroGroup2 localGroup = library.getLocalGroup();
		MacroGroup2 systemGroup = library.getSystemGroup();
		for(Iterator i = localGroup.getGroups().iterator(); i.hasNext();){
			// Children are added by reference, so the result also registers as a listener on them.
			resultGroup.addGroup((MacroGroup2)i.next());
		}
		for(Iterator i = systemGroup.getGroups().iterator(); i.hasNext();){
			resultGroup.addGroup((MacroGroup2)i.next());
		}
		for(Iterator i = localGroup.getMacros().iterator(); i.hasNext();){
			resultGroup.addMacro((IMacro)i.next());
		}
		for(Iterator i = systemGroup.getMacros().iterator(); i.hasNext();){
			resultGroup.addMacro((IMacro)i.next());
		}
		return resultGroup;
	}
}
