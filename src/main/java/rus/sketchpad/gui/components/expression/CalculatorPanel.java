/*
 * Builds an expression calculator: an AEEditorPane in a scroll pane, a keypad below it and a
 * status line above it that stays hidden while it has no text. The keypad is inserted from an XML
 * layout by a SwingEngine created with this panel; a missing or failing layout gives a built-in
 * six-column button grid instead. Each insert or removal in the document reruns updateStatus,
 * which shows a parse error or a computed value, and then notifies change listeners. As an
 * EditorListener it receives picked canvas objects, filters them, formats them and inserts them at
 * the caret.
 */
package rus.sketchpad.gui.components.expression;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.EventListenerList;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.BadLocationException;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

import org.swixml.SwingEngine;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import app.ObjectViewLoader;
import filter.Filter;
import filter.NoneFilter;
import richtext.NamesResolver;
import rus.sketchpad.gui.components.CanvasInputPanel;
import rus.sketchpad.helpers.expressions.editorkit.AEDocument;
import rus.sketchpad.helpers.expressions.editorkit.AEEditorPane;
import rus.sketchpad.helpers.expressions.editorkit.NamesResolverImpl;
import rus.sketchpad.helpers.scripting.ScriptSource;
import rus.sketchpad.helpers.scripting.ScriptingContext;
import rus.sketchpad.helpers.scripting.SourceType;
import rus.sketchpad.model.ICanvasObject;

/**
 * The calculator: an expression editor with a keypad (loaded from an XML layout beside the class,
 * or the one given to the constructor) and a status line. Objects picked on the canvas while the
 * editor has the focus are inserted at the caret, written by the formatter. The source may also be
 * a script (JS), which is kept and edited as plain text.
 */
public class CalculatorPanel extends CanvasInputPanel implements EditorListener {
    private static final Log log = LogFactory.getLog(CalculatorPanel.class);

    /** Writes a picked object into the expression. */
    public interface ObjectFormatter {
        String format(ICanvasObject object);
    }

    /** Refers to an object by its uid. */
    public static class DefaultFormatter implements ObjectFormatter {
        public String format(ICanvasObject object) {
            return object.getUid();
        }
    }

    /**
     * Shared by the error border and the status text colour.
     */
    private static final Color ERROR_COLOR = new Color(0xC0, 0, 0);
    /**
     * Both borders are a 1-pixel line plus 2 pixels of padding, so switching between them does not
     * resize the editor.
     */
    private static final Border NORMAL_BORDER = BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(Color.GRAY), BorderFactory.createEmptyBorder(2, 2, 2, 2));
    private static final Border ERROR_BORDER = BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(ERROR_COLOR), BorderFactory.createEmptyBorder(2, 2, 2, 2));

    private final AEEditorPane editor = new AEEditorPane();
    private final JScrollPane editorScroll;
    private final JPanel keypad = new JPanel();
    private final JLabel status = new JLabel(" ");
    /**
     * Receives only significant edits from the document, so undo steps over the highlighter's
     * attribute changes.
     */
    private final UndoManager undo = new UndoManager();
    private final EventListenerList listeners = new EventListenerList();
    /**
     * Stays null when the built-in keypad is used; setVariableName then has no button to update.
     */
    private SwingEngine keypadEngine;

    private ObjectFormatter formatter = new DefaultFormatter();
    /**
     * NONE turns off capturing canvas picks when the editor gains focus.
     */
    private Filter objectFilter = NoneFilter.NONE;
    private ScriptingContext scriptingContext;
    private String variableName;
    /**
     * When true and a scripting context is set, a parsed expression's value is shown in the status
     * line.
     */
    private boolean computableMode = false;
    private boolean validatingMode = true;
    /**
     * JS sources skip parsing and status checks in updateStatus.
     */
    private SourceType sourceType = SourceType.EXPRESSION;

    public CalculatorPanel() {
        // A null resource, when nothing is found beside the class, leads to the built-in keypad.
        this(ObjectViewLoader.findClassResource(CalculatorPanel.class));
    }

    /** @param layoutPath class-path resource of the keypad layout */
    public CalculatorPanel(String layoutPath) {
        // Class.getResource resolves the path against this class's package unless it starts with a
        // slash, and returns null when nothing is found.
        this(CalculatorPanel.class.getResource(layoutPath));
    }

    private CalculatorPanel(URL keypadLayout) {
        super(new BorderLayout(0, 3));
        AEDocument doc = editor.getAEDocument();
        // Starts with the default resolver; setNamesResolver can replace it later.
        doc.setNamesResolver(new NamesResolverImpl());
        editor.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        editorScroll = new JScrollPane(editor);
        editorScroll.setBorder(NORMAL_BORDER);
        editorScroll.setPreferredSize(new java.awt.Dimension(200, 50));
        add(editorScroll, BorderLayout.CENTER);

        keypad.setOpaque(false);
        // Any exception from loading the layout is logged and the built-in grid is used instead.
        if (null != keypadLayout) {
            try {
                keypadEngine = new SwingEngine(this);
                keypadEngine.insert(keypadLayout, keypad);
            } catch (Exception e) {
                log.warn("Can't load the calculator keypad " + keypadLayout, e);
                // Reset so the fallback below runs and setVariableName does not search a
                // half-built layout.
                keypadEngine = null;
            }
        }
        if (null == keypadEngine)
            buildDefaultKeypad();
        add(keypad, BorderLayout.SOUTH);
        status.setFont(status.getFont().deriveFont(Font.PLAIN));
        add(status, BorderLayout.NORTH);
        // Hidden until updateStatus has text to show.
        status.setVisible(false);

        // Every text change refreshes the status and fires a ChangeEvent.
        doc.addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                contentChanged();
            }

            public void removeUpdate(DocumentEvent e) {
                contentChanged();
            }

            public void changedUpdate(DocumentEvent e) {
            }
        });
        doc.addUndoableEditListener(new UndoableEditListener() {
            public void undoableEditHappened(UndoableEditEvent e) {
                // attribute changes of the highlighter are not undone on their own
                if (e.getEdit().isSignificant())
                    undo.addEdit(e.getEdit());
            }
        });
        installUndoKeys();

        editor.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                // Starts capturing canvas picks on focus only when a filter is set and this panel
                // is not already the capturer.
                if (objectFilter != NoneFilter.NONE && !isGathererCaptured(CalculatorPanel.this))
                    captureGathererInput(CalculatorPanel.this, objectFilter);
            }
        });
    }

    private void installUndoKeys() {
        // The platform's menu shortcut mask, so undo is Ctrl+Z on most systems and Command+Z where
        // that is the menu key.
        int menu = java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        editor.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, menu), "calculator-undo");
        editor.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_Y, menu), "calculator-redo");
        // Shift plus the undo key is a second binding for redo.
        editor.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, menu | InputEvent.SHIFT_DOWN_MASK), "calculator-redo");
        editor.getActionMap().put("calculator-undo", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                try {
                    // The canUndo check skips the usual case, and the catch logs any remaining
                    // failure instead of letting it propagate.
                    if (undo.canUndo())
                        undo.undo();
                } catch (CannotUndoException ex) {
                    log.debug("undo", ex);
                }
            }
        });
        editor.getActionMap().put("calculator-redo", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                try {
                    if (undo.canRedo())
                        undo.redo();
                } catch (CannotRedoException ex) {
                    log.debug("redo", ex);
                }
            }
        });
    }

    /**
     * Twenty-four keys fill four rows of six. Keys ending in "()" are shown without the
     * parentheses but insert them.
     */
    private static final String[] DEFAULT_KEYS = {
        "7", "8", "9", "+", "(", ")",
        "4", "5", "6", "-", "sqrt()", "^",
        "1", "2", "3", "*", "sin()", "cos()",
        "0", ".", ";", "/", "\u03c0", "abs()",
    };

    private void buildDefaultKeypad() {
        keypad.setLayout(new GridLayout(0, 6, 2, 2));
        for (String key : DEFAULT_KEYS) {
            // For example "sqrt()" is labelled "sqrt" while its action command stays "sqrt()".
            JButton b = new JButton(key.endsWith("()") ? key.substring(0, key.length() - 2) : key);
            b.setActionCommand(key);
            b.setMargin(new java.awt.Insets(1, 2, 1, 2));
            // Clicking a key does not take focus from the editor, so the caret and selection
            // survive.
            b.setFocusable(false);
            b.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    onKey(e);
                }
            });
            keypad.add(b);
        }
    }

    // ---- keypad actions (bound by the layout with action="...")

    /** Inserts the button's action command (its text unless set); "()" puts the caret inside. */
    public void onKey(ActionEvent e) {
        // AbstractButton returns its text as the action command when none was set, so a button
        // labelled "7" inserts "7".
        String text = e.getActionCommand();
        if (e.getSource() instanceof AbstractButton) {
            AbstractButton b = (AbstractButton) e.getSource();
            if (null != b.getActionCommand())
                text = b.getActionCommand();
        }
        // Empty commands insert nothing.
        if (null == text || text.length() == 0)
            return;
        insertText(text);
    }

    public void onClear(ActionEvent e) {
        setExpression("");
        focusEditor();
    }

    public void onBackspace(ActionEvent e) {
        try {
            // A selection is deleted as a whole; otherwise the character before the caret is
            // deleted, and nothing happens at position 0.
            int start = editor.getSelectionStart();
            int end = editor.getSelectionEnd();
            if (start != end) {
                editor.getDocument().remove(start, end - start);
            } else if (start > 0) {
                editor.getDocument().remove(start - 1, 1);
            }
        } catch (BadLocationException ex) {
            log.debug("backspace", ex);
        }
        focusEditor();
    }

    public void onUndo(ActionEvent e) {
        if (undo.canUndo())
            undo.undo();
    }

    public void onRedo(ActionEvent e) {
        if (undo.canRedo())
            undo.redo();
    }

    private void insertText(String text) {
        // Text ending in "()" moves the caret back one place. Inserting "sqrt()" at 0 leaves the
        // caret at 6, which is moved to 5, inside the parentheses.
        int caretBack = 0;
        if (text.endsWith("()")) {
            caretBack = 1;
        }
        editor.replaceSelection(text);
        if (caretBack > 0) {
            int pos = editor.getCaretPosition() - caretBack;
            if (pos >= 0)
                editor.setCaretPosition(pos);
        }
        focusEditor();
    }

    // ---- content

    public ScriptSource getSource() {
        String text = getExpression();
        // The stored source type picks the wrapper; the text is the editor's content either way.
        return sourceType == SourceType.JS ? ScriptSource.ofScript(text) : ScriptSource.ofExpression(text);
    }

    public void setSource(ScriptSource source) {
        // Null resets the type to expression and clears the text.
        if (null == source) {
            sourceType = SourceType.EXPRESSION;
            setExpression("");
            return;
        }
        sourceType = source.getType();
        // JS sources are edited as free text.
        editor.setFreeEditing(sourceType == SourceType.JS);
        setExpression(source.getSource());
    }

    public String getExpression() {
        return editor.getText();
    }

    public void setExpression(String text) {
        AEDocument doc = editor.getAEDocument();
        try {
            // Replacing the whole text fires document events, so the status and listeners update,
            // and the edits are recorded for undo unless flushUndo is called afterwards.
            doc.remove(0, doc.getLength());
            if (null != text && text.length() > 0)
                doc.insertString(0, text, null);
            // Re-marks identifiers in the new text before the caret moves to the end.
            doc.highlightIdentifiers();
        } catch (BadLocationException e) {
            throw new RuntimeException(e);
        }
        editor.setCaretPosition(doc.getLength());
    }

    /** True when the source is a script rather than an expression. */
    public boolean isJsSet() {
        return sourceType == SourceType.JS;
    }

    public boolean isExpressionParsed() {
        AEDocument doc = editor.getAEDocument();
        // Parsed means the document recorded no error and built a root node.
        return null == doc.getLastError() && null != doc.getRootNode();
    }

    public Throwable getLastError() {
        return editor.getAEDocument().getLastError();
    }

    public void flushUndo() {
        undo.discardAllEdits();
    }

    /** Inserts a name (an object's uid) at the caret, replacing the selection. */
    public void insertReference(String reference) {
        insertObject(reference);
    }

    /** Inserts the object's name (its uid) at the caret. */
    public void insertObject(ICanvasObject object) {
        insertObject(object.getUid());
    }

    public void insertObject(String identifier) {
        if (null == identifier)
            return;
        AEDocument doc = editor.getAEDocument();
        try {
            int start = editor.getSelectionStart();
            int end = editor.getSelectionEnd();
            // A selection is replaced by the inserted name.
            if (end > start)
                doc.remove(start, end - start);
            // Text made only of letters, digits, underscore and dollar, such as "A1", is inserted
            // as one identifier; anything else, such as "f(x)", is inserted as plain text and
            // re-highlighted.
            if (identifier.matches("[\\p{L}\\p{N}_$]+")) {
                doc.insertIdentifier(start, identifier);
            } else {
                // e.g. a call f(x): the names in it are marked by the highlighter
                doc.insertString(start, identifier, null);
                doc.highlightIdentifiers();
            }
            // Places the caret right after the inserted text.
            editor.setCaretPosition(start + identifier.length());
        } catch (BadLocationException e) {
            log.warn("Can't insert " + identifier, e);
        }
    }

    // ---- settings

    public void setFormatter(ObjectFormatter formatter) {
        // Null restores the uid formatter.
        this.formatter = null == formatter ? new DefaultFormatter() : formatter;
    }

    public ObjectFormatter getFormatter() {
        return formatter;
    }

    public void setObjectFilter(Filter filter) {
        // Null maps to NONE, which stops capture on focus.
        this.objectFilter = null == filter ? NoneFilter.NONE : filter;
    }

    public Filter getObjectFilter() {
        return objectFilter;
    }

    public void setNamesResolver(NamesResolver resolver) {
        AEDocument doc = editor.getAEDocument();
        // Null restores the default resolver. The document is then refreshed and re-highlighted so
        // existing names are resolved again.
        doc.setNamesResolver(null == resolver ? new NamesResolverImpl() : resolver);
        doc.refresh();
        doc.highlightIdentifiers();
    }

    public NamesResolver getNamesResolver() {
        return editor.getAEDocument().getNamesResolver();
    }

    public void setScriptingContext(ScriptingContext context) {
        this.scriptingContext = context;
        // The status line may now be able to compute a value.
        updateStatus();
    }

    public ScriptingContext getScriptingContext() {
        return scriptingContext;
    }

    /** The variable of the function being edited; a keypad button with id "btnVar" types it. */
    public void setVariableName(String name) {
        this.variableName = name;
        // Only a layout keypad can hold "btnVar". It types the name and is hidden when the name is
        // null or empty.
        if (null != keypadEngine) {
            Component c = keypadEngine.find("btnVar");
            if (c instanceof AbstractButton) {
                ((AbstractButton) c).setText(name);
                ((AbstractButton) c).setActionCommand(name);
                c.setVisible(null != name && name.length() > 0);
            }
        }
    }

    public String getVariableName() {
        return variableName;
    }

    /** Shows the value of the expression in the status line (when it has one). */
    public void setComputableMode(boolean computable) {
        // Each mode setter reruns updateStatus so the change shows at once.
        this.computableMode = computable;
        updateStatus();
    }

    public boolean isComputableMode() {
        return computableMode;
    }

    /** Shows parse errors in the status line and marks the editor. */
    public void setValidatingMode(boolean validating) {
        this.validatingMode = validating;
        updateStatus();
    }

    public boolean isValidatingMode() {
        return validatingMode;
    }

    // ---- editor access

    public void focusEditor() {
        editor.requestFocusInWindow();
    }

    public void selectAll() {
        editor.selectAll();
    }

    public void requestFocus() {
        editor.requestFocus();
    }

    public boolean requestFocusInWindow() {
        return editor.requestFocusInWindow();
    }

    public void addEditorKeyListener(KeyListener l) {
        editor.addKeyListener(l);
    }

    public void removeEditorKeyListener(KeyListener l) {
        editor.removeKeyListener(l);
    }

    /** Focus listeners hear the editor's focus, which is where the panel's focus is. */
    public synchronized void addFocusListener(FocusListener l) {
        // editor is still null while the superclass constructor runs, because field initializers
        // have not run yet; the same holds in removeFocusListener and setFont.
        super.addFocusListener(l);
        if (null != editor)
            editor.addFocusListener(l);
    }

    public synchronized void removeFocusListener(FocusListener l) {
        super.removeFocusListener(l);
        if (null != editor)
            editor.removeFocusListener(l);
    }

    public JComponent getEditorComponent() {
        return editor;
    }

    public void setFont(Font font) {
        super.setFont(font);
        if (null != editor)
            editor.setFont(font);
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        editor.setEnabled(enabled);
        // Also toggles editability, so a disabled calculator takes no typing.
        editor.setEditable(enabled);
        setEnabled(keypad, enabled);
    }

    /**
     * Walks the keypad tree recursively, so buttons nested in layout panels are toggled too.
     */
    private static void setEnabled(java.awt.Container c, boolean enabled) {
        for (Component child : c.getComponents()) {
            child.setEnabled(enabled);
            if (child instanceof java.awt.Container)
                setEnabled((java.awt.Container) child, enabled);
        }
    }

    // ---- change listeners

    public void addChangeListener(ChangeListener l) {
        listeners.add(ChangeListener.class, l);
    }

    public void removeChangeListener(ChangeListener l) {
        listeners.remove(ChangeListener.class, l);
    }

    /**
     * A fresh ChangeEvent with this panel as source goes to each registered listener.
     */
    protected void fireStateChanged() {
        ChangeEvent e = new ChangeEvent(this);
        for (ChangeListener l : listeners.getListeners(ChangeListener.class)) {
            l.stateChanged(e);
        }
    }

    private void contentChanged() {
        updateStatus();
        fireStateChanged();
    }

    private void updateStatus() {
        String text = null;
        boolean error = false;
        String expr = editor.getText();
        // JS text and blank text get no parse check and no value, which leaves the status hidden
        // and the normal border.
        if (sourceType != SourceType.JS && null != expr && expr.trim().length() > 0) {
            if (!isExpressionParsed()) {
                if (validatingMode) {
                    Throwable t = getLastError();
                    // Shows the parse error's message, or "?" when no error object was kept, and
                    // only in validating mode.
                    text = null == t ? "?" : String.valueOf(t.getMessage());
                    error = true;
                }
            } else if (computableMode && null != scriptingContext) {
                try {
                    Object value = scriptingContext.evaluate(ScriptSource.ofExpression(expr));
                    if (value instanceof Number || value instanceof Boolean || value instanceof String)
                        text = "= " + value;
                } catch (RuntimeException e) {
                    // an expression of the function's variable has no single value
                }
            }
        }
        // Resets the border after focusCaptured or an earlier error, and hides the status line
        // when there is no text.
        editorScroll.setBorder(error ? ERROR_BORDER : NORMAL_BORDER);
        status.setForeground(error ? ERROR_COLOR : getForeground());
        status.setText(null == text ? " " : text);
        status.setVisible(null != text);
        revalidate();
    }

    // ---- EditorListener (the gatherer of the dialog)

    public void dispatchEvent(KeyEvent ke) {
        // Rebuilds the event with the editor as its source, so the editor handles keys caught
        // elsewhere as if they were typed into it.
        KeyEvent copy = new KeyEvent(editor, ke.getID(), ke.getWhen(), ke.getModifiersEx(), ke.getKeyCode(), ke.getKeyChar(), ke.getKeyLocation());
        editor.dispatchEvent(copy);
    }

    public void objectGathered(ICanvasObject co) {
        // Null objects and objects the filter rejects are ignored.
        if (null == co || !objectFilter.evaluate(co))
            return;
        insertObject(formatter.format(co));
        // Focus is requested after the current event has been processed.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                focusEditor();
            }
        });
    }

    public void objectMissed() {
        focusEditor();
    }

    public void focusCaptured() {
        // A 2-pixel line plus 1 pixel of padding keeps the same 3-pixel insets as the normal
        // border while marking capture.
        editorScroll.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Color.BLACK, 2), BorderFactory.createEmptyBorder(1, 1, 1, 1)));
    }

    public void focusReleased() {
        // Restores the normal or error border that focusCaptured replaced.
        updateStatus();
    }
}
