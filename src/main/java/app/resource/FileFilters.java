/*
 * Holds the application's file extensions, read from ResourceHelper, and factories for chooser
 * filters for images, HTML and application files; all of them ignore case and accept directories.
 */
package app.resource;

import javax.swing.filechooser.FileFilter;

import rus.sketchpad.global.ResourceHelper;

public final class FileFilters {
	private FileFilters() {
	}
	public static final String EXTENSION = ResourceHelper.getString("global.application.extension");
	/**
	 * The packed form ends in "z", which is what ResourceFactory checks when it picks zip
	 * handling.
	 */
	public static final String PACKED_EXTENSION = EXTENSION + "z";

	/**
	 * Declared after both extensions so that they are already set when static initialization
	 * reaches this line.
	 */
	public static final FileFilter APPLICATION_FILTER = applicationFilter(ResourceHelper.getString("global.application.filetypes"));

	public static ExtensionFileFilter imageFilter(String title) {
		return new ExtensionFileFilter(new String[]{"png", "jpg", "jpeg", "gif"}, true, true, title);
	}

	public static ExtensionFileFilter htmlFilter(String title) {
		return new ExtensionFileFilter(new String[]{"html", "htm"}, true, true, title);
	}

	public static ExtensionFileFilter applicationFilter(String title) {
		return new ExtensionFileFilter(new String[]{EXTENSION, PACKED_EXTENSION}, true, true, title);
	}
}
