/*
 * Chooses how a file or URL is opened from its name alone. A name ending in "z" is treated as a
 * zip archive; any other name is treated as plain content under the single entry "construction".
 */
package app.resource;

import java.io.File;
import java.net.URL;
import java.util.zip.ZipEntry;

import rus.sketchpad.helpers.ProjectContext;
import rus.sketchpad.helpers.ResourceStore;

public class ResourceFactory {
	public static ProjectContext fileResource(File file) {
		if (file.getName().endsWith("z")) {
			return new ZipEntryResource(new FileResource(file));
		} else {
			return new FileResource(file);
		}
	}

	public static ResourceStore filePackage(File file) {
		FileResource resource = new FileResource(file);
		if (file.getName().endsWith("z")) {
			return new ZipPackage(resource, ZipEntry.DEFLATED);
		} else {
			return new SingleEntryPackage(resource);
		}
	}

	public static ResourceStore urlPackage(URL url) {
	  UrlResource resource = new UrlResource(url);
	  // URL.getFile includes any query string, so a query that ends in z also selects the zip
	  // form.
	  if (url.getFile().endsWith("z")) {
		  return new ZipPackage(resource, ZipEntry.DEFLATED);
	  } else {
	    return new SingleEntryPackage(resource);
	  }
	}
}
