package rus.sketchpad.helpers.macro;

/**
 * Tree node that stands for a whole macro library (above its groups) in a macro tree.
 */
public class MacroLibraryNode {

	private final MacroLibrary2 library;

	private final String name;

	public MacroLibraryNode(MacroLibrary2 library, String name) {
		this.library = library;
		this.name = name;
	}

	public MacroLibrary2 getLibrary() {
		return library;
	}

	/**
	 * The group getters forward to the library and throw on a null library, which toString
	 * tolerates.
	 */
	public MacroGroup2 getSystemGroup() {
		return library.getSystemGroup();
	}

	public MacroGroup2 getLocalGroup() {
		return library.getLocalGroup();
	}

	public String getName() {
		return name;
	}

	/**
	 * The name shown in the tree and used as the node's description.
	 */
	public String toString() {
		// Without a name, the tree shows the library's own string form.
		return name != null ? name : String.valueOf(library);
	}
}
