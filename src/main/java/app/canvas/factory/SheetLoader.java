/*
 * Storage factory that builds sheet-related objects from a node's "type" attribute: sheets, their
 * settings, zoomed and scaled space transformers, and sheet templates. SUPPORTED_TYPES is handed
 * to the base factory and holds the same five strings that load branches on. SheetTemplate stores
 * the look and size of a new sheet, reads and writes itself under matching child names, and its
 * setup applies the template to an ISheet: colors, root space scale, root frame template, sizing
 * mode, screen size and view corner.
 */
package app.canvas.factory;

import java.awt.Color;
import java.awt.Dimension;
import java.util.HashSet;
import java.util.Set;

import frame.FrameComponent.FrameTemplate;
import frame.SketchFrameObject;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ISheetSettings;
import rus.sketchpad.gui.TypeDescription;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.storage.ConstructionDefaults.Template;
import rus.sketchpad.storage.impl.AbstractObjectFactory;
import rus.sketchpad.view.ScaledSpace;
import rus.sketchpad.view.ZoomedSpace;

/**
 * Loads sheet, sheet settings, space transformer and sheet template objects
 * from storage.
 * See also {@linkplain SheetTemplate}
 */
public class SheetLoader extends AbstractObjectFactory {
	/**
	 * Double-brace initialisation builds an anonymous HashSet subclass holding five type names
	 * with capacity 10; the serial warning comes from that anonymous serializable subclass.
	 */
	@SuppressWarnings("serial") private static final Set SUPPORTED_TYPES = new HashSet(10){{
		add("sheet");
		add("sheet-settings");
		add("space-transformer");
		add("nested-space-transformer");
		add("sheet-template");
	}};

	public SheetLoader() {
		super(SUPPORTED_TYPES);
	}

	public Object load(StorageReadNode reader) throws StorageException {
		// Dispatches on the exact attribute string; a missing or unknown type reaches the
		// exception, with the value shown in its message.
		String type = reader.getAttribute("type");

		if ("sheet".equals(type)) {
			return new Sheet(reader);
		}
		else if ("sheet-settings".equals(type)) {
			return new Sheet.SheetSettings(reader);
		}
		else if ("space-transformer".equals(type)) {
			// A plain "space-transformer" becomes a ZoomedSpace, while the nested variant becomes
			// a ScaledSpace.
			return new ZoomedSpace(reader);
		}
		else if ("nested-space-transformer".equals(type)) {
			return new ScaledSpace(reader);
		}
		else if ("sheet-template".equals(type)) {
			return new SheetTemplate(reader);
		}

		throw new StorageException("Can't load object of type '" + type + "'");
	}

	@TypeDescription(description = "/rus/sketchpad/model/impl/sheet-template.xml")
	public static class SheetTemplate implements Template {
		public static final String TYPE_ID = "sheet-template";

		private FrameTemplate rootFrameTemplate;
		private Color backgroundColor;
		private Color selectionColor;
		private boolean sizeByWindow;
		private int width;
		private int height;
		/**
		 * The field-taking constructor has no parameter for this, so templates built that way
		 * start with false until the setter is called.
		 */
		private boolean rolloverComponentContent = false;
		private int margins = 0;

		public SheetTemplate(FrameTemplate rootFrameTemplate, Color backgroundColor, Color selectionColor, boolean sizeByWindow, int width, int height, int margins) {
			this.rootFrameTemplate = rootFrameTemplate;
			this.backgroundColor = backgroundColor;
			this.selectionColor = selectionColor;
			this.sizeByWindow = sizeByWindow;
			this.width = width;
			this.height = height;
			this.margins = margins;
		}

		/**
		 * Selection color, background color, width, height and root frame template are read with
		 * no defaults; margins default to 0 and rollover content to false.
		 */
		public SheetTemplate(StorageReadNode reader) throws StorageException {
			selectionColor = (Color) reader.getChild("selection-color").getObject();
			backgroundColor = (Color) reader.getChild("background-color").getObject();
			// "fill-viewport" is used when "size-by-window" is absent
			sizeByWindow = reader.getChild("size-by-window").getBooleanOrDefault(reader.getChild("fill-viewport").getBooleanOrDefault(sizeByWindow));
			width = reader.getChild("width").getInt();
			height = reader.getChild("height").getInt();
			margins = reader.getChild("margins").getInt(0);
			rolloverComponentContent = reader.getChild("rollover-component-content").getBooleanOrDefault(rolloverComponentContent);
			rootFrameTemplate = (FrameTemplate) reader.getChild("root-frame-template").getObject();
		}

		public String getTypeID() {
			return TYPE_ID;
		}

		public void setup(final ISheet sheet) {
			// now, set the properties
			ISheetSettings settings = sheet.getSettings();
			settings.setBackgroundColor(backgroundColor);
			settings.setSelectionColor(selectionColor);

			// The root space is reset to scale 1.0 before the view corner is computed, so
			// toLogical maps screen point (0, 0) at unit scale.
			ZoomedSpace rootSpace = (ZoomedSpace) sheet.getRootSpace();
			rootSpace.setScale(1.0d);
			SketchFrameObject rootFrame = (SketchFrameObject) sheet.getRootFrame();

			// Configures the root frame through its own template before the sheet's sizing mode
			// and screen size are set.
			rootFrameTemplate.setup(rootFrame);
			settings.setSizeByWindow(sizeByWindow);
			sheet.setScreenSize(new Dimension(width, height));
			// The visible area starts at the logical point under the screen's top-left corner.
			sheet.setViewTopLeftCorner(rootSpace.toLogical(0d, 0d));
		}

		public boolean isRolloverComponentContent() {
			return rolloverComponentContent;
		}

		public void setRolloverComponentContent(boolean rolloverComponentContent) {
			this.rolloverComponentContent = rolloverComponentContent;
		}

		public int getMargins() {
			return margins;
		}

		public void setMargins(int margins) {
			this.margins = margins;
		}

		public Color getSelectionColor() {
			return selectionColor;
		}

		public void setSelectionColor(Color selectionColor) {
			this.selectionColor = selectionColor;
		}

		public Color getBackgroundColor() {
			return backgroundColor;
		}

		public void setBackgroundColor(Color backgroundColor) {
			this.backgroundColor = backgroundColor;
		}

		public int getWidth() {
			return width;
		}

		public void setWidth(int width) {
			this.width = width;
		}

		public int getHeight() {
			return height;
		}

		public void setHeight(int height) {
			this.height = height;
		}

		public boolean isSizeByWindow() {
			return sizeByWindow;
		}

		public void setSizeByWindow(boolean sizeByWindow) {
			this.sizeByWindow = sizeByWindow;
		}

		public FrameTemplate getRootFrameTemplate() {
			return rootFrameTemplate;
		}

		/**
		 * Writes every field under the same names the reader uses, so a template saved here reads
		 * back equal; "fill-viewport" is never written.
		 */
		public void save(StorageWriteNode writer) throws StorageException {
			writer.createChild("root-frame-template").put(rootFrameTemplate);
			writer.createChild("selection-color").put(selectionColor);
			writer.createChild("background-color").put(backgroundColor);
			writer.createChild("size-by-window").setBoolean(sizeByWindow);
			writer.createChild("width").setInt(width);
			writer.createChild("height").setInt(height);
			writer.createChild("margins").setInt(margins);
			writer.createChild("rollover-component-content").setBoolean(rolloverComponentContent);
		}

		/**
		 * Generic entry point: casts to ISheet, so any other object throws ClassCastException.
		 */
		public void setup(Object object) {
			setup(((ISheet) object));
		}
	}
}
