/*
 * Picks a resource type from the name's ending: names ending in ".gz" get a ZippedResource around
 * the plain file or URL resource, others get the plain one.
 */
package rus.sketchpad.helpers.io;

import java.io.File;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.helpers.IResource;

public class ResourceFactory {

	private static final Log log = LogFactory.getLog(ResourceFactory.class);

	public static IResource open(File file) {
		if (file.getName().endsWith(".gz")) {
			return new ZippedResource(new FileResource(file));
		} else {
			return new FileResource(file);
		}
	}

	public static IResource open(URL url) {
		if (url.getFile().endsWith(".gz")) {
			return new ZippedResource(new URLResource(url));
		} else {
			return new URLResource(url);
		}
	}

	public static IResource dummy() {
		return DummyResource.INSTANCE;
	}
}
