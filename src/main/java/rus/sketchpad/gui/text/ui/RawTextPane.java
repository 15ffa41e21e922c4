/*
 * Draws a TeX text document, keeps a caret in it and edits it through named actions. Mouse presses
 * place the caret, and Shift-clicks or drags stretch the selection from the caret's anchor. Keys
 * go first to Swing's input and action maps; typed characters that no binding consumed go to the
 * keymap's default action. The pane is also the render target the document lays out against: it
 * gives the drawing width, a default format built from its font and foreground, and each block's
 * selection range. A caret exists exactly when a document is set, and each new document gets a
 * fresh caret that carries the pane's editable flag.
 */
package rus.sketchpad.gui.text.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;
import javax.swing.text.Keymap;

import rus.sketchpad.gui.text.RenderTarget;
import rus.sketchpad.gui.text.TextDocument;
import rus.sketchpad.gui.text.editor.Caret2;
import rus.sketchpad.gui.text.editor.MovementCommand;
import rus.sketchpad.gui.text.editor.TextCursor;
import rus.sketchpad.gui.text.flavours.text.structure.AlignmentFormat;
import rus.sketchpad.gui.text.format.ColourFormat;
import rus.sketchpad.gui.text.format.DefaultingFormat;
import rus.sketchpad.gui.text.format.FontFormat;
import rus.sketchpad.gui.text.format.Format2;
import rus.sketchpad.gui.text.ui.editorActions.AlignmentAction;
import rus.sketchpad.gui.text.ui.editorActions.BasicEditingActions$BackspaceAction;
import rus.sketchpad.gui.text.ui.editorActions.BasicEditingActions$DefaultKeyTypedAction;
import rus.sketchpad.gui.text.ui.editorActions.BasicEditingActions$DeleteAction;
import rus.sketchpad.gui.text.ui.editorActions.BooleanFormatAction;
import rus.sketchpad.gui.text.ui.editorActions.ClipboardActions;
import rus.sketchpad.gui.text.ui.editorActions.FontActions$FontFamilyAction;
import rus.sketchpad.gui.text.ui.editorActions.FontActions$FontSizeAction;
import rus.sketchpad.gui.text.ui.editorActions.InsertImageAction;
import rus.sketchpad.gui.text.ui.editorActions.InsertMathModeAction;
import rus.sketchpad.gui.text.ui.editorActions.InsertTeXAction;
import rus.sketchpad.gui.text.ui.editorActions.MoveCaretAction;
import rus.sketchpad.gui.text.ui.editorActions.UndoRedoActions$RedoAction;
import rus.sketchpad.gui.text.ui.editorActions.UndoRedoActions$UndoAction;
import tex.Formula;
import rus.sketchpad.gui.text.format.SimpleFormat;
import tex.FormulaBox;
import tex.tree.Block;
import tex.tree.Element2;
import tex.tree.Position2;

/**
 * Editing surface of a TeX text document: paints the document's view, keeps a caret in it, turns
 * mouse clicks and drags into caret moves and selections, and runs its named editing actions for
 * keystrokes (typed characters go to the keymap's default action). Setting a document fires the
 * "document" property.
 */
public class RawTextPane extends JComponent implements RenderTarget {
	/**
	 * Name of the typed-character action in the action map; the same action is the keymap's
	 * default, which processKeyEvent runs for typed keys that nothing else handled.
	 */
	public static final String DEFAULT_KEY_TYPED = "default-typed";
	/** Inserts the action command of its event as text at the caret. */
	public static final String INSERT_TEXT_ACTION = "insert-content";

	/**
	 * Null only after setDocument(null), since the constructor always sets an empty formula.
	 */
	private TextDocument document;
	/**
	 * Replaced by every setDocument and null exactly when the document is null, so code that has
	 * checked caret for null may then use document.
	 */
	private Caret2 caret;
	private boolean editable = true;
	/**
	 * Space between the border and the text; getMargin and setMargin copy it, so outside code
	 * cannot change it in place.
	 */
	private Insets margin = new Insets(2, 2, 2, 2);
	/**
	 * Unnamed keymap with no parent; only its default action is set here, and processKeyEvent
	 * consults it after the input map.
	 */
	private final Keymap keymap;
	/**
	 * One shared instance, reused and repointed by every overrideFormat call.
	 */
	private final DefaultingFormat overrides = new DefaultingFormat();
	/**
	 * Cache of defaultFormat; setFont and setForeground clear it so the next call rebuilds it from
	 * the new values.
	 */
	private transient Format2 defaults;
	/** Width to lay out at while measuring for a given width; -1 uses the component's own. */
	private transient int layoutWidth = -1;

	public RawTextPane() {
		setOpaque(true);
		setFocusable(true);
		setBackground(Color.WHITE);
		setForeground(Color.BLACK);
		setFont(UIManager.getFont("TextField.font"));
		setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.TEXT_CURSOR));
		keymap = JTextComponent.addKeymap(null, null);
		installActions();
		final MouseAdapter mouse = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				// A disabled pane ignores presses entirely, without taking focus.
				if (!isEnabled()) {
					return;
				}
				// Focus is requested for any button, so a right click still focuses the pane; only
				// the left button moves the caret.
				requestFocusInWindow();
				if (null == caret || e.getButton() != MouseEvent.BUTTON1) {
					return;
				}
				// Shift-click keeps the anchor and extends the selection to the point; a plain
				// click places the caret at the point.
				if (e.isShiftDown()) {
					selectTo(e.getPoint());
				} else {
					caret.setCaretAt(e.getPoint());
				}
				repaint();
			}

			public void mouseDragged(MouseEvent e) {
				// A drag extends from the anchor the press left, so pressing and then dragging
				// selects from the pressed point.
				if (null != caret && isEnabled()) {
					selectTo(e.getPoint());
					repaint();
				}
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
		// Starts with an empty formula, so the pane has a document and a caret as soon as it is
		// built.
		setDocument(new Formula(new FormulaBox(Collections.EMPTY_LIST)));
	}

	/**
	 * Keeps the caret's anchor and moves the other end to the text position at the point; for
	 * example, an anchor at a word's start and a drag to its end selects the word.
	 */
	private void selectTo(Point point) {
		final Position2 anchor = caret.getAnchorPosition();
		final TextCursor target = caret.cursorAt(point);
		caret.setSelection(anchor, target.getCaretPosition());
	}

	private void installActions() {
		final ActionMap actions = getActionMap();
		final InputMap keys = getInputMap(JComponent.WHEN_FOCUSED);
		// Each MoveCaretAction gets two movement commands; for UP and DOWN both are the same line
		// move.
		bind(keys, actions, "LEFT", new MoveCaretAction("caret-backward", MovementCommand.LEFT, MovementCommand.WORD_LEFT));
		bind(keys, actions, "RIGHT", new MoveCaretAction("caret-forward", MovementCommand.RIGHT, MovementCommand.WORD_RIGHT));
		bind(keys, actions, "UP", new MoveCaretAction("caret-up", MovementCommand.LINE_UP, MovementCommand.LINE_UP));
		bind(keys, actions, "DOWN", new MoveCaretAction("caret-down", MovementCommand.LINE_DOWN, MovementCommand.LINE_DOWN));
		bind(keys, actions, "HOME", new MoveCaretAction("caret-begin-line", MovementCommand.START_OF_LINE, MovementCommand.BLOCK_LEFT));
		bind(keys, actions, "END", new MoveCaretAction("caret-end-line", MovementCommand.END_OF_LINE, MovementCommand.BLOCK_RIGHT));
		// Shift and Ctrl reach the move actions through the event's modifiers.
		for (String k : new String[] {"LEFT", "RIGHT", "UP", "DOWN", "HOME", "END"}) {
			// Reads the name bound to the plain key, so the Shift, Ctrl and Ctrl+Shift strokes of
			// that key run the same action.
			final Object name = keys.get(KeyStroke.getKeyStroke(k));
			keys.put(KeyStroke.getKeyStroke("shift " + k), name);
			keys.put(KeyStroke.getKeyStroke("control " + k), name);
			keys.put(KeyStroke.getKeyStroke("control shift " + k), name);
		}
		bind(keys, actions, "BACK_SPACE", new BasicEditingActions$BackspaceAction("delete-previous"));
		bind(keys, actions, "DELETE", new BasicEditingActions$DeleteAction("delete-next"));
		// Enter inserts a TeX paragraph break, not a newline character.
		bind(keys, actions, "ENTER", new InsertTeXAction("insert-break", "\\par"));
		// From here on, actions go only into the action map, with no key stroke bound here; they
		// are looked up by name.
		actions.put("font-bold", new BooleanFormatAction("font-bold", FontFormat.BOLD, true));
		actions.put("font-italic", new BooleanFormatAction("font-italic", FontFormat.ITALIC, true));
		actions.put("font-underline", new BooleanFormatAction("font-underline", FontFormat.UNDERLINE, true));
		actions.put("left-justify", new AlignmentAction("left-justify", AlignmentFormat.Alignment.LEFT));
		actions.put("center-justify", new AlignmentAction("center-justify", AlignmentFormat.Alignment.CENTER));
		actions.put("right-justify", new AlignmentAction("right-justify", AlignmentFormat.Alignment.RIGHT));
		actions.put("cut", new ClipboardActions.CopyCutAction("cut", true));
		actions.put("copy", new ClipboardActions.CopyCutAction("copy", false));
		actions.put("paste", new ClipboardActions.PasteAction("paste"));
		actions.put("undo", new UndoRedoActions$UndoAction("undo", this));
		actions.put("redo", new UndoRedoActions$RedoAction("redo", this));
		// The TeX editor's commands (TeXEditorHelper) run these by their ids.
		actions.put("text-mathmode", new InsertMathModeAction("text-mathmode"));
		actions.put("text-subscript", new InsertTeXAction("text-subscript", "$%1$s_{\\placeholder{%2$s}}$"));
		actions.put("text-superscript", new InsertTeXAction("text-superscript", "$%1$s^{\\placeholder{%2$s}}$"));
		actions.put("text-fake-subscript", new InsertTeXAction("text-fake-subscript", "$%1$s_{\\placeholder{%2$s}}$"));
		actions.put("text-fake-superscript", new InsertTeXAction("text-fake-superscript", "$%1$s^{\\placeholder{%2$s}}$"));
		actions.put("text-sqrt", new InsertTeXAction("text-sqrt", "$\\sqrt{%1$s}$"));
		actions.put("text-frac", new InsertTeXAction("text-frac", "$\\frac{%1$s}{\\placeholder{%2$s}}$"));
		actions.put("plain-brackets", new InsertTeXAction("plain-brackets", "$\\left(%1$s\\right)$"));
		actions.put("curly-brackets", new InsertTeXAction("curly-brackets", "$\\left\\{%1$s\\right\\}$"));
		actions.put("square-brackets", new InsertTeXAction("square-brackets", "$\\left[%1$s\\right]$"));
		actions.put("vector", new InsertTeXAction("vector", "$\\overrightarrow{%1$s}$"));
		actions.put("overline", new InsertTeXAction("overline", "$\\overline{%1$s}$"));
		actions.put("insert-image", new InsertImageAction("insert-image"));
		actions.put("font-family", new FontActions$FontFamilyAction("font-family"));
		actions.put("font-size", new FontActions$FontSizeAction("font-size"));
		// The align names share the justify actions' objects, so enabling or disabling one also
		// affects the other.
		actions.put("align-left", actions.get("left-justify"));
		actions.put("align-center", actions.get("center-justify"));
		actions.put("align-right", actions.get("right-justify"));
		actions.put("select-all", new javax.swing.AbstractAction("select-all") {
			public void actionPerformed(ActionEvent e) {
				if (null != caret && isEnabled()) {
					// To the first block's start, then the selection is stretched to the last block's end.
					Position2 at;
					// Stops as soon as a block move leaves the position unchanged.
					do {
						at = caret.getCaretPosition();
						caret.moveCaret(MovementCommand.BLOCK_LEFT, false);
					} while (!at.sameAs(caret.getCaretPosition()));
					// Passing true extends the selection from the anchor set by the first loop.
					do {
						at = caret.getCaretPosition();
						caret.moveCaret(MovementCommand.BLOCK_RIGHT, true);
					} while (!at.sameAs(caret.getCaretPosition()));
				}
			}
		});
		actions.put(INSERT_TEXT_ACTION, new javax.swing.AbstractAction(INSERT_TEXT_ACTION) {
			public void actionPerformed(ActionEvent e) {
				final String text = e.getActionCommand();
				// Nothing is inserted when the pane is read-only or disabled, or when the command
				// is null or empty.
				if (null != caret && editable && isEnabled() && null != text && text.length() > 0) {
					caret.insertText(text);
					repaint();
				}
			}
		});
		// Registered under its name and also as the keymap's default, which processKeyEvent falls
		// back to for typed characters.
		final Action typed = BasicEditingActions$DefaultKeyTypedAction.create(DEFAULT_KEY_TYPED);
		actions.put(DEFAULT_KEY_TYPED, typed);
		keymap.setDefaultAction(typed);
	}

	private static void bind(InputMap keys, ActionMap actions, String key, Action action) {
		// The action's NAME serves as both the input map's value and the action map's key; for
		// example, LEFT maps to caret-backward.
		final Object name = action.getValue(Action.NAME);
		keys.put(KeyStroke.getKeyStroke(key), name);
		actions.put(name, action);
	}

	/**
	 * Key strokes bound in the input map run their actions; other typed characters go to the
	 * keymap's default action with the character as the command.
	 */
	@Override
	protected void processKeyEvent(KeyEvent e) {
		// The superclass runs input-map bindings first; when a bound action fires, Swing consumes
		// the event and the code below skips it.
		super.processKeyEvent(e);
		if (e.isConsumed() || e.getID() != KeyEvent.KEY_TYPED) {
			return;
		}
		// Looks up a keymap binding for the typed stroke and otherwise uses the default action;
		// for example, typing 'a' with nothing bound runs the typed action with command "a".
		final Action action = keymap.getAction(KeyStroke.getKeyStrokeForEvent(e));
		final Action run = null != action ? action : keymap.getDefaultAction();
		// Only an enabled action runs, after which the event is consumed and the pane repainted; a
		// missing or disabled action leaves the event unconsumed.
		if (null != run && run.isEnabled()) {
			run.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
					String.valueOf(e.getKeyChar()), e.getWhen(), modifiersOf(e)));
			e.consume();
			repaint();
		}
	}

	/**
	 * Translates the input event's modifier flags into ActionEvent masks; for example, Shift plus
	 * Ctrl gives SHIFT_MASK | CTRL_MASK.
	 */
	private static int modifiersOf(InputEvent e) {
		int m = 0;
		if (e.isShiftDown()) m |= ActionEvent.SHIFT_MASK;
		if (e.isControlDown()) m |= ActionEvent.CTRL_MASK;
		if (e.isAltDown()) m |= ActionEvent.ALT_MASK;
		if (e.isMetaDown()) m |= ActionEvent.META_MASK;
		return m;
	}

	public Keymap getKeymap() {
		return keymap;
	}

	public TextDocument getDocument() {
		return document;
	}

	/**
	 * Shows the document with a new caret at its start.
	 */
	public void setDocument(TextDocument document) {
		final TextDocument old = this.document;
		this.document = document;
		// The new caret takes the current editable flag and is shown only if the pane has focus.
		caret = null == document ? null : new Caret2(this, document);
		if (null != caret) {
			caret.setEditable(editable);
			caret.setVisible(hasFocus());
		}
		firePropertyChange("document", old, document);
		revalidate();
		repaint();
	}

	/**
	 * The four caret getters return the same object, which is null when no document is set.
	 */
	public Caret2 getTextCaret() {
		return caret;
	}

	public Caret2 getEditorCaret() {
		return caret;
	}

	public Caret2 getEditorView() {
		return caret;
	}

	public Caret2 getEditor() {
		return caret;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		final boolean old = this.editable;
		this.editable = editable;
		// The current caret gets the flag at once; setDocument hands it to later carets.
		if (null != caret) {
			caret.setEditable(editable);
		}
		firePropertyChange("editable", old, editable);
	}

	public Insets getMargin() {
		return (Insets) margin.clone();
	}

	public void setMargin(Insets margin) {
		// A null argument means zero margins; the given Insets are copied, so later changes to
		// them do not move the text.
		this.margin = null == margin ? new Insets(0, 0, 0, 0) : (Insets) margin.clone();
		revalidate();
		repaint();
	}

	/**
	 * Selects the whole document: anchor at its start, caret at its end.
	 */
	public void selectAll() {
		// A caret implies a document, so document is not null below.
		if (null == caret) {
			return;
		}
		final Element2 root = document.getModel();
		final TextCursor start = root.getStartPosition();
		final TextCursor end = root.getEndPosition();
		caret.setSelection(start.getCaretPosition(), end.getCaretPosition());
		repaint();
	}

	/**
	 * The format the document shows with where it sets nothing itself: the pane's font and
	 * foreground over the formula defaults.
	 */
	public Format2 defaultFormat() {
		// Returns the cached format until setFont or setForeground clears it.
		if (null != defaults) {
			return defaults;
		}
		// A copy of the formula defaults (paragraph alignment, brackets, roots... included), so
		// blocks that set none of them still lay out.
		final FontFormat format = AlignmentFormat.wrap4(new SimpleFormat(Formula.getDefaultFormat()));
		// A null font or foreground leaves the formula default for that value in place.
		if (null != getFont()) {
			format.applyFont(getFont(), false);
		}
		if (null != getForeground()) {
			format.setValue(ColourFormat.colour, getForeground());
		}
		defaults = format;
		return format;
	}

	@Override
	public void setFont(java.awt.Font font) {
		defaults = null;
		super.setFont(font);
		// A new font changes the text's size, so the layout is revalidated as well as repainted; a
		// new foreground only repaints.
		mustBeRerendered();
	}

	@Override
	public void setForeground(Color fg) {
		defaults = null;
		super.setForeground(fg);
		repaint();
	}

	private Rectangle textBounds() {
		// The area inside border and margin; for example, width 200 with a 1-pixel border and
		// 2-pixel margins gives x 3 and width 200 - 3 - 1 - 2 = 194, and neither width nor height
		// goes below 0.
		final Insets border = getInsets();
		final int x = border.left + margin.left;
		final int y = border.top + margin.top;
		return new Rectangle(x, y,
				Math.max(0, getWidth() - x - border.right - margin.right),
				Math.max(0, getHeight() - y - border.bottom - margin.bottom));
	}

	@Override
	protected void paintComponent(Graphics g) {
		// An opaque pane first fills its whole area, border included, with the background.
		if (isOpaque()) {
			g.setColor(getBackground());
			g.fillRect(0, 0, getWidth(), getHeight());
		}
		if (null == document) {
			return;
		}
		// Paints on a copy, so the clip set here and the dispose in finally leave the caller's
		// Graphics untouched.
		final Graphics2D g2 = (Graphics2D) g.create();
		try {
			if (null == g2.getClip()) {
				g2.setClip(0, 0, getWidth(), getHeight());
			}
			document.rendererFor(this).paint(g2, textBounds());
			// The caret is drawn only while the pane has focus.
			if (null != caret && hasFocus()) {
				caret.paint(g2);
			}
		} finally {
			g2.dispose();
		}
	}

	@Override
	public Dimension getPreferredSize() {
		// A size set through setPreferredSize wins; with no document the superclass answers.
		if (isPreferredSizeSet() || null == document) {
			return super.getPreferredSize();
		}
		// For example, a measured width of 100.2 with 2-pixel margins and no border gives 101 + 1
		// + 4 = 106.
		final Element2.Metrics size = document.rendererFor(this).measure();
		final Insets border = getInsets();
		// One pixel more for the caret, as Swing's text components reserve, so an empty document
		// is never zero wide.
		final int w = (int) Math.ceil(size.width) + 1 + border.left + border.right + margin.left + margin.right;
		// For example, height 10, ascent 12 and descent 3 give 25, and 2-pixel margins with no
		// border make 29.
		final int h = (int) Math.ceil(size.height + size.ascent + size.descent)
				+ border.top + border.bottom + margin.top + margin.bottom;
		return new Dimension(w, h);
	}

	/**
	 * The size the document needs when laid out at the given component width.
	 */
	public Dimension getPreferredSize(int width) {
		final Insets border = getInsets();
		// The usable width, for example 300 with a 1-pixel border and 2-pixel margins gives 294;
		// it is kept at least 1 because renderingAreaWidth ignores values of 0 and below.
		layoutWidth = Math.max(1, width - border.left - border.right - margin.left - margin.right);
		try {
			return getPreferredSize();
		} finally {
			// Reset even if measuring throws, so later layout uses the component's own width
			// again.
			layoutWidth = -1;
		}
	}

	public float renderingAreaWidth() {
		// While getPreferredSize(int) runs, this returns that call's width; otherwise it returns
		// the text area's width, or Float.MAX_VALUE while that area is 0 wide.
		if (layoutWidth > 0) {
			return layoutWidth;
		}
		final int width = textBounds().width;
		return width > 0 ? width : Float.MAX_VALUE;
	}

	public void mustBeRerendered() {
		revalidate();
		repaint();
	}

	public Format2 overrideFormat(Element2 element, Format2 format) {
		// Every call repoints the one shared object at the pane defaults and the given base, so
		// each result is only valid until the next call.
		overrides.setDefault(defaultFormat());
		overrides.setBase(format);
		return overrides;
	}

	public int[] selectionRange(Block block) {
		// Null when there is no caret.
		return null == caret ? null : caret.selectionRange(block);
	}
}
