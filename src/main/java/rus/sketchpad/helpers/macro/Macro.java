package rus.sketchpad.helpers.macro;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rus.sketchpad.helpers.ChangeListenerList;
import rus.sketchpad.helpers.scripting.ScriptingContext;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.Visibility;
import rus.sketchpad.storage.ConstructionDefaults;
import rus.sketchpad.storage.ObjectId;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageTreeNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.storage.TypeSerializer;
import rus.sketchpad.storage.impl.NodeObjectReader;
import rus.sketchpad.storage.impl.ReferenceTable;
import rus.sketchpad.view.ISpace;

/**
 * Implementation of IMacro for user macros.
 */
public final class Macro implements ChangeListener, IMacro {

	/**
	 * Descriptive name of this macro.
	 */
	private String name = "";

	/**
	 * Full description of this macro.
	 */
	private String description = "";

	/**
	 * Array of arguments.
	 */
	private final IMacroArgument[] arguments;

	/**
	 * Construction that will be instantiated when this macro invocation.
	 */
	private final StorageTreeNode construction;

	/**
	 * Preserve styles from construction or use current.
	 */
	private boolean preserveStyle = true;

	/**
	 * Preserve model restriction from construction or use current.
	 */
	private boolean preserveMR = false;

	/**
	 * Change listeners.
	 */
	private final transient ChangeListenerList listeners = new ChangeListenerList(
			10);

	/**
	 * Event that is propagaed to all listeners.
	 */
	private final transient ChangeEvent changeEvent = new ChangeEvent(this);

	/**
	 * Create macro from the supplied StorageReadNode.
	 * 
	 * @param node
	 * @throws StorageException
	 */
	public Macro(StorageReadNode node) throws StorageException {

		/**
		 * Get name and short description.
		 */
		this.name = node.getChild("name").getString();
		// Name and description are read without defaults, unlike the two flags below, which fall
		// back to the field initial values when absent.
		this.description = node.getChild("description").getString();

		/**
		 * Get flags preserve style and model restrictions.
		 */
		this.preserveStyle = node.getChild("preserve-style")
				.getBooleanOrDefault(this.preserveStyle);
		this.preserveMR = node.getChild("preserve-model-restriction")
				.getBooleanOrDefault(this.preserveMR);

		/**
		 * Find construction.
		 */
		this.construction = (StorageTreeNode) node.getChild("construction")
				.getObject();

		/**
		 * Find every arguments and his name.
		 */
		final List argsList;
		argsList = (List) node.getChild("arguments").getObject();
		// Argument order from storage is kept; it defines the "arg::::" index used in expand.
		this.arguments = (IMacroArgument[]) argsList
				.toArray(new IMacroArgument[argsList.size()]);

		/**
		 * Add change listeners to arguments.
		 */
		for (IMacroArgument argument : arguments) {
			// Argument changes are forwarded through stateChanged so listeners of the macro see
			// them too.
			argument.addChangeListener(this);
		}
	}

	/**
	 * Create macro using the supplied parameters.
	 * @param arguments
	 * @param construction
	 */
	public Macro(IMacroArgument[] arguments, StorageTreeNode construction) {

		// Name and description stay "" here, so setName and setDescription can call equals without
		// a null check.
		this.construction = construction;
		this.arguments = arguments;

		/**
		 * Add change listeners to arguments.
		 */
		for (IMacroArgument argument : arguments) {
			argument.addChangeListener(this);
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
	 * @param description
	 *            new description
	 */
	public void setDescription(String description) {
		assert description != null : "description  should not be null!";
		// An event fires only on a real change, so equal values cause no save or redraw.
		if (!this.description.equals(description)) {
			this.description = description;
			this.listeners.fireEvent(this.changeEvent);
		}
	}

	/**
	 * 
	 * @return name
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * Implements MacroElement.getId
	 */
	public String getId() {
		// The id is the name, so renaming a macro changes how findById locates it.
		return this.name;
	}

	/**
	 * 
	 * @param name
	 */
	public void setName(String name) {
		assert name != null : "name should not be null!";

		if (!this.name.equals(name)) {
			this.name = name;
			this.listeners.fireEvent(this.changeEvent);
		}
	}

	/**
	 * 
	 * @return whether preserve styles or not
	 */
	public boolean isPreserveStyle() {
		return this.preserveStyle;
	}

	/**
	 * 
	 * @param preserve
	 *            new flag value
	 */
	public void setPreserveStyle(boolean preserve) {
		if (preserve != this.preserveStyle) {
			this.preserveStyle = preserve;
			this.listeners.fireEvent(this.changeEvent);
		}
	}

	/**
	 * 
	 * @return whether preserve model restrictions or not
	 */
	public boolean isPreserveMR() {
		return this.preserveMR;
	}

	/**
	 * 
	 * @param preserve
	 *            new flag value
	 */
	public void setPreserveMR(boolean preserve) {
		if (preserve != this.preserveMR) {
			this.preserveMR = preserve;
			this.listeners.fireEvent(this.changeEvent);
		}
	}

	/**
	 * 
	 * @return arguments
	 */
	public IMacroArgument[] getArguments() {
		// A copy is returned so callers cannot reorder or replace the arguments that expand
		// indexes by.
		return this.arguments.clone();
	}

	/**
	 * 
	 * @param objects
	 * @param ts
	 * @param sc
	 * @return list of expanded objects
	 * @throws StorageException
	 */
	public List expand(final List objects, final TypeSerializer ts,
			final ConstructionDefaults defaults, final ScriptingContext sc,
			ISpace space)
			throws StorageException {

		/**
		 * Create reference table that maps "arg::::" identifier + argument
		 * index to actual object.
		 */
		final ReferenceTable refTab = new ReferenceTable(this.construction);
		// Each argument is bound under "arg::::" plus its position, so the order of objects must
		// match the order of getArguments(); e.g. the third object becomes "arg::::2".
		for (int i = 0; i < objects.size(); ++i) {
			final ICanvasObject o = (ICanvasObject) objects.get(i);
			refTab.bind(new ObjectId("arg::::" + i), o);
		}

		/**
		 * Create reader, read List with all expanded objects and set required
		 * model restriction and styles.
		 */
		final StorageReadNode rn;
		rn = new NodeObjectReader(this.construction, refTab, ts);

		/**
		 * Передать SC читателю.
		 */
		rn.putAttribute("scripting-context", sc);

		// Reading the construction fills refTab with every object it creates, which the loop below
		// walks to find intermediate objects.
		List expandedObjects = (List) rn.getObject();
		// Capacity is only a sizing hint: with 4 results it starts at 18 slots.
		List automatic = new ArrayList(expandedObjects.size() * 2 + 10);

		/**
		 * Hide automatically created dependent objects that are neither
		 * arguments nor results.
		 */
		for (Iterator i = refTab.getIdToObjects().values().iterator(); i
				.hasNext();) {
			final Object o = i.next();
			// Objects that are neither returned results nor passed arguments are intermediate
			// helpers; they are made SUPERHIDDEN but still returned so the caller can add them to
			// the model.
			if (expandedObjects.contains(o) == false
					&& objects.contains(o) == false
					&& o instanceof ICanvasObject) {
				final ICanvasObject lo = (ICanvasObject) o;
				lo.setVisibility(Visibility.SUPERHIDDEN);
				automatic.add(lo);
			}
		}
		

		// Hidden helpers come first in the returned list, then the results in reader order.
		automatic.addAll(expandedObjects);
		
		/**
		 * Set returned objects model restriction, and styles.
		 */
		for (Iterator i = automatic.iterator(); i.hasNext();) {
			final Object o = i.next();
			
			
			// Arguments are skipped so that expanding a macro never restyles or re-restricts the
			// user's own objects.
			if(o instanceof ICanvasObject && objects.contains(o) == false){
				final ICanvasObject co = (ICanvasObject) o;

				final ConstructionDefaults.BaseTemplate template = (ConstructionDefaults.BaseTemplate) co
						.getFactory().getMetadata().findTemplate(defaults, co);

				if (isPreserveMR() == false) {
					// Templates are cloned so each new object owns its restriction and style
					// rather than sharing the defaults' instance.
					co.setModelRestriction(template.getMR().clone());
				}
				if (isPreserveStyle() == false) {

					co.setStyle(template.getStyle().clone());
				}
			}
		}
		return automatic;
	}

	/**
	 * Implements ITypeID.getTypeID
	 */
	public String getTypeID() {
		return "macro";
	}

	/**
	 * Save this macro to storage.
	 * @param node
	 * @throws StorageException
	 */
	public void save(StorageWriteNode node) throws StorageException {
		node.createChild("name").setString(this.name);
		node.createChild("description").setString(this.description);
		node.createChild("preserve-style").setBoolean(this.preserveStyle);
		node.createChild("preserve-model-restriction").setBoolean(
				this.preserveMR);
		node.createChild("construction").put(this.construction);
		node.createChild("arguments").put(Arrays.asList(this.arguments));
	}

	/**
	 * Return descriptive name.
	 */
	@Override
	public String toString() {
		return getName();
	}

	/**
	 * 
	 * @param cl
	 */
	public void addChangeListener(ChangeListener cl) {
		this.listeners.addListener(cl);
	}

	/**
	 * 
	 * @param cl
	 */
	public void removeChangeListener(ChangeListener cl) {
		this.listeners.removeListener(cl);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see rus.sketchpad.helpers.macro.MacroElement#duplicate()
	 */
	public MacroElement duplicate() {
		// duplicate always throws for a single macro; MacroGroup.duplicate adds the same macro
		// instances instead.
		throw new UnsupportedOperationException("Not implemented yet");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.event.ChangeListener#stateChanged(javax.swing.event.ChangeEvent)
	 */
	public void stateChanged(ChangeEvent e) {
		// Re-fires with this macro as source, not the argument's event.
		this.listeners.fireStateChanged(this);
	}
}
