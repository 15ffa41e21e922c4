/*
 * Builds the formatting commands, toolbar and popup menu for an inline rich-text editor, and sends
 * each command to the action of the same name in the attached text component's ActionMap. The
 * constructor loads command definitions, parsed once from an XML resource, into a CommandManager.
 * It then creates one command per action name plus per-symbol and per-color commands, keeping them
 * all in one shared list. attach must run before most public methods: it stores the
 * JTextComponent, wires the undo and document listeners, and binds undo/redo and style keystrokes.
 * Caret moves and document edits refresh every command's enabled state while the updateInProcess
 * flag is raised; the font combo listeners check that flag.
 */
package rus.sketchpad.gui.components.editors;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.JTextComponent;
import javax.swing.text.Keymap;
import javax.swing.undo.UndoManager;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.valtenix.command.FrontableCommandGroup;
import org.valtenix.command.LoadException;
import org.valtenix.command.ToggleVetoException;
import org.valtenix.command.Command;
import org.valtenix.command.Face;
import org.valtenix.command.ActionCommand;
import org.valtenix.command.CommandManager;
import org.valtenix.command.ToggleCommand;
import org.w3c.dom.Document;

import app.UiUtils;
import rus.sketchpad.gui.LocaleManager;
import rus.sketchpad.gui.commands.CommandSettings;
import rus.sketchpad.gui.components.BaseDropDownButton;
import rus.sketchpad.gui.components.FontsListBox;
import rus.sketchpad.gui.components.FontsUtils;
import rus.sketchpad.gui.components.colorchooser.ColorBarIcon;
import rus.sketchpad.gui.components.colorchooser.SolidColorIcon;
import rus.sketchpad.gui.dialogs.AbstractCallbackDialog;
import rus.sketchpad.gui.dialogs.DialogCloseListener;
import rus.sketchpad.global.SketchpadApplication;
import rus.sketchpad.helpers.ColorPalette;
import rus.sketchpad.storage.StorageValues;
import rus.sketchpad.view.ObjectFormatters;

import richtext.NamesResolver;
import app.colors.NullNamesResolver;

import filter.Filter;
import filter.TrueFilter;

public abstract class TextEditorHelper implements InlineEditor {

  private static final Log log = LogFactory.getLog(TextEditorHelper.class);

  /**
   * Size of the larger color swatch used for the "menu" face of each color command; the other
   * faces take their size from the color group's default icon.
   */
  public static final int POPUP_ICON_HEIGHT = 15;
  public static final int POPUP_ICON_WIDTH = 70;

  /**
   * Supplies command labels to the CommandManager, the symbols string and the file chooser's
   * filter description.
   */
  protected static final ResourceBundle BUNDLE =
      LocaleManager.getBundle("rus/sketchpad/gui/components/editors/editor");

  protected static final String COMMANDS_URL =
      "/rus/sketchpad/gui/components/editors/editor-commands.xml";

  /**
   * Parsed once per class load and shared by every instance; each constructor loads it into its
   * own CommandManager.
   */
  private static final Document COMMANDS_DOC;
  static {
    try {
      // If the resource is absent, the stream is null and parse throws; rethrowing makes class
      // initialization fail, so no helper can be built without the command definitions.
      InputStream is = TextEditorHelper.class.getResourceAsStream(COMMANDS_URL);
      COMMANDS_DOC = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
    } catch (Exception e) {
      log.error("Can't load commands", e);
      throw new RuntimeException("Can't load commands", e);
    }
  }

  /**
   * Default palette, wrapped by colorsDefault and shown ahead of any user colors in the
   * foreground-color group.
   */
  protected static final Color COLORS[] = {
      Color.BLACK, Color.BLUE, Color.RED,
      Color.YELLOW, Color.GREEN,
      Color.PINK, Color.CYAN,
      Color.WHITE, Color.ORANGE,
  };

  /**
   * Each non-whitespace character of this localized string becomes one InsertSymbolCommand in the
   * special-symbols group.
   */
  protected static final String SYMBOLS = BUNDLE.getString("symbols");

  /**
   * These names serve both as command ids in the CommandManager and as keys in the editor's
   * ActionMap. EditorCommand looks up the action under its own id, so the two must match.
   */
  public static final String UNDO_NAME = "undo";
  public static final String REDO_NAME = "redo";

  public static final String FONT_BOLD = "font-bold";
  public static final String FONT_ITALIC = "font-italic";
  public static final String FONT_UNDERLINE = "font-underline";
  public static final String FONT_FAMILY = "font-family";
  public static final String FONT_SIZE = "font-size";

  public static final String ALIGN_LEFT = "left-justify";
  public static final String ALIGN_RIGHT = "right-justify";
  public static final String ALIGN_JUSTIFY = "align-justify";
  public static final String ALIGN_CENTER = "center-justify";

  public static final String TEXT_SUBSCRIPT = "text-subscript";
  public static final String TEXT_SUPERSCRIPT = "text-superscript";

  public static final String TEXT_VECTOR = "text-vector";

  /**
   * Used only as the action name invoked with an argument; it is not in getActionNames, so no
   * command of this id is created from the list.
   */
  public static final String INSERT_SYMBOL = "insert-symbol";
  public static final String SYMBOLS_GROUP = "special-symbols";

  public static final String INSERT_FORMULA = "insert-formula";
  public static final String INSERT_IMAGE = "insert-image";

  public static final String BEAUTIFY =  "beautify";

  /**
   * Group id for the color drop-down; FOREGROUND_COLOR below is the action each color command
   * invokes with its formatted color.
   */
  public static final String FOREGROUND_COLORS = "foreground-colors";
  public static final String FOREGROUND_COLOR = "foreground-color";

  /**
   * Keeps toolbar button states in step with the formatting at the caret.
   */
  protected final CaretListener caretListener = new CaretListener() {
    public void caretUpdate(CaretEvent caretEvent) {
      updateCommandsState();
    }
  };

  protected final UndoManager undoManager = new UndoManager();
  /**
   * Each document change raises updateInProcess around the refresh, so a combo box listener fired
   * during the refresh does not apply a font change back to the text.
   */
  protected final DocumentListener docListener = new DocumentListener() {
    public void changedUpdate(DocumentEvent e) {
      updateInProcess = true;
      try {
        updateCommandsState();
      } finally {
        updateInProcess = false;
      }
      printDebugInfo();
    }

    public void insertUpdate(DocumentEvent e) {
      updateInProcess = true;
      try {
        updateCommandsState();
      } finally {
        updateInProcess = false;
      }
      printDebugInfo();
    }

    public void removeUpdate(DocumentEvent e) {
      updateInProcess = true;
      try {
        updateCommandsState();
      } finally {
        updateInProcess = false;
      }
      printDebugInfo();
    }
  };

  /**
   * Both press and release are checked because which of them is the popup trigger depends on the
   * platform.
   */
  protected final MouseAdapter popupMenuHandler = new MouseAdapter() {
    @Override
    public void mouseReleased(MouseEvent e) {
      if (e.isPopupTrigger()) {
        getPopupMenu().show(e.getComponent(), e.getX(), e.getY());
      }
    }

    @Override
    public void mousePressed(MouseEvent e) {
      if (e.isPopupTrigger()) {
        getPopupMenu().show(e.getComponent(), e.getX(), e.getY());
      }
    }
  };

  /**
   * Shared by the toolbar built in createToolbar; its item listener turns a family selection into
   * a FONT_FAMILY action.
   */
  protected final FontsListBox cmbFontFamilies = new FontsListBox();

  protected final JComboBox cmbFontSizes = new JComboBox();

  /**
   * Null until attach; checkAttached throws IllegalStateException while it is null.
   */
  protected JTextComponent editor = null;

  /**
   * Both hold Color elements and are cast to Iterable<Color> in setColors; user colors start
   * empty, so no separator is added at first.
   */
  protected Iterable colorsDefault = Arrays.asList(COLORS);
  protected Iterable colorsUser = Collections.EMPTY_LIST;

  protected JToolBar toolbar;
  protected JPopupMenu popup;

  protected final CommandManager cman = new CommandManager(this);
  /**
   * Holds UpdatableUi entries only: the list commands, the symbol commands and each color command;
   * updateCommandsState refreshes them in insertion order.
   */
  protected final List commands = new ArrayList();

  /**
   * Raised while command states are refreshed or a combo selection is applied; the combo listeners
   * return early while it is true, which stops refresh-driven selection events from re-entering an
   * action.
   */
  protected transient boolean updateInProcess = false;

  /**
   * Installed in the editor's ActionMap under UNDO_NAME. Overriding isEnabled lets the undo
   * command's updateUI mirror canUndo; with nothing to undo, the look and feel gives error
   * feedback instead.
   */
  protected final AbstractAction undoAction = new AbstractAction() {
    {
      putValue(Action.NAME, UNDO_NAME);
    }

    public void actionPerformed(ActionEvent e) {
      if (undoManager.canUndo()) {
        undoManager.undo();
      } else {
        UIManager.getLookAndFeel().provideErrorFeedback(editor);
      }
    }

    public boolean isEnabled() {
      return undoManager.canUndo();
    }
  };

  /**
   * Enabled state follows canRedo, so the redo command greys out once the redo history is empty.
   */
  protected final AbstractAction redoAction = new AbstractAction() {
    {
      putValue(Action.NAME, REDO_NAME);
    }

    public void actionPerformed(ActionEvent e) {
      undoManager.redo();
    }

    public boolean isEnabled() {
      return undoManager.canRedo();
    }
  };

  /**
   * Passed to each new formula dialog; null is allowed and then leaves the dialog's own filter
   * unchanged.
   */
  protected Filter objectFilter = TrueFilter.INSTANCE;

  /**
   * Set by createFormulaDialog; InsertFormulaCommand and insertReference check it so that only one
   * visible dialog is used at a time.
   */
  protected FormulaPreviewDialog formulaDialog;

  /**
   * Factories and the bundle must be set before load so loaded commands get their buttons and
   * labels; initCommands runs last because it looks up the groups that load defines.
   */
  protected TextEditorHelper() {
    cman.setGroupMemberFactory(new org.valtenix.command.DropDownGroupMemberFactory());
    CommandSettings toolbars = new CommandSettings(new Insets(0, 0, 0, 0), false, true);
    cman.setToolbarFactory(toolbars);
    cman.setButtonFactory(toolbars);
    cman.setResourceBundle(BUNDLE);
    try {
      cman.load(COMMANDS_DOC, LocaleManager.getDefault());
    } catch (LoadException e) {
      throw new RuntimeException(e);
    }
    initCommands();
  }

  /**
   * Order matters: setupEditor hooks undo and document listeners first, the caret listener is then
   * placed, actions are bound, and a final refresh syncs command states with the new editor.
   */
  public void attach(EditorComponent cmp) {
    JTextComponent newEditor = (JTextComponent) cmp.getComponent();

    editor = newEditor;

    setupEditor(editor);

    CaretListener[] listeners = editor.getCaretListeners();

    // re-register existing listeners so that ours is notified in front of them
    for (CaretListener lst : listeners) {
      editor.removeCaretListener(lst);
    }

    editor.addCaretListener(caretListener);

    // The removed listeners are re-added after ours, in the order getCaretListeners returned them.
    for (CaretListener lst : listeners) {
      editor.addCaretListener(lst);
    }

    bindAdditionalActions(editor);

    updateCommandsState();
  }

  /**
   * Hides and drops a visible formula dialog, then removes the popup mouse handler.
   */
  public void detach() {
    if(formulaDialog!=null && formulaDialog.isVisible()) {
          formulaDialog.setVisible(false);
          formulaDialog = null;
    }
    detachPopup();
  }

  /**
   * Throws IllegalStateException before attach; invokeAction and getAction go through here, so
   * they fail the same way.
   */
  public JTextComponent getComponent() {
    checkAttached();
    return editor;
  }

  /**
   * The undo and redo actions go into the ActionMap so EditorCommand finds them by id. The bold,
   * italic and underline keystrokes only name actions, so they work only if the editor kit
   * supplies actions under those names. Redo is bound to Ctrl+R.
   */
  protected void bindAdditionalActions(JTextComponent textEditor) {
    ActionMap actionMap = textEditor.getActionMap();

    actionMap.put(UNDO_NAME, undoAction);
    actionMap.put(REDO_NAME, redoAction);

    InputMap inputMap = textEditor.getInputMap();

    inputMap.put(KeyStroke.getKeyStroke("control Z"), UNDO_NAME);
    inputMap.put(KeyStroke.getKeyStroke("control R"), REDO_NAME);
    inputMap.put(KeyStroke.getKeyStroke("control B"), FONT_BOLD);
    inputMap.put(KeyStroke.getKeyStroke("control I"), FONT_ITALIC);
    inputMap.put(KeyStroke.getKeyStroke("control U"), FONT_UNDERLINE);
  }

  /**
   * Each name becomes one command in initCommands, in this order. It is called from the
   * constructor, so a subclass override runs before that subclass's own fields are initialized.
   */
  protected String[] getActionNames() {
    return new String[]{
        DefaultEditorKit.cutAction,
        DefaultEditorKit.copyAction,
        DefaultEditorKit.pasteAction,

        UNDO_NAME, REDO_NAME,

        FONT_BOLD, FONT_ITALIC, FONT_UNDERLINE,
        ALIGN_LEFT, ALIGN_RIGHT, ALIGN_CENTER, ALIGN_JUSTIFY,
        TEXT_SUBSCRIPT, TEXT_SUPERSCRIPT, TEXT_VECTOR,
        BEAUTIFY, INSERT_FORMULA, INSERT_IMAGE,
        FONT_FAMILY, FONT_SIZE,
    };
  }

  /**
   * Builds an unnamed keymap whose parent is the current one, so unbound keys still resolve
   * through the parent. Its default action (the one that handles typed characters) is wrapped in a
   * ModifiedAction; each call adds another layer around the previous default.
   */
  public void modifyInputAction(ModifiedAction.Modifier2 modifier) {
    Keymap keymap = JTextComponent.addKeymap(null, editor.getKeymap());
    Action defAction = keymap.getDefaultAction();
    defAction = new ModifiedAction(defAction, modifier);
    keymap.setDefaultAction(defAction);
    editor.setKeymap(keymap);
  }

  public void invokeAction(String actionName) {
    UiUtils.performEditorAction(getComponent(), actionName);
  }

  public void invokeAction(String actionName, String arg) {
    UiUtils.performEditorAction(getComponent(), actionName, arg);
  }

  /**
   * Returns null and logs a warning when the editor has no action of that name.
   */
  protected Action getAction(String actionName) {
    Action a = getComponent().getActionMap().get(actionName);
    if (a == null) {
      log.warn("Action '" + actionName + "' not found");
    }
    return a;
  }

  /**
   * The flag is reset in finally, so an exception from one command's updateUI still leaves the
   * combo listeners active.
   */
  public void updateCommandsState() {
    try {
      updateInProcess = true;
      for (UpdatableUi ui : (List<UpdatableUi>) commands) {
        ui.updateUI();
      }
    } finally {
      updateInProcess = false;
    }
  }

  private void printDebugInfo() {
  }

  /**
   * Discards the whole history, then refreshes so the undo and redo commands turn disabled.
   */
  public void flushUndo() {
    undoManager.discardAllEdits();
    updateCommandsState();
  }

  /**
   * Built lazily once and reused; createToolBar() instead builds a fresh toolbar on every call.
   */
  public JToolBar getSharedToolBar() {
    if (toolbar == null) {
      toolbar = createToolbar(cman);
    }
    return toolbar;
  }

  /**
   * Builds the shared toolbar first if it does not exist yet, then creates the menu from the
   * "popup" group.
   */
  protected JPopupMenu createPopup() {
    getSharedToolBar();

    return cman.getGroup("popup").createPopupMenu();
  }

  /**
   * Removing before adding leaves exactly one registration however often this runs; getPopupMenu
   * also enforces attachment and builds the menu eagerly.
   */
  public void attachPopup() {
    getPopupMenu();
    getComponent().removeMouseListener(popupMenuHandler);
    getComponent().addMouseListener(popupMenuHandler);
  }

  public void detachPopup() {
    editor.removeMouseListener(popupMenuHandler);
  }

  /**
   * The toolbar and popup appear only when the editor is both enabled and editable. For example,
   * setEnabled(true) on a read-only editor still hides the toolbar and removes the popup.
   */
  public void setEnabled(boolean enabled) {
    editor.setEnabled(enabled);
    boolean need = enabled && editor.isEditable();
    if (toolbar != null) {
      toolbar.setVisible(need);
    }

    if (need) {
      attachPopup();
    } else {
      detachPopup();
    }
  }

  public void setEditable(boolean editable) {
    editor.setEditable(editable);
    boolean need = editable && editor.isEnabled();
    if (toolbar != null) {
      toolbar.setVisible(need);
    }
    if (need) {
      attachPopup();
    } else {
      detachPopup();
    }
  }

  public JPopupMenu getPopupMenu() {
    checkAttached();
    if (popup == null) {
      popup = createPopup();
    }
    return popup;
  }

  public JToolBar createToolBar() {
    return createToolbar(cman);
  }

  /**
   * Builds a toolbar from any group defined in the command XML; an unknown id depends on what
   * getGroup returns for it.
   */
  public JToolBar createToolBar(String groupId) {
    checkAttached();
    return cman.getGroup(groupId).createToolBar();
  }

  /**
   * Assembles the toolbar in a fixed order: the XML "toolbar" group, the font family and size
   * combos, the alignment buttons, subscript/superscript/beautify, the color drop-down, the
   * formula button and the symbols drop-down. Any failure is rethrown unchecked.
   */
  protected JToolBar createToolbar(CommandManager cman) {
    try {
      JToolBar toolBar = cman.getGroup("toolbar").createToolBar();

      toolBar.setFocusable(false);

      // The blank entry at index 0 is skipped by the listener's length check, so selecting it
      // changes nothing.
      cmbFontFamilies.insertItemAt("", 0);
      cmbFontFamilies.setFocusable(false);
      cmbFontFamilies.setAlignmentY(Component.CENTER_ALIGNMENT);
      toolBar.add(cmbFontFamilies);
      cmbFontFamilies.addItemListener(new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
          // Skipped while a refresh or another selection is in progress; the flag is held during
          // the action so events it triggers are ignored.
          if (e.getStateChange() == ItemEvent.SELECTED &&
              !updateInProcess) {
            updateInProcess = true;
            try {
              String selection = cmbFontFamilies.getSelectedFamily();
              if (selection != null && selection.length() > 0) {
                invokeAction(FONT_FAMILY, selection);
              }
            } catch (Throwable t) {
              log.warn("", t);
              UIManager.getLookAndFeel().provideErrorFeedback(editor);
            } finally {
              updateInProcess = false;
            }
          }
        }
      });

      // Sizes the combo for up to three characters, enough for the listed font sizes.
      cmbFontSizes.setPrototypeDisplayValue("000");
      cmbFontSizes.setFocusable(false);
      cmbFontSizes.addItem("");
      for(int i : FontsUtils.FONT_SIZES) {
          cmbFontSizes.addItem(i);
      }
      cmbFontSizes.setAlignmentY(Component.CENTER_ALIGNMENT);
      toolBar.add(cmbFontSizes);

      cmbFontSizes.addItemListener(new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
          if (e.getStateChange() == ItemEvent.SELECTED) {
            Object selection = e.getItem();
            if (!updateInProcess) {
              updateInProcess = true;
              try {
                // Items are the blank string or Integers, so toString gives digits such as "12".
                String str = selection.toString();
                if (str != null && str.length() > 0) {
                  // rejects non-numeric sizes before applying
                  Integer.parseInt(str);
                  invokeAction(FONT_SIZE, str);
                }
              } catch (Exception t) {
                log.warn("", t);
                UIManager.getLookAndFeel().provideErrorFeedback(editor);
              } finally {
                updateInProcess = false;
              }
            }
          }
        }
      });

     toolBar.addSeparator();
     
     toolBar.add(cman.getCommand(ALIGN_LEFT).createButton("toolbar"));
     toolBar.add(cman.getCommand(ALIGN_CENTER).createButton("toolbar"));
     toolBar.add(cman.getCommand(ALIGN_RIGHT).createButton("toolbar"));
     toolBar.add(cman.getCommand(ALIGN_JUSTIFY).createButton("toolbar"));
     toolBar.addSeparator();
     toolBar.add(cman.getCommand(TEXT_SUBSCRIPT).createButton("toolbar"));
     toolBar.add(cman.getCommand(TEXT_SUPERSCRIPT).createButton("toolbar"));
     toolBar.add(cman.getCommand(BEAUTIFY).createButton("toolbar"));
   
     toolBar.addSeparator();

      ((FrontableCommandGroup) cman.getGroup(FOREGROUND_COLORS)).
          createDropDownButton((CommandSettings) cman.getToolbarFactory()).
          addToContainer(toolBar);

      toolBar.addSeparator();

      toolBar.add(cman.getCommand(INSERT_FORMULA).createButton("toolbar"));

      // The symbols drop-down gets a 20-point font derived from the toolbar's own font.
      BaseDropDownButton ddb =
          ((FrontableCommandGroup) cman.getGroup(SYMBOLS_GROUP)).
              createDropDownButton((CommandSettings) cman.getToolbarFactory());
      ddb.setFont(toolBar.getFont().deriveFont(20F));

      ddb.addToContainer(toolBar);

      // Syncs the new buttons and combos with the current caret state before the toolbar is shown.
      updateCommandsState();

      return toolBar;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Creates the action commands first, then fills the color group, then adds one command per
   * symbol. Symbol icons render the character in a 16-point serif face sized like the group's
   * default icon, and all of them share the group's description.
   */
  protected void initCommands() {
    String actions[] = getActionNames();
    for (String action : actions) {
      UpdatableUi cmd = createCommand(action);
      commands.add(cmd);
    }

    setColors(colorsDefault, colorsUser);

    Font font = FontsUtils.defaultAntiqua(Font.PLAIN, 16F);

    FrontableCommandGroup symbols =
        (FrontableCommandGroup) cman.getGroup(SYMBOLS_GROUP);
    Face face = symbols.getDefaultFace();
    Icon ic = face.getIcon();
    String description = symbols.getDefaultFace().getDescription();
    for (int i = 0; i < SYMBOLS.length(); i++) {
      char c = SYMBOLS.charAt(i);
      // Whitespace is skipped, so the bundle string may space its symbols out.
      if (Character.isWhitespace(c)) continue;

      // Created without an id, so its updateUI skips the action lookup (isAnonymous) and its icon
      // and description come from the face set here.
      InsertSymbolCommand cmd = new InsertSymbolCommand(cman, c);
      face = cmd.getDefaultFace(true);
      face.setDescription(description);
      face.setIcon(new TextIcon(c, font, ic.getIconWidth(),
          ic.getIconHeight()));
      symbols.add(cmd);
      commands.add(cmd);
    }
  }

  public void setObjectFilter(Filter filter) {
    objectFilter = filter;
  }

  /**
   * Rebuilds the color group from scratch: reset clears it, the default colors come first, and a
   * separator plus user colors follow only when there are user colors. For example, 9 defaults and
   * 2 user colors give 9 commands, a separator and 2 commands, then rebuildGui refreshes the
   * buttons.
   */
  protected void setColors(Iterable colorsDefault, Iterable colorsUser) {
    this.colorsDefault = colorsDefault;
    this.colorsUser = colorsUser;
    FrontableCommandGroup colors = (FrontableCommandGroup)
        cman.getGroup(FOREGROUND_COLORS);

    Face face = colors.getDefaultFace();
    Icon ic = face.getIcon();

    String description = colors.getDefaultFace().getDescription();

    colors.reset(false);

    for (Color c : (Iterable<Color>) colorsDefault) {
      createColorCommand(colors, c, ic, description);
    }

    if (colorsUser.iterator().hasNext()) {
      colors.addSeparator(false);

      for (Color c : (Iterable<Color>) colorsUser) {
        createColorCommand(colors, c, ic, description);
      }
    }

    colors.rebuildGui();
  }

  /**
   * Gives each color five faces. The default face has a swatch sized like the group icon; "menu"
   * extends it with a 70x15 swatch; "popup" extends "menu"; "dropdown" reuses the small swatch;
   * "dropdown-front" extends the default with a color bar drawn on the group icon.
   */
  private void createColorCommand(FrontableCommandGroup colors, Color c, Icon ic, String description) {
    ForegroundColorCommand cmd = new ForegroundColorCommand(cman, c);
    commands.add(cmd);
    Face face = cmd.getDefaultFace(true);

    Icon faceIcon =
        SolidColorIcon.createDoubleBordered(c, ic.getIconWidth(),
            ic.getIconHeight(), 0);
    face.setIcon(faceIcon);
    face.setDescription(description);
    Face menuFace =
        cmd.getFace("menu", true);
    menuFace.setExtendsId(face.getId());

    menuFace.setIcon(SolidColorIcon.createDoubleBordered(c, POPUP_ICON_WIDTH,
        POPUP_ICON_HEIGHT, 0));

    Face popupFace =
        cmd.getFace("popup", true);
    popupFace.setExtendsId(menuFace.getId());

    Face ddFace =
        cmd.getFace("dropdown", true);
    ddFace.setIcon(faceIcon);

    ddFace =
        cmd.getFace("dropdown-front", true);
    ddFace.setExtendsId(face.getId());
    ddFace.setIcon(ColorBarIcon.createFrontColorIcon(ic, c,
        14, 4, 5));

    colors.add(cmd, false);
  }

  public void setPalette(ColorPalette palette) {
    setColors(palette.getDefaultColors(), palette.getUserColors());    
  }

  /**
   * Formula and image insertion get dedicated commands; every other name maps straight to an
   * editor action. The cast holds because all three classes extend EditorCommand.
   */
  protected UpdatableUi createCommand(String action) {
    Command cmd;

    if (INSERT_FORMULA.equals(action)) {
      cmd = new InsertFormulaCommand(cman, INSERT_FORMULA);
    } else if (INSERT_IMAGE.equals(action)) {
      cmd = new InsertImageCommand(cman, INSERT_IMAGE);
    } else {
      cmd = new EditorCommand(cman, action);
    }

    cmd.export();

    return (UpdatableUi) cmd;
  }

  /**
   * Owned by the editor's window so it stacks above it, and non-modal so the editor stays usable.
   * insertReference can then route references into it while it is open. It also stores the dialog
   * in formulaDialog.
   */
  protected FormulaPreviewDialog createFormulaDialog(String init) {

    Window w =
        SwingUtilities.getWindowAncestor(editor);

    if (w instanceof Dialog) {
      formulaDialog = new FormulaPreviewDialog((Dialog) w);
    } else {
      formulaDialog = new FormulaPreviewDialog((Frame) w);

    }

    javax.swing.text.Document doc = editor.getDocument();

    if (objectFilter != null) {
      formulaDialog.setObjectFilter(objectFilter);
    }

    // Without a resolver for this document, the dialog gets NullNamesResolver.INSTANCE rather than
    // null.
    NamesResolver resolver = ObjectFormatters.getNamesResolver(doc);

    if (resolver != null) {
      formulaDialog.setNamesResolver(resolver);
    } else {
      formulaDialog.setNamesResolver(NullNamesResolver.INSTANCE);
    }

    formulaDialog.setText(init);

    formulaDialog.setModal(false);
    return formulaDialog;
  }

  public boolean isDialogOpened() {
    return formulaDialog!=null && formulaDialog.isVisible();
  }

  /**
   * Ignored when the editor is read-only or disabled; otherwise the reference goes into an open
   * formula dialog, or is inserted into the text through the "insert-object-ref" action.
   */
  public void insertReference(String val) {
    checkAttached();

    if (!editor.isEditable() || !editor.isEnabled()) return;

    if (formulaDialog != null && formulaDialog.isVisible()) {
      formulaDialog.insertReference(val);
    } else {
      invokeAction("insert-object-ref", val);
    }
  }

  /**
   * Forces the editor editable and hooks the current document. The property listener moves both
   * listeners when the document is replaced and clears the undo history, because those edits
   * belong to the old document.
   */
  protected void setupEditor(JTextComponent newEditor) {
    newEditor.setEditable(true);
    newEditor.validate();

    newEditor.getDocument().addUndoableEditListener(undoManager);
    newEditor.getDocument().addDocumentListener(docListener);
    newEditor.addPropertyChangeListener("document", new PropertyChangeListener() {
      @SuppressWarnings("cast")
      public void propertyChange(PropertyChangeEvent pce) {
        javax.swing.text.Document oldDoc = (javax.swing.text.Document) pce.getOldValue();
        javax.swing.text.Document newDoc = (javax.swing.text.Document) pce.getNewValue();

        if (oldDoc != null) {
          oldDoc.removeUndoableEditListener(undoManager);
          oldDoc.removeDocumentListener(docListener);
        }
        undoManager.discardAllEdits();

        if (newDoc != null) {
          newDoc.addUndoableEditListener(undoManager);
          newDoc.addDocumentListener(docListener);
        }
      }
    });
  }

  protected void checkAttached() {
    if (editor == null) {
      throw new IllegalStateException("Helper is not attached");
    }
  }

  /**
   * Runs the editor action named by its own id and takes its enabled state from that action's
   * isEnabled. Anonymous instances, such as symbol and color commands, skip the lookup and keep
   * their current state.
   */
  protected class EditorCommand extends ActionCommand implements UpdatableUi {

    public EditorCommand(CommandManager cmdMgr) {
      super(cmdMgr);
    }

    public EditorCommand(CommandManager cmdMgr, String id) {
      super(cmdMgr, id);
    }

    protected void handleExecute() {
      invokeAction(getId());
    }

    public void updateUI() {
      if (!isAnonymous()) {
        Action a = getAction(getId());
        setEnabled(a.isEnabled());
      }
    }
  }

  /**
   * Selection changes are accepted with no side effect; executing runs the action with the same id
   * and then re-reads its enabled state.
   */
  public class ToggleActionCommand extends ToggleCommand implements UpdatableUi {

    public ToggleActionCommand(CommandManager cmdMgr, String id) {
      super(cmdMgr, id);
    }

    protected void handleSelection(boolean b) throws ToggleVetoException {

    }

    protected void handleExecute() {
      TextEditorHelper.this.invokeAction(getId());
      updateUI();
    }

    public void updateUI() {
      if (!isAnonymous()) {
        Action a = getAction(getId());
        setEnabled(a.isEnabled());
      }
    }
  }

  public class InsertFormulaCommand extends EditorCommand {

    public InsertFormulaCommand(CommandManager cmdMgr, String id) {
      super(cmdMgr, id);
    }

    /**
     * With a selection, the selected text is passed straight to the action and no dialog opens.
     * Without one, a new dialog opens unless one is already visible; when it closes with OK, its
     * text is inserted.
     */
    protected void handleExecute() {

      if (editor.getSelectionStart() !=
          editor.getSelectionEnd()) {

        String val =
            editor.getSelectedText();
        invokeAction(getId(), val);
      } else {

        if (formulaDialog != null && formulaDialog.isVisible()) {
          return;
        }

        formulaDialog = createFormulaDialog("");
        DialogCloseListener task = new DialogCloseListener() {

          public void closed(AbstractCallbackDialog caller) {
            if (formulaDialog.isOkPressed()) {
              String text = formulaDialog.getText();
              invokeAction(getId(), text);
            }
          }
        };
        formulaDialog.setAfterCloseTask(task);
        formulaDialog.setVisible(true);

      }
    }
  }

  public class InsertImageCommand extends EditorCommand {

    public InsertImageCommand(CommandManager cmdMgr, String id) {
      super(cmdMgr, id);
    }

    protected void handleExecute() {
      JFileChooser chooser = new JFileChooser();
      chooser.setDialogType(JFileChooser.OPEN_DIALOG);
      chooser.setAcceptAllFileFilterUsed(true);
      chooser.setFileFilter(new FileFilter() {
        public boolean accept(File f) {
          return true;
        }

        public String getDescription() {
          return BUNDLE.getString("all-files-filter");
        }
      });
      int code =
          chooser.showOpenDialog(editor);
      if (code == JFileChooser.APPROVE_OPTION) {
        File selectedFile = chooser.getSelectedFile();
        Image image =
            Toolkit.getDefaultToolkit().createImage(selectedFile.getAbsolutePath());
        String id =
            SketchpadApplication.getApplication().getWorkbook().getMultimediaStore().storeImage(image);
        invokeAction(getId(), "media:///"+id);
      }

    }
  }

  public class InsertSymbolCommand extends EditorCommand {

    private final char symbol;

    public InsertSymbolCommand(CommandManager cmdMgr, String id, char c) {
      super(cmdMgr, id);
      symbol = c;
    }

    public InsertSymbolCommand(CommandManager cmdMgr, char c) {
      super(cmdMgr);
      symbol = c;
    }

    /**
     * Invokes the shared INSERT_SYMBOL action with its character, whatever id the command has.
     */
    protected void handleExecute() {
      invokeAction(INSERT_SYMBOL, String.valueOf(symbol));
    }
  }

  public class ForegroundColorCommand extends EditorCommand {
    private final Color color;

    public ForegroundColorCommand(CommandManager cmdMgr,
                                  String id, Color color) {
      super(cmdMgr, id);
      this.color = color;
    }

    public ForegroundColorCommand(CommandManager cmdMgr, Color color) {
      super(cmdMgr);
      this.color = color;
    }

    /**
     * Invokes the FOREGROUND_COLOR action with this command's color formatted by
     * StorageValues.formatColor.
     */
    protected void handleExecute() {
      invokeAction(FOREGROUND_COLOR,
          StorageValues.formatColor(color, false));
    }
  }
}
