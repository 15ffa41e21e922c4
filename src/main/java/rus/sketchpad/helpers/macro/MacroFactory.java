/*
 * Rebuilds macro objects from storage nodes, choosing the class by the node's "type" attribute;
 * the set of handled ids is passed to AbstractObjectFactory.
 */
package rus.sketchpad.helpers.macro;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.impl.AbstractObjectFactory;

public class MacroFactory extends AbstractObjectFactory {

	private static final Log log = LogFactory.getLog(MacroFactory.class);
	public static final String COMPONENT_TYPE_ID = "macro";
	public static final String MACRO_TYPE_ID = "macro";
	public static final String MACRO_GROUP_TYPE_ID = "macro-group";
	public static final String MACRO_ARGUMENT_TYPE_ID = "macro-argument";
	
	/**
	 * Holds three ids; COMPONENT_TYPE_ID shares the value "macro" with MACRO_TYPE_ID.
	 */
	private static final Set typeIds = new HashSet(5);

	static {
		typeIds.add(MACRO_TYPE_ID);
		typeIds.add(MACRO_GROUP_TYPE_ID);
		typeIds.add(MACRO_ARGUMENT_TYPE_ID);
	}

	public MacroFactory() {
		super(typeIds);
	}

	public Object load(StorageReadNode node) throws StorageException {
		// Each equals is called on the constant, so a null type id never throws
		// NullPointerException here and instead reaches the final branch.
		String typeId = node.getAttribute("type");
		// For example, a node whose type is "macro-argument" fails the first two tests and becomes
		// a MacroArgument.
		if (MACRO_TYPE_ID.equals(typeId)) {
			return new Macro(node);
		} else if (MACRO_GROUP_TYPE_ID.equals(typeId)) {
			return new MacroGroup(node);
		} else if (MACRO_ARGUMENT_TYPE_ID.equals(typeId)) {
			return new MacroArgument(node);
		} else {
			throw new StorageException("Can't store object of type '" + typeId + "'");
		}
	}
}
