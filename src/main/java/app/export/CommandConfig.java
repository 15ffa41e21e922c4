/*
 * Holds one XML command configuration and indexes its top-level elements and their descriptions by
 * id. Lookups fall back through a parent chain, so a sparse configuration layered on a full one
 * still resolves every id. The constructor builds CommandNode trees for the four required top
 * groups. buildConfigElement walks those trees, swapping in any selected nodes by command id, and
 * writes them back as a flat list of group elements linked by member references.
 */
package app.export;

import gnu.trove.THashMap;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Content;
import org.jdom.Element;
import org.valtenix.command.ExclusiveFrontableGroup;

import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.gui.dialogs.dndtree.CommandInfo;
import rus.sketchpad.gui.dialogs.dndtree.CommandNode;
import rus.sketchpad.helpers.ProjectContext;
import rus.sketchpad.view.CommandManagerFactory;

public final class CommandConfig {
  private static final Log log = LogFactory.getLog(CommandConfig.class); 
  
  /**
   * Consulted only by isGroupId.
   */
  private static final List groupIds = Arrays.asList("color-table", "redo-list", "undo-list", "pen-styles-group", "point-styles-group",
          "pages-group", "macro-group", "menu-macro");

  /**
   * Looked up once when the class loads and used as the label of every separator info made by
   * createSeparatorInfo.
   */
  private static final String separatorLabel = ResourceHelper.getString("----------"); 

  private static final String[] topGroupIds =
          new String[]{"mainmenu", "toolbars", "default-popup", "empty-popup"};

  /**
   * Holds only this configuration's own direct children; findElement turns to parent for anything
   * else.
   */
  private final Map elementsById = new THashMap(150);
  private final Map descriptionsById = new THashMap(150);
  private CommandConfig parent;

  private final Element rootElement;

  /**
   * topNodes follows the order of topGroupIds, and topNodesById holds the same nodes keyed by id.
   */
  private final CommandNode[] topNodes = new CommandNode[topGroupIds.length];
  private final Map topNodesById = new THashMap();

  private final CommandNode menuNode;
  private final CommandNode toolbarsNode;

  public CommandConfig(ProjectContext common, ProjectContext defaultConfig) {
    // Any failure while loading the document is rethrown as an unchecked RuntimeException.
    this(loadRootElement(common, defaultConfig));
  }

  private CommandConfig(Element rootElement) {
    this(rootElement, null);
  }

  public CommandConfig(Element rootElement, CommandConfig parent) {

    this.parent = parent;
    this.rootElement = rootElement;
    // Indexing comes before the loop below, because findElement reads the index.
    indexElements();
    if (parent == null) {
      // Only the root configuration registers the separator, and its description is empty; layered
      // configurations reach it through the parent chain.
      descriptionsById.put("separator", "");
    }
    for (int i = 0; i < topGroupIds.length; i++) {
      String topGroupId = topGroupIds[i];
      // The top element may come from a parent, so a configuration with an empty root still works;
      // a group missing from the whole chain aborts construction.
      Element topElement = findElement(topGroupId);
      if (topElement == null) {
        throw new IllegalStateException("Top-group " + topGroupId + " is missed");
      }
      CommandNode topNode = CommandNode.create(new CommandInfo(topElement, null), this);
      topNodes[i] = topNode;
      topNodesById.put(topGroupId, topNode);
    }

    menuNode = (CommandNode) topNodesById.get("mainmenu");
    toolbarsNode = (CommandNode) topNodesById.get("toolbars");
  }

  private static Element loadRootElement(ProjectContext common, ProjectContext defaultConfig) {
    try {
      return CommandManagerFactory.loadDocument(common, defaultConfig).getRootElement();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Only direct children of the root are indexed, and for a duplicated id the last element wins. A
   * description is taken from the i18n key if present, then from the trimmed text, then from the
   * element's description attribute. That attribute can be null, but the key is still stored, so
   * findDescription then returns null without asking the parent.
   */
  private void indexElements() {
    for (Iterator it = rootElement.getChildren().iterator(); it.hasNext();) {
      Element element = (Element) it.next();
      String id = element.getAttributeValue("id");
      elementsById.put(id, element);
      Element faceElement = element.getChild("face");

      if (faceElement != null) {
        Element descriptionElement = faceElement.getChild("description");
        if (descriptionElement != null) {
          String i18n = descriptionElement.getAttributeValue("i18n");
          if (i18n != null) {
            descriptionsById.put(id, ResourceHelper.getString(i18n));
          } else if (descriptionElement.getTextTrim().length() > 0) {
            descriptionsById.put(id, descriptionElement.getTextTrim());
          } else {
            descriptionsById.put(id, element.getAttributeValue("description"));
          }
        }

      }
    }
  }

  /**
   * The new root copies the source root's name and namespace, and keeps its version or falls back
   * to "1.1.0". Top groups are written in topGroupIds order.
   */
  public Element buildConfigElement(CommandNode... selectedNodes) {
    Element root = new Element(rootElement.getName(), rootElement.getNamespace());
    if (rootElement.getAttributeValue("version") != null) {
      root.setAttribute("version", rootElement.getAttributeValue("version"));
    } else {
      root.setAttribute("version", "1.1.0");
    }

    Map selectedNodesById = new THashMap();
    // Selected nodes replace tree nodes with the same command id; with duplicate ids the later
    // node wins.
    for (CommandNode node : selectedNodes) {
      selectedNodesById.put(node.getInfo().getCommandId(), node);
    }

    for (String id : topGroupIds) {
      CommandNode topNode = (CommandNode) topNodesById.get(id);
      writeGroup(topNode.getInfo().getCommandId(), topNode, selectedNodesById, root);
    }
    return root;
  }

  /**
   * Never reset, so generated ids keep counting across builds on the same instance: groop-1, then
   * groop-2, and so on.
   */
  private int groupCounter = 0;

  private int nextGroupIndex() {
    return ++groupCounter;
  }

  /**
   * Uses containsKey, so an id mapped here shadows the parent even when its value is null.
   */
  public Element findElement(String id) {
    if (elementsById.containsKey(id)) {
      return (Element) elementsById.get(id);
    } else if (parent != null) {
      return parent.findElement(id);
    } else {
      return null;
    }
  }

  public String findDescription(String id) {
    if (descriptionsById.containsKey(id)) {
      return (String) descriptionsById.get(id);
    } else if (parent != null) {
      return parent.findDescription(id);
    } else {
      return null;
    }
  }

  public static boolean isSeparator(Element e) {
    return "separator".equals(e.getName());
  }

  /**
   * The parameter named parent is the node for currentCmdId, unless selected holds a replacement.
   * Leaves produce no group, only the member entry their caller writes. Child groups are added to
   * result during recursion, before their own group is appended, so in the output children come
   * before parents.
   */
  private void writeGroup(String currentCmdId, CommandNode parent, Map selected,
                          Element result) {

    CommandNode node = selected.containsKey(currentCmdId) ? (CommandNode) selected.get(currentCmdId) : parent;
    CommandInfo commandInfo = node.getInfo();
    if (commandInfo.isLeaf()) {
      return;
    }
    Element constructedFrom = commandInfo.getConstructedFrom();
    // A locked group is written as a copy of its source element. addDefaultClass may add a class
    // to that copy, and nothing else changes.
    if (commandInfo.isLocked()) {
      if (constructedFrom != null) {
        Element clone = (Element) constructedFrom.clone();
        Content content = clone.detach();
        addDefaultClass(parent, content);
        result.addContent(content);
      } else {
        log.warn("strange locked group without constructedFrom:"+currentCmdId);
      }
    } else {
      Element group = new Element("group");
      group.setAttribute("id", currentCmdId);
            
      if (commandInfo.getControllerClass() != null) {
        addClassElement(group, commandInfo.getControllerClass());
      } else {
        addDefaultClass(parent, group);
      }
      for (Iterator it = commandInfo.getProperties().entrySet().iterator(); it.hasNext();) {
        Map.Entry entry = (Map.Entry) it.next();
        Element property = new Element("property");
        property.setAttribute("name", (String) entry.getKey());
        property.setText((String) entry.getValue());
        group.addContent(property);
      }

      // Original face elements are reused unless the face was overwritten or there is no source
      // element. In those cases a face holding only the name as text is written.
      if (!commandInfo.isFaceOverwritten() && (constructedFrom != null)) {
        List faceElements = constructedFrom.getChildren("face");
        for (Iterator it = faceElements.iterator(); it.hasNext();) {
          Element fe = (Element) it.next();
          group.addContent((Element) ((Element) fe.clone()).detach());
        }
      } else {
        Element face = new Element("face");
        Element text = new Element("text");
        text.setText(commandInfo.getName());
        face.addContent(text);
        group.addContent(face);
      }

      Element membersElement = new Element("members");
      if (node.getChildren() != null) {
        for (Iterator it = node.getChildren().iterator(); it.hasNext();) {
          CommandNode child = (CommandNode) it.next();
          String childId = child.getInfo().getCommandId();

          // An unnamed non-leaf child gets a generated id such as "groop-3". The same id serves as
          // the member reference and as the group id written by the recursive call.
          if (!child.getInfo().isLeaf() && (childId == null)) {
            childId = "groop-" + nextGroupIndex();
          }

          Element memberOrSeparator;
          // Separators become empty separator elements and are not recursed into.
          if ("separator".equals(childId)) {
            memberOrSeparator = new Element("separator");
          } else {
            memberOrSeparator = new Element("member");
            memberOrSeparator.setAttribute("command-id", childId);

            writeGroup(childId, child, selected, result);
          }
          membersElement.addContent(memberOrSeparator);
        }
      }
      group.addContent(membersElement);
      result.addContent(group);
    }
  }

  /**
   * Applies only to a node whose chain of parents is exactly three deep: parent, grandparent and
   * great-grandparent present, and the great-grandparent without a parent. Such a group gets an
   * ExclusiveFrontableGroup class unless it already has a class element.
   */
  private void addDefaultClass(CommandNode node, Content group) {
    if ((node.getParent() != null) && (node.getParent().getParent() != null) &&
            (node.getParent().getParent().getParent() != null) && (node.getParent().getParent().getParent().getParent() == null)) {
      Element groupElement = (Element) group;
      if (groupElement.getChild("class") == null) {
        addClassElement(groupElement, ExclusiveFrontableGroup.class.getName());
      }
    }
  }

  private void addClassElement(Element group, String className) {
    Element classElement = new Element("class");
    classElement.setText(className);
    group.addContent(classElement);
  }

  /**
   * Returns this configuration's own live map, without entries inherited from the parent.
   */
  public Map getElementByIdGlobal() {
    return elementsById;
  }

  public static CommandInfo createSeparatorInfo() {
    CommandInfo cmdInfo = new CommandInfo(separatorLabel, true, "separator");
    cmdInfo.setIcon("rus/sketchpad/gui/icons/button-customize-separator.png");
    return cmdInfo;
  }

  public static boolean isMember(Element element) {
    return "member".equals(element.getName());
  }

  public static boolean isGroupId(String commandId) {
    return groupIds.contains(commandId);
  }

  /**
   * Only the exact attribute value "true" counts; a missing attribute means not inline.
   */
  public static boolean isInline(Element e) {
    return "true".equals(e.getAttributeValue("inline"));
  }

  public CommandNode getMenuNode() {
    return menuNode;
  }

  public CommandNode getToolbarsNode() {
    return toolbarsNode;
  }
}
