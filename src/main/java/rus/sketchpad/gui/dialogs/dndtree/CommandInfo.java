/*
 * Holds the data behind one entry of a command tree: an id, a display name and icon, a leaf flag,
 * a lock flag, string properties, a controller class name, and links to a parent and child
 * entries. When built from an XML element, the constructor first reads the id and sets leaf and
 * locked from it. It then calls setupFace to fill the name and icon from the "face" child, and
 * readProperties to fill the properties and controller class. The other constructor takes its
 * values directly and has no element, so isCommand is false for it. addChild and removeChild keep
 * each child's parent link matched to the parent's child list.
 */
package rus.sketchpad.gui.dialogs.dndtree;

import gnu.trove.THashMap;

import java.awt.datatransfer.DataFlavor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

import app.export.CommandConfig;
import rus.sketchpad.global.ResourceHelper;
import transfer.ObjectFlavors;

public class CommandInfo implements Cloneable {

	/**
	 * commandFlavor is the shared local object flavor, and the flavors array that
	 * getTransferDataFlavors returns holds only that flavor.
	 */
	public final static DataFlavor commandFlavor = ObjectFlavors.localObjectFlavor;

	private static final DataFlavor[] flavors = new DataFlavor[] { CommandInfo.commandFlavor };

	private String name = null;

	private String icon = null;

	private final String commandId;

	private boolean leaf = true;

	private boolean locked = false;

	/**
	 * Keys come from each property's "name" attribute and values from its text, so a later
	 * property with the same name replaces an earlier one.
	 */
	private final Map properties = new THashMap();

	private String controllerClass;

	/**
	 * Stays null until the first addChild, so getChildren may return null for an entry that has
	 * never had children.
	 */
	private List children = null;

	private CommandInfo parent = null;

	private final Element source;
	
	private boolean faceOverwritten = false;

	/**
	 * With no source element, isCommand returns false, so this entry counts as a group; setupFace
	 * cannot run here because it requires a source.
	 */
	public CommandInfo(String menuItem, boolean leaf, String commandId) {
		name = menuItem;
		this.leaf = leaf;
		this.commandId = commandId;
		source = null;
	}

	public CommandInfo(Element commandElement, CommandInfo parent) {
		super();
		if (commandElement == null) {
			throw new IllegalArgumentException("Element can't be null");
		}
		this.source = commandElement;
		this.parent = parent;
		commandId = commandElement.getAttributeValue("id");
		name = commandId;
		// Leaf is true only when the element itself is named "command"; any other element name
		// makes a non-leaf group.
		leaf = isCommand();
		locked = CommandConfig.isGroupId(commandId);
		setupFace();
		readProperties();
		// setupFace writes the name field directly rather than through setName, so faceOverwritten
		// stays false after construction and only a later setName sets it.
		faceOverwritten=false;
	}

	/**
	* search this children with specified id 
	* @param id 
	* @return null if not found
	*/
	public CommandInfo findChild(String id) {
		// The search is depth first: each child is compared, then its whole subtree is searched
		// before the next child. For example, if child A has a descendant with id X and a later
		// child B has id X, A's descendant is returned.
		if (getChildren() != null) {
			for (Iterator iter = getChildren().iterator(); iter.hasNext();) {
				CommandInfo c = (CommandInfo) iter.next();
				if (c.getCommandId().equals(id)) {
					return c;
				}
				c = c.findChild(id);
				if (c != null) {
					return c;
				}
			}
		}
		return null;
	}

	private void setupFace() {
		if (source == null) {
			throw new IllegalStateException(
					"Can't setup face when constructedFrom==null");
		}
		//find out name and icon
		Element faceElm = source.getChild("face");
		if (faceElm != null) {
			Element textElm = faceElm.getChild("text");
			if (textElm != null) {
				// Name sources in priority order: the i18n key resolved through ResourceHelper,
				// then the trimmed text if it is non-empty, then the element's "description"
				// attribute. If all of these give null, the name falls back to commandId.
				String i18n = textElm.getAttributeValue("i18n");
				if (i18n != null) {
					name = ResourceHelper.getString(i18n);
				} else {
					name = (textElm.getTextTrim().length() > 0) ? textElm
							.getTextTrim() : source.getAttributeValue("description");
				}
			}
			Element iconElm = faceElm.getChild("icon");
			if (iconElm != null) {
				String type = iconElm.getAttributeValue("type");
				icon = iconElm.getTextTrim();
			}
		}
		if (name == null) {
			name = commandId;
		}
	}

	private void readProperties() {
		for (Object item : source.getChildren("property")) {
			if (item instanceof Element) {
				Element e = (Element) item;
				properties.put(e.getAttributeValue("name"), e.getText());
			}
		}
		Element classElm = source.getChild("class");
		if (null != classElm) {
			controllerClass = classElm.getText();
		}
	}

	public boolean isLocked() {
		return locked;
	}

	public boolean isCommand() {
		return (source != null && "command".equals(source.getName()));
	}

	public boolean isGroup() {
		return !isCommand();
	}

	public String getName() {
		return name;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	/**
	 * @return Map
	 */
	public Map getProperties() {
		// Callers get a read-only view, so properties can only change through setProperty.
		return Collections.unmodifiableMap(properties);
	}

	public void setProperty(String name, String value) {
		properties.put(name, value);
	}

	/**
	 * @return String
	 */
	public String getControllerClass() {
		return controllerClass;
	}

    public boolean isFaceOverwritten() {
        return faceOverwritten;
    }

	/**
	* Set's face name
	* @param name The name to set
	*/
	public void setName(String name) {
		this.name = name;
		faceOverwritten = true;
	}

	public boolean isLeaf() {
		return leaf;
	}
	
	public void addChild(CommandInfo child) {
		child.setParent(this);
		if (children == null) {
			children = new ArrayList(5);
		}
		// Duplicates are found with equals, which this class does not override, so only the same
		// instance counts as already present; the parent is set even when the child was already in
		// the list.
		if (!children.contains(child)) {
			children.add(child);
		}
	}

	public void removeChild(CommandInfo child) {
		// The parent link is cleared even if the child was never in this entry's list.
		child.setParent(null);
		if (children != null) {
			children.remove(child);
		}
	}

	/**
	 * @return CommandInfo
	 */
	public CommandInfo getParent() {
		return parent;
	}

	/**
	 * @param parent The parent to set
	 */
	public void setParent(CommandInfo parent) {
		this.parent = parent;
	}

	/**
	 * @return List
	 */
	public List getChildren() {
		return children;
	}

	public Object clone() {
		try {
			// super.clone copies field references, so the clone shares the properties map and the
			// source element with the original.
			CommandInfo r = (CommandInfo) super.clone();
			if (children != null) {
				//don't clone children
				r.children = (List) ((ArrayList) getChildren()).clone();
				r.children.clear();
			}
			r.parent = null;
			return r;
		} catch (CloneNotSupportedException ex1) {
			throw new RuntimeException("Oops...", ex1);
		}
	}

	public String toString() {
		return getName();
	}

	public void clearChildren() {
		if (children != null) {
			children.clear();
		}
	}

	public DataFlavor[] getTransferDataFlavors() {
		return flavors;
	}

	/**
	* getter
	* @return String
	*/
	public String getCommandId() {
		return commandId;
	}

	public Element getConstructedFrom() {
		return source;
	}

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }
    
}
