/*
 * Maps five fixed type ids to their loaders. The static set feeds the base class's membership
 * checks. load reads the node's "type" attribute to pick the constructor or static loader that
 * rebuilds the object from that same read node.
 */
package rus.sketchpad.storage.impl;

import java.util.HashSet;
import java.util.Set;

import richtext.RichText;
import rus.sketchpad.gui.components.LocalizedValue;
import rus.sketchpad.helpers.CircleColorSource;
import rus.sketchpad.helpers.StaticColorSource;
import rus.sketchpad.helpers.scripting.ScriptSource;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;

/**
 * Stateless factory for the built-in storable types (localized values, script sources,
 * rich text and color sources).
 */
public class DefaultObjectFactory extends AbstractObjectFactory {
	/**
	 * Shared by every instance: the static block fills it once at class load, and the base class
	 * keeps this same set.
	 */
	private static final Set supportedTypes = new HashSet();

	static {
		supportedTypes.add("i18n-value");
		supportedTypes.add("script-source");
		supportedTypes.add("rich-text");
		supportedTypes.add("static-color-source");
		supportedTypes.add("circle-color-source");
	}

	public DefaultObjectFactory() {
		super(supportedTypes);
	}

	public Object load(StorageReadNode reader) throws StorageException {
		String type = reader.getAttribute("type");
		// Each branch must match one id added above; an id in the set with no branch here would
		// pass canLoad yet still throw in load.
		if ("script-source".equals(type))
			return new ScriptSource(reader);
		else if ("rich-text".equals(type))
			return RichText.load(reader);
		else if ("i18n-value".equals(type))
			return new LocalizedValue(reader);
		else if ("static-color-source".equals(type))
			return new StaticColorSource(reader);
		else if ("circle-color-source".equals(type))
			return new CircleColorSource(reader);
		else
			throw new StorageException("Can't load object of type:" + type);
	}
}
