package rus.sketchpad.helpers.macro;

import gnu.trove.THashSet;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import javax.swing.event.ChangeListener;

import rus.sketchpad.helpers.ChangeListenerList;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;

/**
 * Usual class. Implementation for macro argument.
 */
class MacroArgument implements IMacroArgument {

	/**
	 * Argument name.
	 */
	private String name;

	/**
	 * Argument comment.
	 */
	private String comment = "";

	/**
	 * Set of Class objects, which constraint possible class of objects which are
	 * valid for this argument in macro defintion.
	 */
	private Set constraints;

	/**
	 * Change listeners for model objects.
	 */
	private transient ChangeListenerList listeners = new ChangeListenerList(3);

	/**
	 * Create macro argument from the supplied StorageReadNode.
	 * @param node
	 * @throws StorageException
	 */
	public MacroArgument(final StorageReadNode node) throws StorageException {
		this.name = node.getChild("name").getString();
		this.comment = node.getChild("comment").getString("");
		this.constraints = new THashSet((Collection) node.getChild(
				"constraints").getObject());
	}

	/**
	 * Create macro argument using the supplied parameters.
	 * @param name argument name
	 */
	public MacroArgument(String name) {
		this(name, "");
	}

	/**
	 * Create macro argument using the supplied parameters.
	 * @param name argument name
	 * @param comment
	 */
	public MacroArgument(String name, String comment) {
		this.name = name;
		this.comment = comment;
		this.constraints = new THashSet(5);
		// simplify runs on an empty set here; it only matters once constraints are set.
		simplify(this.constraints);
	}

	/**
	 * 
	 * @param classes
	 */
	public void setConstraints(final Collection classes) {
		this.constraints.clear();
		this.constraints.addAll(classes);
		simplify(this.constraints);
		this.listeners.fireStateChanged(this);
	}

	/**
	 * Remove ICanvasObject and every class that is a supertype of another
	 * class in the set.
	 * @param classes
	 */
	public static void simplify(Set classes) {
		// ICanvasObject is dropped because every candidate satisfies it, so it adds nothing as a
		// constraint.
		classes.remove(ICanvasObject.class);
		for (Iterator i = classes.iterator(); i.hasNext();) {
			final Class check = (Class) i.next();
			for (Iterator j = classes.iterator(); j.hasNext();) {
				final Class compareTo = (Class) j.next();
				if (check != compareTo) {
					// If check is a supertype of another class in the set it is implied by that
					// class and removed; e.g. {IPointObject, a subtype of it} keeps only the
					// subtype.
					if (check.isAssignableFrom(compareTo)) {
						i.remove();
						break;
					}
				}
			}
		}
	}

	/**
	 * Set new name.
	 * @param name
	 */
	public void setName(final String name) {
		this.name = name;
		this.listeners.fireStateChanged(this);
	}

	/**
	 * Implements IMacroArgument.isSmartPoint().
	 * @return whether this argument is smart point argument.
	 */
	public boolean isSmartPoint() {
		// An empty constraint set counts as a smart point, since no class fails the test.
		for (final Iterator i = this.constraints.iterator(); i.hasNext();) {
			final Class check = (Class) i.next();
			if (IPointObject.class.isAssignableFrom(check) == false) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 
	 * @return name
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * 
	 * @return comment
	 */
	public String getComment() {
		return this.comment;
	}

	/**
	 * 
	 * @param comment
	 */
	public void setComment(String comment) {
		this.comment = comment;
		this.listeners.fireStateChanged(this);
	}
	
	/**
	 * Implements Filter.evaluate().
	 * @param o
	 * @return  whether this object is an instance of every constraint class.
	 */
	public boolean evaluate(final ICanvasObject o) {
		// All constraints must hold, so an empty set accepts any object.
		for (final Iterator i = this.constraints.iterator(); i.hasNext();) {
			final Class check = (Class) i.next();
			if (check.isInstance(o) == false) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 
	 * @see rus.sketchpad.storage.ITypeID#getTypeID().
	 */
	public String getTypeID() {
		return "macro-argument";
	}

	/**
	 * Implements Storable.save().
	 * @param node
	 * @throws StorageException
	 */
	public void save(StorageWriteNode node) throws StorageException {
		node.createChild("name").setString(this.name);
		node.createChild("comment").setString(this.comment);
		node.createChild("constraints").put(this.constraints);
	}

	/**
	 * Implements IMacroArgument.addChangeListener.
	 * @param listener
	 */
	public void addChangeListener(ChangeListener listener) {
		this.listeners.addListener(listener);
	}
	
	/**
	 * Clones this argument with its own constraints and no listeners.
	 * @return cloned object
	 */
	@Override
	public Object clone(){
		try {
			MacroArgument result = (MacroArgument)super.clone();
			// Constraints and listeners are replaced so the clone neither shares the set nor
			// notifies the original's listeners.
			result.constraints = new THashSet(this.constraints);
			result.listeners = new ChangeListenerList(3);
			return result;
		} catch (CloneNotSupportedException e) {
			//Fatal error
			throw new RuntimeException("Kernel panic!!", e);
		}
	}
}
