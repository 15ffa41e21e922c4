/*
 * Lets the user choose a color and then click a canvas object to recolor it inside an undoable
 * transaction. The color can come from a palette button, a light or dark button that cycles
 * through a set of colors, or a chooser dialog. register builds the palette buttons into the
 * "color-table" command groups and makes named buttons from the constructor's map. handleAction
 * stores the chosen ColorSource in currentSource and installs a tinted cursor, and once the single
 * select step completes, enterState applies that source to the clicked object. While attached, the
 * controller listens to the palette, the workbook and the active sheet and its selection, and
 * after each change it selects the palette buttons whose color equals the one color shared by
 * every selected object.
 */
package rus.sketchpad.control.impl.controllers;

import gnu.trove.THashMap;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JColorChooser;
import javax.swing.JMenuItem;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.collections.map.ReferenceMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.valtenix.command.CommandManager;
import org.valtenix.command.Face;
import org.valtenix.command.FrontableCommandGroup;
import org.valtenix.command.ActionCommand;

import action.SelectableAction;
import action.SimpleAction;
import rus.sketchpad.gui.GuiUtils;
import app.undo.Transaction2;
import rus.sketchpad.control.ActionControllerEvent;
import rus.sketchpad.control.IActionDispatcher;
import rus.sketchpad.control.impl.fsm.AbstractFsmController;
import rus.sketchpad.control.impl.fsm.AbstractStep;
import rus.sketchpad.control.impl.fsm.steps.FilteredTool;
import rus.sketchpad.global.IApplicationGlobal;
import rus.sketchpad.global.ISelection;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.IWorkbook;
import rus.sketchpad.global.IWorkbookSheetListener;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.gui.commands.GridCommandGroup;
import rus.sketchpad.gui.components.BorderedIcon;
import rus.sketchpad.gui.components.colorchooser.ColorBarIcon;
import rus.sketchpad.gui.components.editors.TextIcon;
import rus.sketchpad.helpers.CircleColorSource;
import rus.sketchpad.helpers.ColorPalette;
import rus.sketchpad.helpers.ColorSource;
import rus.sketchpad.helpers.StaticColorSource;
import rus.sketchpad.model.IAngleObject;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.model.impl.decorative.components.ExpressionGlue;
import rus.sketchpad.model.impl.decorative.components.TextGlue;
import rus.sketchpad.storage.ConstructionDefaults;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageValues;
import rus.sketchpad.view.ObjectFormatters;
import rus.sketchpad.view.renderers.RenderUtils;

public class PaletteController extends AbstractFsmController implements ChangeListener, IWorkbookSheetListener {

	private static final Log log = LogFactory.getLog(SettingsController.class);

	/**
	 * Size of the base cursor icon, read once in the constructor; cursorPixels holds cursorWidth *
	 * cursorHeight entries.
	 */
	private final int cursorWidth;
	private final int cursorHeight;
	/**
	 * Keys are held hard and cursors softly, so tinted cursors may be reclaimed under memory
	 * pressure; cursorFor then builds them again.
	 */
	private final Map cursorCache = new ReferenceMap(ReferenceMap.HARD, ReferenceMap.SOFT);
	/**
	 * Named colors keyed by button id; register makes one labeled button per entry, in the map's
	 * iteration order.
	 */
	private final Map paletteEntries;

	private GridCommandGroup colorGroup;
	private FrontableCommandGroup defaultGroup;
	private SimpleAction moreColorsButton;
	/**
	 * Source chosen by the last handled action; applyColor reads it, so handleAction must have set
	 * it before the select step completes.
	 */
	private ColorSource currentSource;

	/**
	 * ARGB pixels of the base cursor icon; cursorFor copies them and puts the chosen color in
	 * place of each pure red pixel.
	 */
	private final int[] cursorPixels;
	/**
	 * The controller's only step: picking one canvas object, with the cursor stored under
	 * "cursors.palette".
	 */
	private final FilteredTool selectStep = new FilteredTool("select-object", "controllers.colorsetter", "cursors.palette", ICanvasObject.class);
	/**
	 * Rebuilds the buttons when the palette changes, but only once register has found the
	 * color-table group.
	 */
	private final ChangeListener paletteListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			if (colorGroup != null) buildPalette(getActionDispatcher());
		}
	};
	/**
	 * Cycling sources behind the light and dark buttons; they are made again on each palette
	 * build.
	 */
	private CircleColorSource lightColorSource;
	private CircleColorSource darkColorSource;

	public PaletteController(Map paletteEntries) {
		super("palette-controller", "undo.setcolor", true);
		setClearSelection(false);
		setSelectArguments(false);
		setLazyTransaction(false);
		// A single step, and its completion ends the controller, so each click recolors exactly
		// one object.
		setSteps(selectStep);
		addFinalTransition(selectStep, AbstractStep.COMPLETED_EVENT);
		ImageIcon baseCursorIcon = ResourceHelper.loadIcon("icons/cursors/cursor-color-12.gif");
		cursorWidth = baseCursorIcon.getIconWidth();
		cursorHeight = baseCursorIcon.getIconHeight();
		int size = cursorWidth * cursorHeight;
		cursorPixels = new int[size];
		// Pixels are stored row by row with scan width cursorWidth, so pixel (x, y) is at index y
		// * cursorWidth + x.
		PixelGrabber pg = new PixelGrabber(baseCursorIcon.getImage(), 0, 0, cursorWidth, cursorHeight, cursorPixels, 0, cursorWidth);
		try {
			pg.grabPixels();
		} catch (Exception e) {
			log.error("Error in grabbing pixels from baseCursorIcon", e);
			// Construction fails here, because without the pixels no tinted cursor can be made.
			throw new RuntimeException(e);
		}
		this.paletteEntries = paletteEntries;
	}

	@Override
	protected void register() {
		IActionDispatcher d = this.getActionDispatcher();
		CommandManager cm = getApplication().getViewManager().getCommandManager();
		// The palette groups are built only when the command manager has "color-table". Without it
		// colorGroup stays null, and the palette is neither built nor rebuilt.
		if (cm.isGroup("color-table")) {
			colorGroup = (GridCommandGroup) cm.getGroup("color-table");
			defaultGroup = (FrontableCommandGroup) cm.getGroup("color-table-default");
			buildPalette(d);
		}
		// Made whether or not the color-table group exists, since "colors-more" is also handled by
		// handleAction.
		moreColorsButton = SimpleAction.createWithLabel(d, "colors-more", "palette-controller", "colors-more");
		
		//patch label for menu face
		styleMoreFace();
		
		Icon componentIcon = defaultIcon();
		// Cleared first so that registering again does not keep the buttons made last time.
		this.colorButtons.clear();
		for (Iterator i = paletteEntries.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			String id = (String) entry.getKey();
			ActionCommand button = createNamedColorButton(d, id, componentIcon, (Color) entry.getValue(), id);
			colorButtons.add(button);
		}
	}

	/**
	 * The menu face shows the button's label drawn as an 80x20 text icon in the menu font; its
	 * text is set empty so the label does not appear twice.
	 */
	private void styleMoreFace() {
		Face face = moreColorsButton.getDefaultFace(true);
		Face menuFace = moreColorsButton.getFace("menu", true);
		TextIcon menuIcon = new TextIcon(face.getText(), new JMenuItem().getFont(), 80, 20);
		menuFace.setIcon(menuIcon);
		menuFace.setText("");
	}

	private final List colorButtons = new ArrayList();
	private final Map buttonsByColor = new THashMap();

	/**
	 * Default colors go into both groups, then the light and dark cycling buttons and a separator,
	 * then user colors only into colorGroup. Needs colorGroup and defaultGroup set, which register
	 * does together. If a user color equals a default color, put replaces the entry, so the
	 * user-color button is the one highlighted and found by pickColor. Each group's GUI is rebuilt
	 * once, after all buttons are added.
	 */
	private List buildPalette(IActionDispatcher d) {
		Icon componentIcon = defaultIcon();
		final ConstructionDefaults cd = getApplication().getConstructionDefaults();
		final ColorPalette palette = cd.getPalette();
		buttonsByColor.clear();
		defaultGroup.reset(false);
		colorGroup.reset(false);
		List result = new ArrayList(palette.size());
		for (Iterator i = palette.getDefaultColors().iterator(); i.hasNext();) {
			Color color = (Color) i.next();
			SelectableAction button = createColorButton(d, componentIcon, color);
			result.add(button);
			buttonsByColor.put(color, button);
			defaultGroup.add(button, false);
			colorGroup.add(button, false);
		}
		lightColorSource = new CircleColorSource(palette.getLightColors());
		SelectableAction lightColorsButton = createSourceButton(d, componentIcon, lightColorSource, false);
		result.add(lightColorsButton);
		colorGroup.add(lightColorsButton, false);
		darkColorSource = new CircleColorSource(palette.getDarkColors());
		SelectableAction darkColorsButton = createSourceButton(d, componentIcon, darkColorSource, true);
		result.add(darkColorsButton);
		colorGroup.add(darkColorsButton, false);
		colorGroup.addSeparator(false);
		for (Iterator i = palette.getUserColors().iterator(); i.hasNext();) {
			Color color = (Color) i.next();
			SelectableAction button = createColorButton(d, componentIcon, color);
			result.add(button);
			buttonsByColor.put(color, button);
			colorGroup.add(button, false);
		}
		defaultGroup.rebuildGui();
		colorGroup.rebuildGui();
		return result;
	}

	/**
	 * The group icon's width and height set the size of every swatch made by the style methods.
	 */
	private Icon defaultIcon() {
		// Without the group, the icon that its definition names.
		return colorGroup != null ? colorGroup.getDefaultFace().getIcon() : ResourceHelper.loadIcon("icons/group-colors.png");
	}

	private static SelectableAction createColorButton(IActionDispatcher d, Icon icon, Color color) {
		// The color is wrapped in a StaticColorSource, so handleAction treats plain colors and
		// cycling buttons the same way.
		SelectableAction button = SelectableAction.createWithObject(d, "palette-controller", new ColorHint(color));
		StorageValues.formatColor(color, false);
		styleColorButton(button, icon, color, null, true);
		return button;
	}

	private static ActionCommand createNamedColorButton(IActionDispatcher d, String id, Icon icon, Color color, String name) {
		SelectableAction button = SelectableAction.createWithLabel(d, id, "palette-controller", new ColorHint(color));
		styleColorButton(button, icon, color, name, false);
		return button;
	}

	private static SelectableAction createSourceButton(IActionDispatcher d, Icon icon, ColorSource source, boolean dark) {
		// The hint carries the cycling source itself, so applyColor later advances it object by
		// object.
		SelectableAction button = SelectableAction.createWithObject(d, "palette-controller", new ColorHint(source));
		String desc = ResourceHelper.getString(dark ? "controllers.colorsetter.dark-colors" : "controllers.colorsetter.light-colors");
		styleSourceButton(button, icon, source, desc);
		return button;
	}

	/**
	 * Sets the faces: the default face is a double-bordered swatch at the group icon's size;
	 * "menu" is an 80x20 swatch extending the default; "popup" extends "menu"; "dropdown" extends
	 * the default; "dropdown-front" shows the group icon with a color bar.
	 */
	private static void styleColorButton(ActionCommand button, Icon icon, Color color, String name, boolean addDescription) {
		StaticColorSource source = new StaticColorSource(color);

		Face defaultFace = button.getDefaultFace(true);
		defaultFace.setIcon(BorderedIcon.createDoubleBordered(source, icon.getIconWidth(), icon.getIconHeight()));
		if (addDescription) defaultFace.setDescription(ColorPalette.getColorName(color, name));

		Face face = button.getFace("menu", true);
		face.setExtendsId(defaultFace.getId());
		face.setIcon(BorderedIcon.createDoubleBordered(source, 80, 20));

		button.getFace("popup", true).setExtendsId(face.getId());

		button.getFace("dropdown", true).setExtendsId(defaultFace.getId());

		face = button.getFace("dropdown-front", true);
		face.setExtendsId(defaultFace.getId());
		Icon ic = ColorBarIcon.createFrontColorIcon(icon, color, 10, 6, 5);
		face.setIcon(ic);
	}

	private static void styleSourceButton(ActionCommand button, Icon icon, ColorSource source, String name) {
		Face defaultFace = button.getDefaultFace(true);
		defaultFace.setIcon(BorderedIcon.createDoubleBordered(source, icon.getIconWidth(), icon.getIconHeight()));
		defaultFace.setDescription(name);

		Face face = button.getFace("menu", true);
		face.setExtendsId(defaultFace.getId());
		face.setIcon(BorderedIcon.createDoubleBordered(source, 80, 20));

		button.getFace("popup", true).setExtendsId(face.getId());

		button.getFace("dropdown", true).setExtendsId(defaultFace.getId());
	}

	/**
	 * Opens the chooser with no initial color; cancelling returns null, and handleAction then
	 * leaves currentSource and the cursor unchanged. A chosen color is added to the user colors
	 * and both settings and defaults are saved; if a button for that color is known, it becomes
	 * the group's front command and is selected.
	 */
	private ColorSource pickColor(ConstructionDefaults cd) throws StorageException {
		Color color = JColorChooser.showDialog(GuiUtils.getRootFrame(), ResourceHelper.getString("controllers.colorsetter.dialog-title"), null);
		if (color != null) {
			cd.getPalette().addUserColor(color);
			getApplication().getGlobalSettings().save();
			cd.commit();
			SelectableAction button = (SelectableAction) buttonsByColor.get(color);
			if (button != null && colorGroup.getFrontCommand() != button) {
				colorGroup.setFrontCommand(button);
				button.setSelected(true);
			}
			return new StaticColorSource(color);
		}
		return null;
	}

	@Override
	public void handleAction(ActionControllerEvent e) {
		try {
			ConstructionDefaults cd = getApplication().getConstructionDefaults();
			ColorSource source;
			if (e.getDefaultHint() instanceof ColorHint) {
				source = ((ColorHint) e.getDefaultHint()).getSource();
				if (source == null) source = pickColor(cd);
			} else if ("colors-more".equals(e.getDefaultHint())) {
				source = pickColor(cd);
			} else {
				throw new UnsupportedOperationException("Attempted to use PaletteController for something other than setting the color! : " + e.getDefaultHint());
			}
			if (source == null) return;
			currentSource = source;
			Cursor c = cursorFor(source);
			this.getViewCanvas().setCursor(c);
			// Stored under "cursors.palette", the cursor id the select step was built with.
			ResourceHelper.putCursor("cursors.palette", c);
		} catch (Exception ex) {
			log.error("Error in editing settings", ex);
		}
		super.handleAction(e);
	}

	/**
	 * Tinted cursors are made only for static colors and cached per color. For example, a base
	 * pixel 0xFFFF0000 becomes c.getRGB() and every other pixel is copied. All other sources share
	 * rotateCursor.
	 */
	private Cursor cursorFor(ColorSource source) {
		if (source instanceof StaticColorSource) {
			Color c = source.get();
			Cursor result = (Cursor) cursorCache.get(c);
			if (result == null) {
				int[] data = new int[cursorPixels.length];
				for (int i = 0; i < cursorPixels.length; i++) {
					if (cursorPixels[i] == Color.RED.getRGB()) {
						data[i] = c.getRGB();
					} else {
						data[i] = cursorPixels[i];
					}
				}
				Image image = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(cursorWidth, cursorHeight, data, 0, cursorWidth));
				result = ResourceHelper.createCursor(image, "custom_color_cursor");
				cursorCache.put(c, result);
			}
			return result;
		}
		return rotateCursor;
	}

	@Override
	protected void enterState(Object newState) {
		if (isFinished()) {
			// When finished, the clicked object is argument 0 of level 0; the button highlighting
			// is refreshed because its color has just changed.
			applyColor(Collections.singletonList((ICanvasObject) getArgument(0, 0)));
			updateSelection();
		}
	}

	@Override
	protected String getTransactionName() {
		// The arguments are copied so that non-canvas objects can be dropped before the undo
		// message is formatted.
		List objects = new ArrayList(getArguments(0));
		for (Iterator iterator = objects.iterator(); iterator.hasNext();) {
			Object o = iterator.next();
			if (!(o instanceof ICanvasObject)) iterator.remove();
		}
		return ResourceHelper.formatCollectionMessage(undoDescription, objects);
	}

	/**
	 * A static source gives its one color; any other source is cast to CircleColorSource and gives
	 * the color after the object's current one, so repeated clicks cycle. The object's current
	 * alpha is kept: alpha 128 with opaque blue gives blue at alpha 128. Returns whether the list
	 * held any object.
	 */
	private boolean applyColor(List objects) {
		Transaction2 tran = getTransaction();
		for (Iterator iterator = objects.iterator(); iterator.hasNext();) {
			ICanvasObject obj = (ICanvasObject) iterator.next();
			Color payload = obj.getStyle().getPaletteColor();
			Color color;
			if (currentSource instanceof StaticColorSource) {
				color = ((StaticColorSource) currentSource).get();
			} else {
				color = ((CircleColorSource) currentSource).nextColor(payload);
			}
			if (obj instanceof IAngleObject && !((IAngleObject) obj).isFilled()) {
				ModelHelpers.setProperty(tran, obj, "style.paletteColor", RenderUtils.withAlpha(color, payload.getAlpha()));
			}
			// Text glued to anything but an expression gets its text recolored through
			// ObjectFormatters instead of only its style color.
			if (obj instanceof TextGlue && !(obj.getGlue() instanceof ExpressionGlue)) {
				ModelHelpers.setProperty(tran, obj, "text", ObjectFormatters.colorText(((TextGlue) obj).getText(), color));

			} else ModelHelpers.setProperty(tran, obj, "style.paletteColor", RenderUtils.withAlpha(color, payload.getAlpha()));
		}
		return !objects.isEmpty();
	}

	@Override
	public void attachQuietly(IApplicationGlobal global, IActionDispatcher settings) {
		super.attachQuietly(global, settings);
		ColorPalette palette = getApplication().getConstructionDefaults().getPalette();
		// Removing before adding keeps repeated attaches from registering the listener twice.
		palette.removeChangeListener(paletteListener);
		palette.addChangeListener(paletteListener);
		IWorkbook wb = getWorkbook();
		wb.removeWorkbookSheetsListener(this);
		wb.addWorkbookSheetsListener(this);
		// The sheet already active is listened to as well (removed first, then added again).
		activeSheetChanged(wb.getActiveSheet(), wb.getActiveSheet());
		// Synchronizes the button highlighting with the current selection at once.
		stateChanged(null);
	}

	@Override
	public void detach() {
		if (isAttached()) {
			getApplication().getConstructionDefaults().getPalette().removeChangeListener(paletteListener);
			IWorkbook wb = getWorkbook();
			wb.removeWorkbookSheetsListener(this);
			// Passing null as the new sheet only removes the listeners from the active sheet.
			activeSheetChanged(wb.getActiveSheet(), null);
		}
		super.detach();
	}

	public void sheetListChanged() {

	}

	public void activeSheetChanged(ISheet oldSheet, ISheet newSheet) {
		if (oldSheet != null) {
			oldSheet.getSelection().removeChangeListener(this);
			oldSheet.removeChangeListener(this);
		}
		// Sheet changes (undo, redo, property edits) can change the selected objects' colors too.
		if (newSheet != null) {
			newSheet.getSelection().addChangeListener(this);
			newSheet.addChangeListener(this);
		}
	}

	public void stateChanged(ChangeEvent e) {
		updateSelection();
	}

	/**
	 * c ends as the shared color only if every selected object has the same one; an empty or mixed
	 * selection leaves it null, so no button is selected. Red and red give red; red and blue give
	 * null.
	 */
	private void updateSelection() {
		ISelection selection = getSheet().getSelection();
		Color c = null;
		if (selection.list().size() > 0) {
			for (Iterator iter = selection.list().iterator(); iter.hasNext();) {
				ICanvasObject object = (ICanvasObject) iter.next();
				Color objColor = object.getStyle().getPaletteColor();
				if (!objColor.equals(c)) {
					if (c == null) c = objColor;
					else {
						// different colors
						c = null;
						break;
					}
				}
			}
		}
		for (Iterator iter = buttonsByColor.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry) iter.next();
			((SelectableAction) entry.getValue()).setSelected(((Color) entry.getKey()).equals(c));
		}
	}

	/**
	 * Shared cursor for cycling sources, which have no single color to tint with.
	 */
	private final static Cursor rotateCursor = ResourceHelper.getCursor("cursors.color-rotate");

	/**
	 * Action hint carrying the ColorSource of a palette button.
	 */
	private static final class ColorHint {
		private final ColorSource source;

		public ColorHint(Color color) {
			source = new StaticColorSource(color);
		}

		private ColorHint(ColorSource source) {
			this.source = source;
		}

		public ColorSource getSource() {
			return source;
		}
	}

}
