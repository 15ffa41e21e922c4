/*
 * Connects a formula/text editor pane to a command framework so toolbar, popup and drop-down
 * commands drive the editor and reflect its state. At class load an XML resource of command
 * definitions is parsed once; each instance loads it into its own CommandManager and then builds
 * commands for editing, font style, family and size, special symbols, colors and image insertion.
 * A command runs by looking up the editor action with a matching name and firing an ActionEvent
 * whose action command carries any parameter. Every command or helper that can refresh itself goes
 * into handlers, and updateUI refreshes all of them when the caret moves or the undo or redo stack
 * changes. attach must come before the popup, group toolbars or command execution can be used;
 * docListener moves the caret and undo hooks onto a new document when the editor's document is
 * replaced.
 */
package rus.sketchpad.gui.components.editors.tex;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.valtenix.command.CommandGroup;
import org.valtenix.command.ExclusiveFrontableGroup;
import org.valtenix.command.FrontableCommandGroup;
import org.valtenix.command.LoadException;
import org.valtenix.command.ToggleVetoException;
import org.valtenix.command.Face;
import org.valtenix.command.CommandManager;
import org.valtenix.command.ToggleCommand;
import org.w3c.dom.Document;

import app.UiUtils;
import app.resource.FileFilters;
import app.undo.TransactionListener;
import filter.Filter;
import rus.sketchpad.global.IApplicationGlobal;
import rus.sketchpad.global.SketchpadApplication;
import rus.sketchpad.gui.LocaleManager;
import rus.sketchpad.gui.commands.CommandSettings;
import rus.sketchpad.gui.components.FontsUtils;
import rus.sketchpad.gui.components.colorchooser.ColorBarIcon;
import rus.sketchpad.gui.components.colorchooser.SolidColorIcon;
import rus.sketchpad.gui.components.editors.EditorComponent;
import rus.sketchpad.gui.components.editors.InlineEditor;
import rus.sketchpad.gui.components.editors.TextIcon;
import rus.sketchpad.gui.components.editors.UpdatableUi;
import rus.sketchpad.gui.text.editor.Caret2;
import rus.sketchpad.gui.text.editor.TextCursor;
import rus.sketchpad.gui.text.editor.UndoManager2;
import rus.sketchpad.gui.text.flavours.text.structure.Placeholder;
import rus.sketchpad.gui.text.format.FontFormat;
import rus.sketchpad.gui.text.format.Format2;
import rus.sketchpad.gui.text.format.FormatParameter;
import rus.sketchpad.gui.text.format.PercentOffset;
import rus.sketchpad.gui.text.ui.RawTextPane;
import rus.sketchpad.gui.text.ui.editorActions.InsertRefAction;
import rus.sketchpad.gui.text.ui.editorActions.TeXAction;
import rus.sketchpad.helpers.ColorPalette;
import rus.sketchpad.helpers.IoUtils;
import rus.sketchpad.storage.StorageValues;
import rus.sketchpad.view.ErrorReporter;
import tex.EditorBox;
import tex.Formula;
import tex.Visitor;

public class TeXEditorHelper implements InlineEditor {
	private static final Log log = LogFactory.getLog(TeXEditorHelper.class);
	/**
	 * Size of the larger swatch used on the "menu" face of each color command; the other faces
	 * take their size from the color group's default icon.
	 */
	private static final int POPUP_ICON_HEIGHT = 15;
	private static final int POPUP_ICON_WIDTH = 70;

	protected static final ResourceBundle BUNDLE =
		LocaleManager.getBundle("rus/sketchpad/gui/components/editors/tex/editor");
	protected static final String COMMANDS_URL =
		"/rus/sketchpad/gui/components/editors/tex/editor-commands.xml";

	/**
	 * Parsed once per class and shared by every helper instance, each of which loads it into its
	 * own CommandManager.
	 */
	private static final Document COMMANDS_DOC;

	static {
		// A missing or malformed command resource throws here, so the class fails to initialize
		// and no helper can be created.
		try {
			InputStream in =
				TeXEditorHelper.class.getResourceAsStream(COMMANDS_URL);
			COMMANDS_DOC =
				DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
					in);
		} catch (Exception e) {
			log.error("Can't load commands", e);
			throw new RuntimeException("Can't load commands", e);
		}
	}

	/**
	 * Each non-whitespace character of this bundle string becomes one symbol-insert command;
	 * whitespace characters are skipped.
	 */
	protected static final String SYMBOLS = BUNDLE.getString("symbols");
	public static final String SYMBOLS_GROUP = "special-symbols";
	public static final String INSERT_SYMBOL = "insert-symbol";

	public static final String FOREGROUND_COLORS = "foreground-colors";

	public static final String FOREGROUND_COLOR = "foreground-color";

	public static final String INSERT_IMAGE = "insert-image";

	protected RawTextPane editor;
	/**
	 * Created in a field initializer, so it already exists when the instance initializer below
	 * configures and loads it.
	 */
	private final CommandManager commandManager = new CommandManager(this);
	protected JToolBar toolbar;
	protected JPopupMenu popup;
	protected static final Color[] COLORS = new Color[] { Color.BLACK,
			Color.BLUE, Color.RED, Color.YELLOW, Color.GREEN, Color.PINK,
			Color.CYAN, Color.WHITE, Color.ORANGE };
	/**
	 * The current palette; setColors replaces both lists and rebuilds the color group from them.
	 */
	protected Iterable colorsDefault = Arrays.asList(COLORS);
	protected Iterable colorsUser = Collections.EMPTY_LIST;
	/**
	 * Shows the popup on both press and release because Swing reports the popup trigger on
	 * different events depending on the platform. getPopupMenu throws if the helper is not
	 * attached.
	 */
	protected final MouseAdapter popupMenuHandler = new MouseAdapter() {
		public void mouseReleased(MouseEvent e) {
			if (e.isPopupTrigger()) {
				getPopupMenu().show(e.getComponent(), e.getX(), e.getY());
			}
		}

		public void mousePressed(MouseEvent e) {
			if (e.isPopupTrigger()) {
				getPopupMenu().show(e.getComponent(), e.getX(), e.getY());
			}
		}
	};
	/**
	 * Every UpdatableUi that updateUI refreshes; it holds command objects and separate updater
	 * objects such as PropertyToggleUpdater.
	 */
	private final Collection handlers = new ArrayList();
	private final ChangeListener caretListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			updateUI();
		}
	};

	/**
	 * Only changes to the undo or redo stack refresh the commands; opening and closing a
	 * transaction do nothing.
	 */
	private final TransactionListener undoListener = new TransactionListener() {
		public void transactionOpened() {

		}

		public void transactionClosed() {

		}

		public void undoStackChanged() {
			updateUI();
		}

		public void redoStackChanged() {
			updateUI();
		}
	};
	/**
	 * On a "document" property change, the listeners are removed from the old caret and undo
	 * manager before both references are replaced, so no stale object keeps calling updateUI.
	 */
	private final PropertyChangeListener docListener =
		new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				if (caret != null)
					caret.removeChangeListener(caretListener);
				if (undoManager != null)
					undoManager.removeListener(undoListener);

				caret = editor.getEditorCaret();
				undoManager = editor.getDocument().getUndoManager();

				caret.addChangeListener(caretListener);
				undoManager.addListener(undoListener);

				updateUI();
			}
		};
	/**
	 * The caret and undo manager currently being listened to; both stay null until attach or a
	 * document change sets them.
	 */
	private Caret2 caret;
	private UndoManager2 undoManager;

	{
		// Runs at construction: the factories and the bundle must be set before load, and load
		// must finish before initCommands, which looks up the groups the XML defines.
		commandManager.setGroupMemberFactory(new org.valtenix.command.DropDownGroupMemberFactory());
		CommandSettings settings =
			new CommandSettings(new Insets(0, 0, 0, 0), false, true);
		commandManager.setToolbarFactory(settings);
		commandManager.setButtonFactory(settings);
		commandManager.setResourceBundle(BUNDLE);
		try {
			commandManager.load(COMMANDS_DOC, LocaleManager
				.getDefault());
		} catch (LoadException e) {
			throw new RuntimeException(e);
		}
		initCommands();
	}

	/**
	 * Commands with an id are exported; anonymous ones are not. The provider that keeps the UI up
	 * to date may be the command itself or a separate updater.
	 */
	private void register(org.valtenix.command.ActionCommand action, UpdatableUi provider) {
		if (!action.isAnonymous())
			action.export();
		handlers.add(provider);
	}

	/**
	 * Builds every command the helper offers and registers its updater, then fills the
	 * font-family, font-size, symbol and color groups.
	 */
	private void initCommands() {
		// Plain editing commands; each updates itself by copying the enabled state of the editor
		// action with the same id.
		for (String command : "copy cut paste undo redo select-all"
			.split(" ")) {
			ActionCommand actioncommand =
				new ActionCommand(commandManager, command);
			register(actioncommand, actioncommand);
		}

		{
			// Style toggles leave their enabled state alone; PropertyToggleUpdater sets their
			// selected state from the selection format.
			ToggleActionCommand actioncommand =
				new ToggleActionCommand(commandManager, "font-bold");
			register(actioncommand, new PropertyToggleUpdater(
				FontFormat.BOLD, false, actioncommand));
		}
		{
			ToggleActionCommand actioncommand =
				new ToggleActionCommand(commandManager, "font-italic");
			register(actioncommand, new PropertyToggleUpdater(
				FontFormat.ITALIC, false, actioncommand));
		}
		{
			ToggleActionCommand actioncommand =
				new ToggleActionCommand(commandManager, "font-underline");
			register(actioncommand, new PropertyToggleUpdater(
				FontFormat.UNDERLINE, false, actioncommand));

		}

		{
			// Enabled only when neither end of the selection already has a non-trivial offset.
			ActionCommand actioncommand =
				new ActionCommand(commandManager, "text-fake-subscript");
			register(actioncommand, new FormatEnabledUpdater(actioncommand));
		}

		{
			ActionCommand actioncommand =
				new ActionCommand(commandManager, "text-fake-superscript");
			register(actioncommand, new FormatEnabledUpdater(actioncommand));
		}

		{
			// Formula-structure and alignment commands run the editor action of the same id.
			ActionCommand actioncommand =
				new ActionCommand(commandManager, "text-mathmode");
			register(actioncommand, actioncommand);
		}
		{
			ActionCommand actioncommand =
				new ActionCommand(commandManager, "text-subscript");
			register(actioncommand, actioncommand);
		}
		{
			ActionCommand actioncommand =
				new ActionCommand(commandManager, "text-superscript");
			register(actioncommand, actioncommand);
		}
		{
			ActionCommand actioncommand =
				new ActionCommand(commandManager, "text-sqrt");
			register(actioncommand, actioncommand);
		}
		{
			ActionCommand actioncommand =
				new ActionCommand(commandManager, "text-frac");
			register(actioncommand, actioncommand);
		}

		{
			ActionCommand actioncommand =
				new ActionCommand(commandManager, "plain-brackets");
			register(actioncommand, actioncommand);
		}
		{
			ActionCommand actioncommand =
				new ActionCommand(commandManager, "curly-brackets");
			register(actioncommand, actioncommand);
		}
		{
			ActionCommand actioncommand =
				new ActionCommand(commandManager, "square-brackets");
			register(actioncommand, actioncommand);
		}
		{
			ActionCommand actioncommand =
				new ActionCommand(commandManager, "vector");
			register(actioncommand, actioncommand);
		}

		{
			ActionCommand actioncommand =
				new ActionCommand(commandManager, "overline");
			register(actioncommand, actioncommand);
		}
		{
			ActionCommand actioncommand =
				new ActionCommand(commandManager, "align-left");
			register(actioncommand, actioncommand);
		}
		{
			ActionCommand actioncommand =
				new ActionCommand(commandManager, "align-right");
			register(actioncommand, actioncommand);
		}
		{
			ActionCommand actioncommand =
				new ActionCommand(commandManager, "align-center");
			register(actioncommand, actioncommand);
		}

		// Image insertion is added only when an application instance exists and it is in editor
		// mode.
		IApplicationGlobal application = SketchpadApplication.getApplication();

		if (application!=null)
			if (application.getModeSettings().isEditorMode()) {
				ImageInsertCommand image_insert_command =
					new ImageInsertCommand(commandManager);
				register(image_insert_command, image_insert_command);
			}

		// font families
		ExclusiveFrontableGroup fontFamilies = (ExclusiveFrontableGroup)
			commandManager.getGroup("font-families");
		{
			// A null family stands for the default font: executing it does nothing, and its
			// updateUI compares null with the caret's font name through nullSafeEquals.
			FontFamilyCommand cmd =
				new FontFamilyCommand(commandManager, null);
			Face face =
				cmd.getDefaultFace(true);
			face.setText(BUNDLE.getString("default-font-used"));
			face.setIcon(fontFamilies.getDefaultFace().getIcon());
			// The client property is set to "false" so the text label still shows alongside the
			// shared group icon.
			face.putClientProperty("icon-overwrites-text", "false");
			fontFamilies.add(cmd, false);
			register(cmd, cmd);
		}
		for (Font f : (List<Font>) FontsUtils.fonts()) {
			FontFamilyCommand cmd =
				new FontFamilyCommand(commandManager, f.getName());
			Face face = cmd.getDefaultFace(true);
			face.setText(FontsUtils._remap(f));
			face.setIcon(fontFamilies.getDefaultFace().getIcon());
			face.putClientProperty("icon-overwrites-text", "false");
			fontFamilies.add(cmd, false);
			register(cmd, cmd);
		}
		// The drop-down GUI is rebuilt once, after all family commands have been added.
		fontFamilies.rebuildGui();

		// font sizes
		ExclusiveFrontableGroup fontSizes = (ExclusiveFrontableGroup)
			commandManager.getGroup("font-sizes");
		{
			// Size -1 marks the default entry: handleExecute ignores sizes that are not positive,
			// and updateUI selects this entry when the caret format has no font size.
			FontSizeCommand cmd =
				new FontSizeCommand(commandManager, -1);
			Face face =
				cmd.getDefaultFace(true);
			face.setText(BUNDLE.getString("default-font-size-used"));
			face.setIcon(fontSizes.getDefaultFace().getIcon());
			face.putClientProperty("icon-overwrites-text", "false");
			fontSizes.add(cmd, false);
			register(cmd, cmd);
		}
		// One command per size in FONT_SIZES, labelled with the number itself, for example "12".
		for (int size : FontsUtils.FONT_SIZES) {
			FontSizeCommand cmd =
				new FontSizeCommand(commandManager, size);
			Face face =
				cmd.getDefaultFace(true);
			face.setText(String.valueOf(size));
			face.setIcon(fontSizes.getDefaultFace().getIcon());
			face.putClientProperty("icon-overwrites-text", "false");
			fontSizes.add(cmd, false);
			register(cmd, cmd);
		}
		fontSizes.rebuildGui();

		// special symbols
		Font symbolFont = FontsUtils.defaultAntiqua(Font.PLAIN, 16.0f);
		FrontableCommandGroup group = (FrontableCommandGroup)
			commandManager.getGroup(SYMBOLS_GROUP);
		// The group's default icon supplies the width and height of each character icon, so symbol
		// buttons match the group button.
		Icon icon = group.getDefaultFace().getIcon();
		String description = group.getDefaultFace().getDescription();
		for (int i = 0; i < SYMBOLS.length(); i++) {
			char c = SYMBOLS.charAt(i);
			if (!Character.isWhitespace(c)) {
				SymbolInsertCommand cmd =
					new SymbolInsertCommand(commandManager, c);
				Face face = cmd.getDefaultFace(true);
				face.setDescription(description);
				face.setIcon(
					new TextIcon(c, symbolFont, icon.getIconWidth(), icon
						.getIconHeight()));
				group.add(cmd);
				// Symbol commands are created without an id, so they are added to handlers
				// directly and not exported.
				handlers.add(cmd);
			}
		}
		// colors
		setColors(colorsDefault, colorsUser);

	}

	/**
	 * Refreshes every registered handler in the order it was added.
	 */
	private void updateUI() {
		for (Iterator it = handlers.iterator(); it.hasNext();) {
			UpdatableUi provider = (UpdatableUi) it.next();
			provider.updateUI();
		}
	}



	/**
	 * Casts the component to RawTextPane, so only that pane type can be attached. The caret is
	 * hooked at once; the undo manager is hooked by docListener when the document property
	 * changes.
	 */
	public void attach(EditorComponent editor) {
		this.editor = (RawTextPane) editor.getComponent();

		
		bindAdditionalActions();
		
		this.editor.addPropertyChangeListener("document", docListener);
		caret = this.editor.getEditorCaret();
		if (caret != null)
			caret.addChangeListener(caretListener);
	}

	public void setObjectFilter(Filter objectFilter) {

	}

	/**
	 * Binds shortcut keys to action names in the editor's input map and adds the symbol,
	 * foreground-color and object-reference actions that the commands invoke by name.
	 */
	private void bindAdditionalActions() {
		ActionMap mainActionMap = editor.getActionMap();
		InputMap inputMap = editor.getInputMap();
		inputMap.put(KeyStroke.getKeyStroke("control B"), "font-bold");
		inputMap.put(KeyStroke.getKeyStroke("control I"), "font-italic");
		inputMap.put(KeyStroke.getKeyStroke("control U"), "font-underline");
		inputMap.put(KeyStroke.getKeyStroke("control X"), "cut");
		inputMap.put(KeyStroke.getKeyStroke("control C"), "copy");
		inputMap.put(KeyStroke.getKeyStroke("control V"), "paste");
		inputMap.put(KeyStroke.getKeyStroke("control Z"), "undo");
		inputMap.put(KeyStroke.getKeyStroke("control Y"), "redo");
		mainActionMap.put(INSERT_SYMBOL, new InsertSymbolAction());
		mainActionMap.put("foreground-color", new ForegroundAction(
			"foreground-color"));
		mainActionMap.put("insert-object-ref",
			new InsertRefAction("insert-object-ref"));
	}

	/**
	 * Removes the popup mouse handler and every listener this helper added. The editor reference
	 * is kept.
	 */
	public void detach() {
		detachPopup();
		this.editor.removePropertyChangeListener("document", this.docListener);
		if (caret != null)
			caret.removeChangeListener(caretListener);
		if (undoManager != null)
			undoManager.removeListener(undoListener);
	}

	/**
	 * Builds the shared toolbar on first call and returns the same one afterwards; createToolBar
	 * builds a new one on every call.
	 */
	public JToolBar getSharedToolBar() {
		if (toolbar == null) {
			toolbar = createToolbar(commandManager);
		}
		return toolbar;
	}

	public JToolBar createToolBar() {
		return createToolbar(commandManager);
	}

	/**
	 * Builds a toolbar from any group loaded from the command XML; throws if the helper is not
	 * attached.
	 */
	public JToolBar createToolBar(String group) {
		checkAttached();
		return commandManager.getGroup(group)
			.createToolBar();
	}

	/**
	 * Builds the popup lazily once and reuses it.
	 */
	public JPopupMenu getPopupMenu() {
		checkAttached();
		if (this.popup == null)
			this.popup = createPopup();
		return this.popup;
	}

	/**
	 * Calling getPopupMenu first makes an unattached helper throw before the mouse handler is
	 * added.
	 */
	public void attachPopup() {
		getPopupMenu();
		getComponent().addMouseListener(this.popupMenuHandler);
	}

	public void detachPopup() {
		this.editor.removeMouseListener(this.popupMenuHandler);
	}

	public void flushUndo() {

	}

	public JComponent getComponent() {
		return this.editor;
	}

	/**
	 * The action command is the action's own NAME value. Keyboard focus goes back to the editor
	 * only when it is editable and enabled.
	 */
	public void invokeAction(String name) {
		Action action = this.editor.getActionMap().get(name);
		if (action == null)
			log.error("No action for '" + name + "'");
		else {
			action.actionPerformed(new ActionEvent(this.editor,
				ActionEvent.ACTION_PERFORMED, (String) action
					.getValue(Action.NAME), EventQueue
					.getMostRecentEventTime(), UiUtils.getCurrentEventModifiers()));
			if (this.editor.isEditable() && this.editor.isEnabled())
				this.editor.requestFocusInWindow();
		}
	}

	/**
	 * Passes param as the action command, which is how colors, symbols, font names, sizes and
	 * image ids reach the editor actions.
	 */
	public void invokeAction(String name, String param) {
		Action action = editor.getActionMap().get(name);
		if (action == null)
			log.error("No action for '" + name + "'");
		else {
			action.actionPerformed(new ActionEvent(editor,
				ActionEvent.ACTION_PERFORMED, param, EventQueue
					.getMostRecentEventTime(), UiUtils.getCurrentEventModifiers()));
			if (editor.isEditable() && editor.isEnabled())
				editor.requestFocusInWindow();
		}
	}

	public void setPalette(ColorPalette palette) {
		setColors(palette.getDefaultColors(), palette.getUserColors());
	}

	public void insertReference(String objectId) {
		invokeAction("insert-object-ref", objectId);
	}

	/**
	 * Walks the whole formula tree, so if two placeholders share an id the last one visited wins;
	 * returns null when none matches. The one-element array lets the anonymous visitor store its
	 * result.
	 */
	public Placeholder findPlaceholder(final String id) {
		Formula docuement = (Formula) this.editor.getDocument();
		final Placeholder[] result = new Placeholder[1];
		docuement.getRoot().accept(new Visitor.DefaultVisitor() {
			public void placeholder(Placeholder placeholder) {
				String placeholderId = placeholder.id();
				if (id.equals(placeholderId)) {
					result[0] = placeholder;
				}
			}
		});
		return result[0];
	}

	/**
	 * Makes sure the shared toolbar is built before the "popup" group is turned into a menu.
	 */
	protected JPopupMenu createPopup() {
		getSharedToolBar();
		return commandManager.getGroup("popup")
			.createPopupMenu();
	}

	/**
	 * Wraps any failure while building the toolbar in an unchecked exception; the toolbar itself
	 * is made non-focusable.
	 */
	protected JToolBar createToolbar(CommandManager manager) {
		try {
			JToolBar toolbar = manager.getGroup("toolbar").createToolBar();
			toolbar.setFocusable(false);
			return toolbar;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	protected void checkAttached() {
		if (this.editor == null)
			throw new IllegalStateException("Helper is not attached");
	}

	/**
	 * Clears the color group and adds one command per default color, then a separator and the user
	 * colors only if the user list is non-empty. With the nine built-in colors and no user colors,
	 * the group ends up with nine commands and no separator.
	 */
	protected void setColors(Iterable colorsDefault, Iterable colorsUser) {
		this.colorsDefault = colorsDefault;
		this.colorsUser = colorsUser;
		FrontableCommandGroup group = (FrontableCommandGroup)
			commandManager.getGroup(FOREGROUND_COLORS);
		Icon icon = group.getDefaultFace().getIcon();
		String description = group.getDefaultFace().getDescription();
		group.reset(false);
		for (Iterator it = colorsDefault.iterator(); it.hasNext();) {
			Color color = (Color) it.next();
			createColorCommand(group, color, icon, description);
		}
		if (colorsUser.iterator().hasNext()) {
			group.addSeparator(false);
			for (Iterator it = colorsUser.iterator(); it.hasNext();) {
				Color color = (Color) it.next();
				createColorCommand(group, color, icon, description);
			}
		}
		group.rebuildGui();
	}

	/**
	 * Sets up several faces for one color: the default face is a small swatch sized like the group
	 * icon. "menu" builds on it with a 70x15 swatch, "popup" builds on "menu", "dropdown" reuses
	 * the small swatch, and "dropdown-front" shows the group icon with a color bar.
	 */
	private void createColorCommand(FrontableCommandGroup group, Color color,
			Icon icon, String description) {
		ForegroundColorCommand cmd =
			new ForegroundColorCommand(commandManager, color);
		handlers.add(cmd);
		Face face = cmd.getDefaultFace(true);
		Icon colorIcon =
			SolidColorIcon.createDoubleBordered(color, icon.getIconWidth(),
				icon.getIconHeight(), 0);
		face.setIcon(colorIcon);
		face.setDescription(description);
		Face menu_face =
			cmd.getFace("menu", true);
		menu_face.setExtendsId(face.getId());
		menu_face.setIcon(SolidColorIcon.createDoubleBordered(color,
			POPUP_ICON_WIDTH, POPUP_ICON_HEIGHT, 0));
		cmd.getFace("popup", true).setExtendsId(menu_face.getId());
		cmd.getFace("dropdown", true).setIcon(colorIcon);
		Face dropdown_face =
			cmd.getFace("dropdown-front", true);
		dropdown_face.setExtendsId(face.getId());
		dropdown_face.setIcon(ColorBarIcon.createFrontColorIcon(icon, color, 14,
			4, 5));
		group.add(cmd, false);
	}

	/**
	 * Applies a foreground color parsed from the action command, but only when the event comes
	 * from the editor itself. Color.decode accepts forms such as "#0000FF" or "0x0000FF"; text it
	 * cannot parse gives the look-and-feel error feedback instead of a format change.
	 */
	protected static class ForegroundAction extends TeXAction {
		public ForegroundAction(String name) {
			super(name);
		}

		public void actionPerformed(ActionEvent e) {
			RawTextPane editor = getEditor(e);
			if (editor != null) {
				Color color = null;
				if (e != null && e.getSource() == editor) {
					String new_text = e.getActionCommand();
					try {
						color =
							Color.decode(new_text);
					} catch (NumberFormatException ex) {
						color = null;
					}
				}
				if (color != null) {
					FontFormat format = new FontFormat();
					format.setForegroundColour(color);
					editor.getEditorCaret().getAssociatedCursor().setFormat(format);
				} else
					UIManager.getLookAndFeel()
						.provideErrorFeedback(editor);
				editor.requestFocus();
			}
		}

	}

	/**
	 * Forwards the same event to the editor's insert-text action, so the action command text, such
	 * as a single symbol character, is inserted. It reports itself as always enabled.
	 */
	protected static class InsertSymbolAction extends TeXAction {
		public InsertSymbolAction() {
			super(INSERT_SYMBOL);
		}

		public void actionPerformed(ActionEvent e) {
			RawTextPane editor = getEditor(e);
			editor.getActionMap().get(RawTextPane.INSERT_TEXT_ACTION).actionPerformed(e);
			editor.requestFocus();
		}

		public boolean isEnabled() {
			return true;
		}
	}

	/**
	 * Logs a warning and returns null when the editor has no action with this id.
	 */
	protected Action getAction(String id) {
		Action action = getComponent().getActionMap().get(id);
		if (action == null)
			log.warn("Action '" + id + "' not found");
		return action;
	}

	/**
	 * Runs the editor action whose name equals this command's id. Being added to a frontable group
	 * registers it there, and being removed unregisters it. updateUI copies the action's enabled
	 * state; anonymous commands skip this because they have no id to look up.
	 */
	protected class ActionCommand extends org.valtenix.command.ActionCommand implements
			UpdatableUi {
		public ActionCommand(CommandManager commandManager) {
			super(commandManager);
		}

		public ActionCommand(CommandManager commandManager, String id) {
			super(commandManager, id);
		}

		public void addNotify(CommandGroup group) {
			super.addNotify(group);
			if (group instanceof FrontableCommandGroup)
				((FrontableCommandGroup) group).registerCommand(this);
		}

		public void removeNotify(CommandGroup group) {
			super.removeNotify(group);
			if (group instanceof FrontableCommandGroup)
				((FrontableCommandGroup) group).unregisterCommand(this);
		}

		protected void handleExecute() {
			invokeAction(getId());
		}

		public void updateUI() {
			if (!isAnonymous()) {
				Action action = getAction(getId());
				setEnabled(action.isEnabled());
			}
		}
	}

	/**
	 * Selection changes are not handled here, so the toggle's selected state comes only from its
	 * updater. After running the action it refreshes its enabled state straight away.
	 */
	protected class ToggleActionCommand extends ToggleCommand implements
			UpdatableUi {
		public ToggleActionCommand(CommandManager commandManager, String id) {
			super(commandManager, id);
		}

		protected void handleSelection(boolean newSelectedState)
			throws ToggleVetoException {

		}

		public void addNotify(CommandGroup group) {
			super.addNotify(group);
			if (group instanceof FrontableCommandGroup)
				((FrontableCommandGroup) group).registerCommand(this);
		}

		public void removeNotify(CommandGroup group) {
			super.removeNotify(group);
			if (group instanceof FrontableCommandGroup)
				((FrontableCommandGroup) group).unregisterCommand(this);
		}

		protected void handleExecute() {
			invokeAction(getId());
			updateUI();
		}

		public void updateUI() {
			if (!isAnonymous()) {
				Action action = getAction(getId());
				setEnabled(action.isEnabled());
			}
		}
	}

	/**
	 * Sends its character as the parameter of the insert-symbol action. Created anonymous, it
	 * inherits an updateUI that leaves its enabled state alone.
	 */
	public class SymbolInsertCommand extends ActionCommand {
		private final char symbol;

		public SymbolInsertCommand(CommandManager commandManager, String id,
				char c) {
			super(commandManager, id);
			this.symbol = c;
		}

		public SymbolInsertCommand(CommandManager commandManager, char c) {
			super(commandManager);
			this.symbol = c;
		}

		protected void handleExecute() {
			invokeAction(INSERT_SYMBOL, String.valueOf(symbol));
		}
	}

	/**
	 * Selects the toggle when the selection format, with the editor's default format as fallback,
	 * holds Boolean.TRUE for the property; a missing or non-true value counts as false, and invert
	 * flips the result. Nothing changes while the command is disabled or the editor is missing,
	 * disabled or read-only.
	 */
	public class PropertyToggleUpdater implements UpdatableUi {
		private final FormatParameter property;
		private final boolean invert;
		private final ToggleCommand command;

		public PropertyToggleUpdater(FormatParameter property,
				boolean invert, ToggleCommand command) {
			this.property = property;
			this.invert = invert;
			this.command = command;
		}

		public void updateUI() {
			if (command.isEnabled())
				if (editor != null && editor.isEnabled()
					&& editor.isEditable()) {
					TextCursor cursor =
						editor.getEditorCaret().getAssociatedCursor();
					Format2 format =
						cursor.getSelectionFormat(
							editor.defaultFormat());
					boolean value =
						Boolean.TRUE.equals(format.getValue(property));
					if (invert)
						command.setSelected(!value);
					else
						command.setSelected(value);
				}
		}
	}

	/**
	 * Casts the cursor to EditorBox and reads the block format at both ends of the selection. The
	 * command is enabled only if each end has no offset or a trivial PercentOffset; a non-trivial
	 * offset at either end disables it.
	 */
	public class FormatEnabledUpdater implements UpdatableUi {
		private final ActionCommand command;

		public FormatEnabledUpdater(ActionCommand command) {
			this.command = command;
		}

		public void updateUI() {
			if (null == editor) {
				return;
			}
			
			if (editor.isEnabled() && editor.isEditable()) {
				TextCursor cursor = editor.getEditorCaret().getAssociatedCursor();
				Format2 startFormat = ((EditorBox) cursor).getSelectionStart().block.getFormat();
				Format2 finalFormat = ((EditorBox) cursor).getSelectionEnd().block.getFormat();
				boolean startFormatEnabled =
					!startFormat.hasValue(FontFormat.offset)
						|| ((PercentOffset) startFormat
							.getValue(FontFormat.offset)).isTrivial();
				boolean endFormatEnabled =
					!finalFormat.hasValue(FontFormat.offset)
						|| ((PercentOffset) finalFormat
							.getValue(FontFormat.offset)).isTrivial();
				command
					.setEnabled(startFormatEnabled && endFormatEnabled);
			}
		}
	}

	/**
	 * When the caret format has size 12, only the 12 entry is selected. With no size in the
	 * format, only the default entry (size -1 or below) is selected.
	 */
	public final class FontSizeCommand extends ToggleCommand implements UpdatableUi {
		private final int fontSize;

		public FontSizeCommand(CommandManager commandManager, int fontSize) {
			super(commandManager);
			this.fontSize = fontSize;
		}

		public FontSizeCommand(CommandManager commandManager, String id,
				int fontSize) {
			super(commandManager, id);
			this.fontSize = fontSize;
		}

		protected void handleExecute() {
			if (fontSize > 0)
				invokeAction(
					"font-size", String.valueOf(fontSize));    
		}

		protected void handleSelection(boolean newSelectedState)
			throws ToggleVetoException {
		}

		public void updateUI() {
			Integer selected =
				(Integer) editor.getEditorCaret().getFormat().getValue(
					FontFormat.FONT_SIZE);
			boolean isDeclaredSelected =
				selected != null && fontSize == selected.intValue();
			if (selected != null) {
				setSelected(isDeclaredSelected);
			} else {
				if (fontSize <= 0)
					setSelected(true);
				else
					setSelected(false);
			}
		}
	}

	/**
	 * Selected when its family equals the caret format's FONT_NAME; the null default entry runs no
	 * action.
	 */
	public final class FontFamilyCommand extends ToggleCommand implements
			UpdatableUi {
		private final String fontFamily;

		public FontFamilyCommand(CommandManager commandManager, String id,
				String fontFamily) {
			super(commandManager, id);
			this.fontFamily = fontFamily;
		}

		public FontFamilyCommand(CommandManager commandManager,
				String fontFamily) {
			super(commandManager);
			this.fontFamily = fontFamily;
		}

		protected void handleExecute() {
			if (fontFamily != null) {
				invokeAction("font-family", fontFamily);

			}
		}

		protected void handleSelection(boolean newSelectedState)
			throws ToggleVetoException {
		}

		public void updateUI() {
			String currentFontFamily =
				(String) editor.getEditorCaret().getFormat().getValue(
					FontFormat.FONT_NAME);
			if (IoUtils.nullSafeEquals(fontFamily, currentFontFamily))
				setSelected(true);
			else
				setSelected(false);
		}
	}

	/**
	 * Formats its color with StorageValues.formatColor and passes the text as the foreground-color
	 * parameter, which ForegroundAction decodes with Color.decode.
	 */
	public class ForegroundColorCommand extends ActionCommand {
		private final Color color;

		public ForegroundColorCommand(CommandManager commandManager, String id,
				Color color) {
			super(commandManager, id);
			this.color = color;
		}

		public ForegroundColorCommand(CommandManager commandManager, Color color) {
			super(commandManager);
			this.color = color;
		}

		protected void handleExecute() {
			String text = StorageValues.formatColor(color, false);
			invokeAction(FOREGROUND_COLOR, text);
		}
	}

	/**
	 * Asks the user for an image file, checks that it loads, stores it in the workbook's
	 * multimedia store and inserts the returned id through the insert-image action. An invalid
	 * image shows an error and inserts nothing.
	 */
	public final class ImageInsertCommand extends org.valtenix.command.ActionCommand implements
			UpdatableUi {
		private final MediaTracker tracker = new MediaTracker(new JPanel());

		public ImageInsertCommand(CommandManager commandManager) {
			super(commandManager, INSERT_IMAGE);
		}

		protected void handleExecute() {
			final JFileChooser chooser = new JFileChooser();
			chooser.setDialogType(JFileChooser.OPEN_DIALOG);
			chooser.setAcceptAllFileFilterUsed(true);

			FileFilter filter =
				FileFilters.imageFilter(BUNDLE.getString("all-image-files-filter"));

			chooser.setFileFilter(filter);

			int returnValue = chooser.showOpenDialog(editor);
			if (returnValue == JFileChooser.APPROVE_OPTION) {
				File file = chooser.getSelectedFile();
				Image image = Toolkit.getDefaultToolkit()
					.createImage(file.getAbsolutePath());
				if (!isValidImage(image)) {
					ErrorReporter.showError(
						BUNDLE
							.getString("image-is-not-valid"));
					return;
				}
				String id = SketchpadApplication.getApplication().getWorkbook().getMultimediaStore().storeImage(image);
				invokeAction(INSERT_IMAGE, id);
			}
		}

		/**
		 * Blocks until the tracker finishes loading the image, waiting again after each interrupt.
		 * The finally block removes the image from the shared tracker even if waiting throws.
		 * Returns false when the tracker reports an error.
		 */
		private boolean isValidImage(Image image) {
			tracker.addImage(image, 0);
			boolean hasError = true;
			try {
				while (true) {
					try {
						tracker.waitForAll();
						break;
					} catch (InterruptedException e) {
						;
					}
				}
				hasError = tracker.isErrorAny();
			} finally {
				tracker.removeImage(image);
			}
			return !hasError;
		}

		/**
		 * Copies the enabled state of the editor's insert-image action.
		 */
		public void updateUI() {
			if (!isAnonymous()) {
				Action action = getAction(getId());
				setEnabled(action.isEnabled());
			}
		}
	}
}
