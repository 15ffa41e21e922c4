package rus.sketchpad.control.impl.controllers.export;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Element;
import org.valtenix.command.ExclusiveSpecialGroup;

import rus.sketchpad.global.SketchpadResources;
import rus.sketchpad.gui.dialogs.dndtree.CommandInfo;
import rus.sketchpad.gui.dialogs.dndtree.CommandNode;
import rus.sketchpad.helpers.IResource;
import rus.sketchpad.view.ViewUtils;

/**
 * Utility class, describing Commands configuration for mathkit.
 * Provides version management and DialogsResources-indepened detailed information 
 * about all commands in Mathkit.
 */
public final class CommandsConfig {

    private static final Log LOG = LogFactory.getLog(CommandsConfig.class);

    /**
     * List of ids of locked commands
     */
    private static final List LOCKED_IDS = Arrays.asList(new String[]{
        "color-table",
        "redo-list",
        "undo-list",
        "pen-styles-group",
        "pages-group",
        "macro-group"
    });
    public static final String MAINMENU_ID = "mainmenu";
    public static final String TOOLBARS_ID = "toolbars";
    public static final String TOOLBAR_TOOLS_ID = "toolbar-tools";
    public static final String TOOLBAR_MAIN_ID = "toolbar-main";
    public static final String FACE_TAG = "face";
    public static final String DESCRIPTION_TAG = "description";
    public static final String TEXT_TAG = "text";
    public static final String I18N_ATTRIBUTE = "i18n";
    public static final String MEMBER_TAG = "member";
    public static final String SEPARATOR_ID = "separator";
    public static final String SEPARATOR_TAG = "separator";
    public static final String ID_ATTRIBUTE = "id";
    public static final String REF_ID_ATTRIBUTE = "command-id";
    public static final String DESCRIPTION_ATTR = "description";
    public static final String GROUP_TAG = "group";
    public static final String MEMBERS_TAG = "members";
    /**
     * Map for elements with IDs to be used be detailed description utilities.
     * Key is id of element, Value is an element with such ID
     */
    private final Map elementsById = new HashMap(150);
    /**
     * All commands descriptions. Key is id of the command, Value is its description.
     */
    private final Map descriptions = new HashMap(150);
    // parent configuration (to use in nested classes)
    private CommandsConfig parent;
    // root element
    private final Element rootElement;
    // menu commands
    private final CommandNode menuNode;
    // toolbars commands
    private final CommandNode toolbarsNode;
    // group id's counter
    private int groupIdCounter = 0;

    public CommandsConfig(IResource commandsConfig, IResource extNamesConfig) {
        this(loadDefaultCommands(commandsConfig, extNamesConfig));
    }

    /**
     * Creates empty configuration
     *
     * @param savedConfig root element for configuration
     */
    private CommandsConfig(final Element savedConfig) {
        this(savedConfig, null);
    }

    /**
     * The root element's children are indexed before the menu and toolbar roots are looked up,
     * since those lookups depend on the index and may fall back to the parent.
     */
    public CommandsConfig(final Element savedConfig, final CommandsConfig parent) {
        this.parent = parent;
        // save root element
        rootElement = savedConfig;
        parseCommandsInfo();
        // special separator
        descriptions.put(SEPARATOR_ID, "Разделитель");
        // creates menu node
        Element menu = getElementByID(MAINMENU_ID);
        // If neither this configuration nor any parent defines "mainmenu", a null element is
        // passed on here.
        menuNode = CommandNode.createNode(new CommandInfo(menu, null), this);
        Element toolbars = getElementByID(TOOLBARS_ID);
        toolbarsNode = CommandNode.createNode(new CommandInfo(toolbars, null), this);
    }

    /**
     * Loads default commands configuration
     */
    private static Element loadDefaultCommands(IResource commandsConfig, IResource extNamesConfig) {
        try {
            return ViewUtils.generateCommandManagerConfig(commandsConfig, extNamesConfig).getRootElement();
        } catch (Exception e) {
            // Checked failures while generating defaults are wrapped unchecked so they can escape
            // the constructor call chain.
            throw new RuntimeException(e);
        }
    }

    /**
     * Create tree with all commands and separators
     */
    private void parseCommandsInfo() {
        Iterator iter = rootElement.getChildren().iterator();
        while (iter.hasNext()) {
            Element elem = (Element) iter.next();
            // A later child with the same id replaces an earlier one in the index.
            String id = elem.getAttributeValue(ID_ATTRIBUTE);
            // remember id
            elementsById.put(id, elem);
            Element face = elem.getChild(FACE_TAG);
            if (face != null) {
                Element desc = face.getChild(DESCRIPTION_TAG);
                if (desc != null) {
                    String keyname = desc.getAttributeValue(I18N_ATTRIBUTE);
                    if (keyname != null) {
                        // An i18n key wins over inline text and the description attribute;
                        // continue skips both.
                        descriptions.put(id, SketchpadResources.getString(keyname));
                        continue;
                    }
                    // for in-standing descriptions
                    if (desc.getTextTrim().length() > 0) {
                        descriptions.put(id, desc.getTextTrim());
                    } else {
                        // for commands from saved configuration
                        descriptions.put(id, elem.getAttributeValue(DESCRIPTION_ATTR));
                    }
                }
            }
        }
    }

    /**
     * Generates new xml element for commands
     *
     * @param menu     tree of menu commands
     * @param toolbars tree of toolbars commands
     * @return root element for menu and toolbars
     */
    public Element generateCommandsElement(CommandNode menu, CommandNode toolbars) {
        Element root = new Element(rootElement.getName(), rootElement.getNamespace());
        // The source version is kept when present; otherwise "1.1.0" is written.
        if (rootElement.getAttributeValue("version") != null) {
            root.setAttribute("version",
                    rootElement.getAttributeValue("version"));
        } else {
            root.setAttribute("version", "1.1.0");
        }
        // main menu
        addMenuGroup(menu, MAINMENU_ID, root);
        // toolbars
        addToolbarGroup(toolbars, toolbars.getInfo().getCommandId(), root);
        // Each direct child of the toolbars root is also written under its own command id, after
        // the root group that lists them.
        Vector children = toolbars.getChildren();
        for (int i = 0; i < children.size(); i++) {
            CommandNode child = (CommandNode) children.get(i);
            addToolbarGroup(child, child.getInfo().getCommandId(), root);
        }
        return root;
    }

    /**
     * Returns new unique group id.
     * Group id will be in form {group}-{number}.
     *
     * @return new id for new group
     */
    private int getNextGroupId() {
        // Pre-increment makes the first id 1, so generated names run "menu-1", "toolbar-2" and so
        // on, shared across both kinds in one counter.
        return ++groupIdCounter;
    }

    // =========================================================================

    /**
     * Returns element with specified id, looking also in parent configuration
     *
     * @param commandId id to find
     * @return element with such id or <code>null</code>
     */
    public Element getElementByID(final String commandId) {
        // containsKey is used, so an id mapped to null here still stops the search and does not
        // fall through to the parent.
        if (elementsById.containsKey(commandId)) {
            return (Element) elementsById.get(commandId);
        }
        if (parent != null) {
            return parent.getElementByID(commandId);
        }
        return null;
    }

    /**
     * Returns a description of command
     *
     * @param commandId id to find
     * @return a command description
     */
    public String getCommandDescription(final String commandId) {
        // As with elements, a stored null description shadows the parent's value.
        if (descriptions.containsKey(commandId)) {
            return (String) descriptions.get(commandId);
        }
        if (parent != null) {
            return parent.getCommandDescription(commandId);
        }
        return null;
    }

    /**
     * Creates new group element
     *
     * @param name name of group
     * @return new group element with specified name
     */
    public static Element createGroup(final String name) {
        Element group = new Element(GROUP_TAG);
        group.setAttribute(ID_ATTRIBUTE, name);
        return group;
    }

    /**
     * Returns <code>true</code> if specified element is separator
     *
     * @param element element to chekc
     * @return <code>true</code> if element is separator
     */
    public static boolean isSeparator(Element element) {
        return SEPARATOR_TAG.equals(element.getName());
    }

    // =========================================================================

    /**
     * Generates new group and all nested elements.
     * New group generated from specified node is attached to supplied root node.
     * Also all children groups are nested with this method.
     * The given node is not attached to menu. It should be added explicitely.
     *
     * @param node   node to attach
     * @param name   name of new group
     * @param parent parent element to add group to
     */
    private void addMenuGroup(CommandNode node, String name, Element parent) {
        // skip leafs
        if (node.isLeaf()) {
            return;
        }
        // store group with specified name
        Element group = new Element(GROUP_TAG);
        group.setAttribute(ID_ATTRIBUTE, name);
        // add face with name fo group
        Element face = new Element(FACE_TAG);
        Element text = new Element(TEXT_TAG);
        text.setText(node.getInfo().getName());
        face.addContent(text);
        group.addContent(face);
        // check if there are any children to store
        if (node.getChildren() != null) {
            // add new element for children
            Element memberElement;
            Element membersElement = new Element(MEMBERS_TAG);
            // add all children
            Vector children = node.getChildren();
            for (int i = 0; i < children.size(); i++) {
                // children may be either nodes (leafs) or groups
                String id;
                CommandNode child = (CommandNode) children.get(i);
                if (child.isLeaf()) {
                    id = child.getInfo().getCommandId();
                } else {
                    // Nested groups get fresh generated ids, so their original command ids are not
                    // kept in the output.
                    id = "menu-" + getNextGroupId();
                }
                // create separator
                if (SEPARATOR_ID.equals(id)) {
                    membersElement.addContent(new Element(SEPARATOR_TAG));
                } else {
                    // add member with reefrences
                    memberElement = new Element(MEMBER_TAG);
                    // set element id
                    memberElement.setAttribute(REF_ID_ATTRIBUTE, id);
                    membersElement.addContent(memberElement);
                    // add all its children
                    addMenuGroup(child, id, parent);
                }
            }
            group.addContent(membersElement);
        }
        // The group is appended after its child groups, so children appear before their parent in
        // the output.
        parent.addContent(group);
    }

    /**
     * Generates new group and all nested elements.
     * New group generated from specified node is attached to supplied root node.
     * Also all children groups are nested with this method.
     * The given node is not attached to menu. It should be added explicitely.
     *
     * @param node   node to attach
     * @param name   name of new group
     * @param parent parent element to add group to
     */
    private void addToolbarGroup(CommandNode node, String name, Element parent) {
        // skip leafs
        if (node.isLeaf()) {
            return;
        }
        // store group with specified name
        Element group = new Element(GROUP_TAG);
        group.setAttribute(ID_ATTRIBUTE, name);
        // toolbar groups
        if (node.getLevel() > 2) {
            Element clzElement = new Element("class");
            clzElement.setText(ExclusiveSpecialGroup.class.getName());
            group.addContent(clzElement);
        }
        // add face with name fo group
        Element face = new Element(FACE_TAG);
        Element text = new Element(TEXT_TAG);
        text.setText(node.getInfo().getName());
        face.addContent(text);
        group.addContent(face);
        // add new element for children
        Element memberElement;
        // Unlike the menu, a toolbar group always gets a members element, even when it has no
        // children.
        Element membersElement = new Element(MEMBERS_TAG);
        // check if there are any children to store
        if (node.getChildren() != null) {
            // add all children
            Vector children = node.getChildren();
            for (int i = 0; i < children.size(); i++) {
                // children may be either nodes (leafs) or groups
                String id;
                CommandNode child = (CommandNode) children.get(i);
                if (child.isLeaf()) {
                    id = child.getInfo().getCommandId();
                } else {
                    id = "toolbar-" + getNextGroupId();
                }
                // create separator
                if (SEPARATOR_ID.equals(id)) {
                    membersElement.addContent(new Element(SEPARATOR_TAG));
                } else {
                    // add member with reefrences
                    memberElement = new Element(MEMBER_TAG);
                    // set element id
                    memberElement.setAttribute(REF_ID_ATTRIBUTE, id);
                    membersElement.addContent(memberElement);
                    // add all its children
                    addToolbarGroup(child, id, parent);
                }
            }
        }
        group.addContent(membersElement);
        parent.addContent(group);
    }

    /**
     * Returns full configuration of all commands.
     *
     * @return map with IDs
     */
    public Map getElementByIdGlobal() {
        return elementsById;
    }

    /**
     * Returns new commandInfo for separator.
     * No real commands can have SEPARATOR_ID as id.
     *
     * @return new command info for separator
     */
    public static CommandInfo createSeparator() {
        // The separator id never reaches the output as a member; addMenuGroup and addToolbarGroup
        // turn it into a separator element.
        return new CommandInfo("-разделитель-", true, SEPARATOR_ID);
    }

    /**
     * Checks if given element is member
     *
     * @param element element to check
     * @return <code>true</code> if element is right and member
     */
    public static boolean isMember(final Element element) {
        return MEMBER_TAG.equals(element.getName());
    }

    /**
     * Check if specified command id is locked.
     * If command is locked, no children can be added to it.
     *
     * @param commandId command to check
     * @return <code>true</code> id supplied command is "locked"
     */
    public static boolean isLocked(final String commandId) {
        return LOCKED_IDS.contains(commandId);
    }

    /**
     * Returns <code>true</code>, if this element should be added to toolbar inline
     *
     * @param elem element to check
     * @return <code>true</code> if element shall be added inline
     */
    public static boolean isInline(final Element elem) {
        return "true".equals(elem.getAttributeValue("inline"));
    }

    public CommandNode getMenuNode() {
        return menuNode;
    }

    public CommandNode getToolbarsNode() {
        return toolbarsNode;
    }

}
