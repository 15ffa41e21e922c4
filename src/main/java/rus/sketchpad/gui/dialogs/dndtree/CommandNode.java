/*
 * Swing tree node wrapping one CommandInfo, keeping the node tree and the CommandInfo child links
 * in step. create builds a node and, when the info came from an XML element, recursively builds
 * its subtree from the element's "members", using the CommandConfig to turn member ids into
 * command elements. wrap builds a single node without reading children. addChild, insertChild,
 * removeChild and clearChildren each update both the node's child list and the info's child list.
 * clone copies the whole subtree with detached infos.
 */
package rus.sketchpad.gui.dialogs.dndtree;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

import org.jdom.Element;

import app.export.CommandConfig;

public class CommandNode extends DefaultMutableTreeNode {

	private CommandInfo info;

	/**
	* creates node
	* @param info command info
	* @param config command configuration
	*/
	private CommandNode(CommandInfo info, CommandConfig config) {
		super(info);
		this.info = info;
		// allowsChildren is forced true first so that the addChild calls made while populating
		// attach under this node instead of being redirected to the parent; the real value is set
		// afterwards.
		allowsChildren = true;
		if (info.getConstructedFrom() != null) {
			populateFrom(config);
		}
		allowsChildren = canHaveChildren(info);
	}

	private CommandNode(CommandInfo info) {
		super(info);
		this.info = info;
		allowsChildren = canHaveChildren(info);
	}

	/**
	 * A node accepts children only when its info is a group, is not a leaf, and its id is not one
	 * that CommandConfig reports as a group id.
	 */
	private static boolean canHaveChildren(CommandInfo info) {
		return info.isGroup() && !info.isLeaf()
				&& !CommandConfig.isGroupId(info.getCommandId());
	}

	public static CommandNode create(CommandInfo info, CommandConfig config) {
		return new CommandNode(info, config);
	}

	public static CommandNode wrap(CommandInfo info) {
		return new CommandNode(info);
	}

	public static CommandNode copyOf(CommandNode node) {
		return node.clone();
	}

	private void populateFrom(CommandConfig config) {
		populateChildren(info.getConstructedFrom().getChild("members"), config);
	}

	private void populateChildren(Element members, CommandConfig config) {
		if (members == null) {
			return;
		}
		List children = members.getChildren();
		// The Vector is sized to the member count plus two spare slots.
		if (this.children == null && !children.isEmpty()) {
			this.children = new Vector(children.size() + 2);
		}
		for (Iterator iterator = children.iterator(); iterator.hasNext();) {
			Element element = (Element) iterator.next();
			// Separators become wrapped separator infos, and member elements are resolved by their
			// "command-id"; an id the config does not know throws IllegalStateException. Elements
			// that are neither separators nor members are skipped.
			if (CommandConfig.isSeparator(element)) {
				addChild(wrap(CommandConfig.createSeparatorInfo()));
			} else {
				if (CommandConfig.isMember(element)) {
					String id = element.getAttributeValue("command-id");
					Element command = config.findElement(id);
					if (command == null) {
						throw new IllegalStateException("command '" + id
								+ "' is not registred");
					}
					// An inline member adds no node of its own: the referenced command's members
					// are added directly under this node.
					if (CommandConfig.isInline(element)) {
						populateChildren(command.getChild("members"), config);
					} else {
						// The new info gets this node's info as its parent, and create recurses
						// into that command's own members.
						addChild(create(new CommandInfo(command, info), config));
					}
				}
			}
		}
	}

	public boolean isLeaf() {
		// A locked entry is shown as a leaf even if it has children.
		return info.isLeaf() || info.isLocked();
	}

	/**
	 * adds child to this node.
	 * 
	 * @param child NOT <b>null</b>
	 */
	public void addChild(DefaultMutableTreeNode child) {
		// When this node cannot hold children, the child is placed in the parent just after this
		// node instead, so this node must have a CommandNode parent. For example, if this node is
		// at index 2, the child goes to index 3.
		if (!allowsChildren) {
			CommandNode parent = (CommandNode) getParent();
			parent.insertChild(child, parent.getIndex(this) + 1);
		} else {
			super.add(child);
			CommandInfo childInfo = (CommandInfo) child.getUserObject();
			info.addChild(childInfo);
		}
	}

	/**
	* adds child to this node.
	* @param child
	*/
	public void insertChild(DefaultMutableTreeNode child, int position) {
		super.insert(child, position);
		child.setParent(this);
		CommandInfo childInfo = (CommandInfo) child.getUserObject();
		info.addChild(childInfo);
	}

	public void clearChildren() {
		info.clearChildren();
		if (children != null) {
			removeAllChildren();
		}
	}

	public void removeChild(DefaultMutableTreeNode child) {
		super.remove(child);
		final CommandInfo childInfo = (CommandInfo) child.getUserObject();
		info.removeChild(childInfo);
	}

	public Vector getChildren() {
		return children;
	}

	public CommandInfo getInfo() {
		return info;
	}

	public CommandNode clone() {
		// DefaultMutableTreeNode.clone returns a node with no parent or children, so the subtree
		// is rebuilt below from clones of each child.
		CommandNode node = (CommandNode) super.clone();
		node.info = (CommandInfo) info.clone();
		node.setUserObject(node.info);
		if (info.getChildren() != null) {
			// allowsChildren is made true for the duration of the loop so that addChild attaches
			// the copies under the new node instead of sending them to its parent, which a fresh
			// clone lacks. It is then restored to the original's value.
			node.allowsChildren = true;
			for (Iterator iterator = getChildren().iterator(); iterator
					.hasNext();) {
				CommandNode node2insert = ((CommandNode) iterator.next())
						.clone();
				node.addChild(node2insert);
				node2insert.setParent(node);
			}
			node.allowsChildren = allowsChildren;
		}
		return node;
	}

}
