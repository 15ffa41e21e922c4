/*
 * Wraps a Swing text component with undo and redo, hotkeys, a custom typed-character action and
 * command objects that drive a toolbar and popup menu. The constructor configures the editor
 * through the subclass hook, loads command definitions from an XML resource into the command
 * manager, hooks caret updates, binds actions and builds one updatable command per action name.
 * Commands run by looking up the editor action of the same name and firing it with a synthesized
 * event. Caret and document changes refresh each command's enabled state from those actions, and
 * the toolbar and popup are built lazily on first request.
 */
package rus.sketchpad.gui.components.editors;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.undo.UndoManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.valtenix.command.ActionCommand;
import org.valtenix.command.CommandManager;
import org.valtenix.command.LoadException;
import org.valtenix.command.ToggleCommand;

import rus.sketchpad.gui.mathml.editorkit.HTMLUtils;

/**
 * Базовая реализация тулбара и popup-меню.
 */
public abstract class AbstractTextHelper implements ITextHelper
{
	private final static Log log = LogFactory.getLog(AbstractTextHelper.class);

	protected static final String COMMANDS_URL = "/rus/sketchpad/gui/components/editors/editor-commands.xml";

	/**
	 * Ресурс-бандл, используемый менеджером команд.
	 */
	protected static final ResourceBundle bundle = ResourceBundle.getBundle("rus/sketchpad/gui/components/editors/editor");

	protected final static String UNDO_NAME = "undo";
	protected final static String REDO_NAME = "redo";

	protected final static String FONT_BOLD = "font-bold";
	protected final static String FONT_ITALIC = "font-italic";
	protected final static String FONT_UNDERLINE = "font-underline";
	protected final static String ALIGN_LEFT = "left-justify";
	protected final static String ALIGN_RIGHT = "right-justify";
	protected final static String ALIGN_JUSTIFY = "align-justify";
	protected final static String ALIGN_CENTER = "center-justify";
	protected final static String TEXT_SUBSCRIPT = "text-subscript";
	protected final static String TEXT_SUPERSCRIPT = "text-superscript";

	/**
	 * Действие для вставки печатного символа.
	 * Отличается от организации
	 * {@link javax.swing.text.DefaultEditorKit#DefaultKeyTypedAction} в HTMLDocument
	 */
	protected final static Action KEY_TYPED_ACTION = new DefaultEditorKit.DefaultKeyTypedAction()
	{
		// Runs for typed keys that have no keymap binding; it does nothing when the component is
		// read-only or disabled.
		public void actionPerformed(ActionEvent e)
		{
			JTextComponent target = getTextComponent(e);
			if (target != null && e != null)
			{
				if ((!target.isEditable()) || (!target.isEnabled()))
				{
					return;
				}
				String content = e.getActionCommand();
				int mod = e.getModifiers();
				// Accepts a key only when Ctrl and Alt are both held or both released, so
				// AltGr-style Ctrl+Alt input still types while Ctrl-only or Alt-only shortcuts
				// insert nothing.
				if (content != null && content.length() > 0 && ((mod & ActionEvent.CTRL_MASK) != 0) == ((mod & ActionEvent.ALT_MASK) != 0))
				{
					char c = content.charAt(0);
					// A plain space is inserted as the non-breaking character U+00A0 rather than
					// an ordinary space.
					if (c == ' ')
					{
						target.replaceSelection("\u00A0");
					} else if (c >= 0x20 && c != 0x7F)
					{
						// Control characters below 0x20 and DEL (0x7F) skip both branches and
						// insert nothing.
						target.replaceSelection(content);
					}
				}
			}
		}
	};

	protected final static String BEAUTIFY = "beautify";

	// Command manager.
	protected final CommandManager cman = new CommandManager(this);
	/**
	 * Filled once by initCommands; updateCommandsState casts every element to IUpdatable, so only
	 * such objects may be added.
	 */
	protected final List commands = new ArrayList();

	// ---------------------------- caret listening

	protected final CaretListener caretListener = new CaretListener()
	{
		public void caretUpdate(CaretEvent e)
		{
			updateCommandsState();
		}
	};

	/**
	 * Управляющий отменами.
	 */
	public final UndoManager undoManager = new UndoManager();

	public final DocumentListener docListener = new DocumentListener()
	{
		public void changedUpdate(DocumentEvent e)
		{
			// The flag stays true only while commands refresh, and the finally block resets it
			// even if a refresh throws; printDebugInfo runs after the reset.
			updateInProcess = true;
			try
			{
				updateCommandsState();
			} finally
			{
				updateInProcess = false;
			}
			printDebugInfo();
		}

		public void insertUpdate(DocumentEvent e)
		{
			updateInProcess = true;
			try
			{
				updateCommandsState();
			} finally
			{
				updateInProcess = false;
			}
			printDebugInfo();
		}

		public void removeUpdate(DocumentEvent e)
		{
			updateInProcess = true;
			try
			{
				updateCommandsState();
			} finally
			{
				updateInProcess = false;
			}
			printDebugInfo();
		}
	};

	/**
	 * Состояние обновления.
	 */
	public transient boolean updateInProcess = false;

	/**
	 * Текстовый компонент, действия которого перехватываем
	 */
	protected final JTextComponent editor;

	/**
	 * Действие undo
	 */
	protected final AbstractAction undoAction = new AbstractAction()
	{
		{
			// This name is also the command string that invokeAction(String) puts into the
			// synthesized ActionEvent.
			putValue(Action.NAME, UNDO_NAME);
		}

		public void actionPerformed(ActionEvent e)
		{
			if (undoManager.canUndo())
			{
				undoManager.undo();
			} else
			{
				// With nothing to undo the action beeps instead of calling undo.
				Toolkit.getDefaultToolkit().beep();
			}
		}

		// Overriding isEnabled makes it read the undo manager live, so command refreshes see
		// current availability without any setEnabled call.
		public boolean isEnabled()
		{
			return undoManager.canUndo();
		}
	};

	/**
	 * Действие redo
	 */
	protected final AbstractAction redoAction = new AbstractAction()
	{
		{
			putValue(Action.NAME, REDO_NAME);
		}

		public void actionPerformed(ActionEvent e)
		{
			undoManager.redo();
		}

		public boolean isEnabled()
		{
			return undoManager.canRedo();
		}
	};

	/**
	 * Панелька иструментов
	 */
	protected JToolBar toolbar;
	/**
	 * Всплывающее меню (будет использовать те же команды, что и панель инструментов)
	 */
	protected JPopupMenu popup;

	protected AbstractTextHelper(JTextComponent editor)
	{
		this.editor = editor;
		// setupEditor, and later createCommand through initCommands, run inside this superclass
		// constructor before subclass field initializers, so implementations must not rely on
		// subclass instance fields.
		setupEditor(editor);
		cman.setResourceBundle(bundle);
		try
		{
			// getClass() resolves the absolute path through the runtime subclass; a LoadException
			// is rethrown unchecked, so construction fails outright.
			cman.load(getClass().getResource(COMMANDS_URL));
		} catch (LoadException e)
		{
			throw new RuntimeException(e);
		}
		// Listen caret updates..
		CaretListener[] listeners = editor.getCaretListeners();
		// Removing every existing caret listener and re-adding them after ours puts caretListener
		// first in registration order, while the old listeners keep their relative order.
		for (CaretListener listener : listeners)
		{
			editor.removeCaretListener(listener);
		}
		editor.addCaretListener(caretListener);
		for (CaretListener listener : listeners)
		{
			editor.addCaretListener(listener);
		}
		// bind actions
		bindAdditionalActions(editor);
		initCommands();
	}

	/**
	 * Возвращает текстовый компонент, который будет модифицирован.
	 *
	 * @return текстовый компонент.
	 */
	public JTextComponent getComponent()
	{
		return editor;
	}

	protected void bindAdditionalActions(JTextComponent editor)
	{
		ActionMap actions = editor.getActionMap();
		actions.put(UNDO_NAME, undoAction);
		actions.put(REDO_NAME, redoAction);
		// Typed characters with no keymap binding go to KEY_TYPED_ACTION.
		editor.getKeymap().setDefaultAction(KEY_TYPED_ACTION);
		/* обрабатываем горячие клавиши */
		InputMap inputKeys = editor.getInputMap();
		inputKeys.put(KeyStroke.getKeyStroke("control Z"), UNDO_NAME);
		inputKeys.put(KeyStroke.getKeyStroke("control Y"), REDO_NAME);
		inputKeys.put(KeyStroke.getKeyStroke("control B"), FONT_BOLD);
		inputKeys.put(KeyStroke.getKeyStroke("control I"), FONT_ITALIC);
		inputKeys.put(KeyStroke.getKeyStroke("control U"), FONT_UNDERLINE);
	}

	protected String[] getActionNames()
	{
		// Fifteen names by default, one command each in initCommands; an override changes which
		// commands exist and get refreshed.
		return new String[]{
				DefaultEditorKit.cutAction,
				DefaultEditorKit.copyAction,
				DefaultEditorKit.pasteAction,
				UNDO_NAME,
				REDO_NAME,
				FONT_BOLD,
				FONT_ITALIC,
				FONT_UNDERLINE,
				ALIGN_LEFT,
				ALIGN_RIGHT,
				ALIGN_CENTER,
				ALIGN_JUSTIFY,
				TEXT_SUBSCRIPT,
				TEXT_SUPERSCRIPT,
				BEAUTIFY,
		};
	}

	/**
	 * Эмулирует реакцию компонента на действие, заданное по имени.
	 *
	 * @param actionName action to invoke.
	 */
	public void invokeAction(String actionName)
	{
		JTextComponent target = getComponent();
		Action a = getAction(actionName);
		if (a == null)
		{
			log.error("No action for '" + actionName + "'");
			return;
		}
		// The command string is the action's NAME value, for example "undo" for undoAction, and
		// modifiers come from the event being dispatched; focus then returns to the editor after a
		// toolbar or menu click.
		a.actionPerformed(new ActionEvent(target, ActionEvent.ACTION_PERFORMED, (String) a.getValue(Action.NAME), EventQueue.getMostRecentEventTime(), getCurrentEventModifiers()));
		target.requestFocusInWindow();
	}

	public void invokeAction(String actionName, String command)
	{
		Action a = getAction(actionName);
		if (a == null)
		{
			log.error("No action for '" + actionName + "'");
			return;
		}
		// Same as above, except the caller supplies the command string for actions that read it.
		a.actionPerformed(new ActionEvent(getComponent(), ActionEvent.ACTION_PERFORMED, command, EventQueue.getMostRecentEventTime(), getCurrentEventModifiers()));
		getComponent().requestFocusInWindow();
	}

	/**
	 * Returns the specified action
	 * registered in the action map of the component.
	 *
	 * @param actionName name of action. Must not be null.
	 * @return the action. Null if action not found.
	 */
	protected Action getAction(String actionName)
	{
		// A missing action yields null plus a warning; both invokeAction overloads then log an
		// error and return.
		Action result = getComponent().getActionMap().get(actionName);
		if (result == null)
		{
			log.warn("Action '" + actionName + "' not found");
		}
		return result;
	}

	/**
	 * Возвращает состояние злополучных cntl, shift, alt, обёртка от {@link InputEvent#getModifiers()}
	 *
	 * @return состояние или ноль если неизвестно.
	 */
	private static int getCurrentEventModifiers()
	{
		int modifiers = 0;
		// getCurrentEvent gives null off the dispatch thread, leaving 0; during a toolbar click
		// with Shift held the current event is a mouse event, so its SHIFT_MASK is passed on.
		AWTEvent currentEvent = EventQueue.getCurrentEvent();
		if (currentEvent instanceof InputEvent)
		{
			modifiers = ((InputEvent) currentEvent).getModifiers();
		} else if (currentEvent instanceof ActionEvent)
		{
			modifiers = ((ActionEvent) currentEvent).getModifiers();
		}
		return modifiers;
	}

	/**
	 * Обновляет состояние меню/тулбара
	 */
	protected void updateCommandsState()
	{
		// Refreshes run in getActionNames order, each command rereading its action's isEnabled.
		Iterator iter = commands.iterator();
		while (iter.hasNext())
		{
			IUpdatable updatable = (IUpdatable) iter.next();
			updatable.updateUI();
		}
	}

	@SuppressWarnings({"UseOfSystemOutOrSystemErr"})
	final void printDebugInfo()
	{
		JTextComponent editor = getComponent();
		log.info(editor.getText());
		Document doc = editor.getDocument();
		HTMLUtils.printElement(doc, doc.getDefaultRootElement(), System.out, "");
	}

	/**
	 * Сброить любые возможность отменить действие, произведённое до этого.
	 */
	public void flushUndo()
	{
		// Discarding edits makes canUndo and canRedo false; the refresh then disables the undo and
		// redo commands.
		undoManager.discardAllEdits();
		updateCommandsState();
	}

	/**
	 * Возвращает панель инструментов для редактора.
	 *
	 * @return the loaded JToolBar.
	 */
	public JToolBar getToolBar()
	{
		if (toolbar == null)
		{
			// Built once and cached, so createToolbar runs at most once per helper while the field
			// stays set.
			toolbar = createToolbar(cman);
		}
		return toolbar;
	}

	/**
	 * Создаёт popup-меню для компонента
	 *
	 * @return меню
	 */
	protected JPopupMenu createPopup()
	{
		// createToolbar runs first so that whatever it sets up in cman exists before the "popup"
		// group is turned into a menu.
		getToolBar(); // ensure the toolbar is loaded
		return cman.getGroup("popup").createPopupMenu();
	}

	/**
	 * Позволяет присоединить popup-а к текстовому компоненту.
	 */
	public void attachPopup()
	{
		getPopupMenu();
	}

	/**
	 * Возвращает popup-меню, связанное с редактором.
	 *
	 * @return popup.
	 */
	public JPopupMenu getPopupMenu()
	{
		JTextComponent editor = getComponent();
		if (popup == null)
		{
			// The mouse listener is added only together with the first popup, so repeated calls
			// never stack handlers.
			popup = createPopup();
			editor.addMouseListener(popupMenuHandler);
		}
		return popup;
	}

	/**
	 * Displays the popup on the popup trigger mouse event.
	 */
	protected final MouseAdapter popupMenuHandler = new MouseAdapter()
	{
		// Both press and release are checked because the popup trigger flag is set on press on
		// some platforms and on release on others.
		public void mouseReleased(MouseEvent e)
		{
			if (e.isPopupTrigger())
			{
				getPopupMenu().show(e.getComponent(), e.getX(), e.getY());
			}
		}

		public void mousePressed(MouseEvent e)
		{
			if (e.isPopupTrigger())
			{
				getPopupMenu().show(e.getComponent(), e.getX(), e.getY());
			}
		}
	};

	protected abstract JToolBar createToolbar(CommandManager cman);

	protected void initCommands()
	{
		String[] actionNames = getActionNames();
		for (String actionName : actionNames)
		{
			// Each name yields one command whose id is expected to match the action map key used
			// by getAction.
			IUpdatable command = createCommand(actionName);
			commands.add(command);
		}
	}

	protected abstract IUpdatable createCommand(String actionName);

	protected abstract void setupEditor(JTextComponent editor);

	/**
	 * Команда, передающая исполнение одноимённому действию редактора.
	 */
	public class DelegatingCommand extends ActionCommand implements IUpdatable
	{
		public DelegatingCommand(CommandManager commandManager)
		{
			super(commandManager);
		}

		public DelegatingCommand(CommandManager commandManager, String id)
		{
			super(commandManager, id);
		}

		protected void handleExecute()
		{
			// The command id doubles as the action map key.
			invokeAction(getId());
		}

		public void updateUI()
		{
			String actionName = this.getId();
			Action a = getAction(actionName);
			// Enabled state mirrors the editor action, so undo greys out exactly when
			// undoManager.canUndo() is false.
			setEnabled(a.isEnabled());
		}
	}

	/**
	 * Паразититческая кнопка с поддержкой нажатости.
	 */
	public class ToggleDelegatingCommand extends ToggleCommand implements IUpdatable
	{
		public ToggleDelegatingCommand(CommandManager commandManager, String id)
		{
			super(commandManager, id);
		}

		/**
		 * Selection changes are not forwarded; the editor action alone decides what a toggle does.
		 */
		protected void handleSelection(boolean b)
		{
			// do nothing.
		}

		protected void handleExecute()
		{
			invokeAction(getId());
			// Refreshes this command immediately instead of waiting for a caret or document event.
			updateUI(); // refresh enabled state
		}

		public void updateUI()
		{
			setEnabled(getAction(getId()).isEnabled());
		}
	}

}
