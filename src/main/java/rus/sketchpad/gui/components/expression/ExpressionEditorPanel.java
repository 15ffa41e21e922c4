/*
 * Edits a script in a text area with helpers that write into it: a combo of canvas objects whose
 * uid is inserted when one is chosen, a popup of templates built from a class-path resource, and a
 * toggle that switches the gatherer's canvas picking on and off. Each inserted template that has
 * arguments pushes a TemplateCursor on a stack. The top cursor's current argument is selected, Tab
 * and Shift+Tab step through its arguments, and a finished template is popped so the template
 * around it advances. Object uids go into the top cursor's current argument when there is one,
 * otherwise at the caret. Document inserts and removals, and Alt+Enter commits, notify the
 * registered ChangeListeners.
 */
package rus.sketchpad.gui.components.expression;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.EventListenerList;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.control.MouseEventUtils;
import rus.sketchpad.control.impl.controllers.ObjectGatherer;
import rus.sketchpad.global.SketchpadApplication;
import rus.sketchpad.gui.components.ObjectGathererUser;
import rus.sketchpad.gui.components.expression.templates.Template;
import rus.sketchpad.gui.components.expression.templates.TemplateCursor;
import rus.sketchpad.gui.components.expression.templates.TemplateGroup;
import rus.sketchpad.gui.components.expression.templates.TemplateNode;
import rus.sketchpad.gui.components.expression.templates.TemplateParser;
import rus.sketchpad.model.ICanvasObject;

/**
 * The script editor of the older dialogs: a text area, a list of objects whose uids it inserts,
 * a menu of script templates whose arguments are filled one after another (Tab / Shift+Tab move
 * between them, Enter finishes the innermost template) and a button that picks objects on the
 * canvas.
 */
public class ExpressionEditorPanel extends ObjectGathererUser implements EditorListener {
    private static final Log log = LogFactory.getLog(ExpressionEditorPanel.class);

    /** Class-path resource (without ".xml") of the template menu. */
    public static final String TEMPLATES_RESOURCE = "resources/script_templates";

    /**
     * FocusHighlighter applies the FOCUSED_ pair when the text area gains focus and restores the
     * NORMAL_ pair when it loses focus.
     */
    private static final Color FOCUSED_BACKGROUND = new Color(0xFF, 0xFF, 0xE8);
    private static final Color NORMAL_BACKGROUND = Color.WHITE;
    private static final Border FOCUSED_BORDER = BorderFactory.createLineBorder(new Color(0x33, 0x66, 0xCC), 2);
    /**
     * The 1-pixel empty margin plus the 1-pixel gray line adds up to the 2-pixel width of
     * FOCUSED_BORDER, so the text does not shift when the focus changes.
     */
    private static final Border NORMAL_BORDER = BorderFactory.createCompoundBorder(
            BorderFactory.createEmptyBorder(1, 1, 1, 1), BorderFactory.createLineBorder(Color.GRAY));

    private final JTextArea editor = new JTextArea(6, 40);
    private final JScrollPane editorScroll = new JScrollPane(editor);
    /**
     * Item 0 is always a blank " " entry, and ObjectChoiceListener resets the selection to it
     * after each insertion, so choosing a real object always produces a fresh SELECTED event.
     */
    private final JComboBox cmbObjects = new JComboBox();
    private final JButton btnTemplates = new JButton("f(x)");
    private final JPopupMenu templatesPopup = new JPopupMenu();
    /**
     * The toggle runs on captureFocusModel, the model that focusCaptured and focusReleased select
     * and deselect, so its pressed state follows the capture rather than the clicks alone.
     */
    private final JToggleButton btnCapture = new JToggleButton("@");
    /**
     * Holds TemplateCursor objects, with the innermost template being filled on top; an empty
     * stack means no template is in progress.
     */
    private final Stack templates = new Stack();
    private final EventListenerList listeners = new EventListenerList();

    public ExpressionEditorPanel() {
        super();
        application = SketchpadApplication.getApplication();
        gatherer = new ObjectGatherer(application, this);
        setLayout(new BorderLayout(4, 4));

        editor.setLineWrap(true);
        editor.setBorder(NORMAL_BORDER);
        editor.setBackground(NORMAL_BACKGROUND);
        add(editorScroll, BorderLayout.CENTER);

        JComponent tools = new javax.swing.JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        // The blank first entry is the resting selection that ObjectChoiceListener returns to.
        cmbObjects.addItem(" ");
        tools.add(cmbObjects);
        btnTemplates.setMargin(new Insets(1, 4, 1, 4));
        tools.add(btnTemplates);
        btnCapture.setModel(captureFocusModel);
        btnCapture.setMargin(new Insets(1, 4, 1, 4));
        // A non-focusable toggle does not take keyboard focus from the text area when it is
        // clicked, so the selected argument and the focus highlight stay in place while picking.
        btnCapture.setFocusable(false);
        tools.add(btnCapture);
        add(tools, BorderLayout.NORTH);

        cmbObjects.addItemListener(new ObjectChoiceListener(this));
        btnTemplates.addActionListener(new TemplatesButtonListener(this));
        editor.addMouseListener(new PopupMouseListener(this));
        btnCapture.addActionListener(new CaptureButtonListener(this));
        editor.addFocusListener(new FocusHighlighter(this));

        // Tab, Shift+Tab and Ctrl+Enter are routed to the template actions; with an empty template
        // stack, all three do nothing.
        editor.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), "template-next");
        editor.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, KeyEvent.SHIFT_DOWN_MASK), "template-previous");
        editor.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.CTRL_DOWN_MASK), "template-finish");
        editor.getActionMap().put("template-next", new NextArgumentAction(this));
        editor.getActionMap().put("template-previous", new PreviousArgumentAction(this));
        editor.getActionMap().put("template-finish", new FinishTemplateAction(this));
        // Alt+Enter commits the expression: every open template is dropped and the listeners are
        // notified.
        editor.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.ALT_DOWN_MASK), "check");
        editor.getActionMap().put("check", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                new CommitEditListener(ExpressionEditorPanel.this).actionPerformed(e);
            }
        });
        // Every insertion or removal notifies the listeners, and commitEdit notifies them again. A
        // listener therefore cannot tell a commit from an edit by the event alone. Attribute-only
        // changes are ignored.
        editor.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                fireStateChanged();
            }

            public void removeUpdate(DocumentEvent e) {
                fireStateChanged();
            }

            public void changedUpdate(DocumentEvent e) {
            }
        });
        addHierarchyListener(hierarhyListener);
        // The menu is built last, once the button whose enabled state depends on it exists.
        loadTemplates();
    }

    /**
     * A missing or broken template resource is logged at info level and is not fatal. Any menu
     * entries added before the failure stay, and the button is enabled only when the popup got at
     * least one top-level entry.
     */
    private void loadTemplates() {
        try {
            TemplateGroup root = TemplateParser.build(TEMPLATES_RESOURCE);
            fillMenu(templatesPopup, root);
        } catch (Exception e) {
            log.info("No script templates: " + e.getMessage());
        }
        btnTemplates.setEnabled(templatesPopup.getComponentCount() > 0);
    }

    /**
     * Walks the group recursively in the order of getItems. A subgroup becomes a submenu that is
     * filled before it is added, and a template becomes an item whose action inserts that template
     * at the selection.
     */
    private void fillMenu(JComponent menu, TemplateGroup group) {
        for (Iterator it = group.getItems().iterator(); it.hasNext();) {
            TemplateNode node = (TemplateNode) it.next();
            if (node instanceof TemplateGroup) {
                JMenu sub = new JMenu(node.getName());
                fillMenu(sub, (TemplateGroup) node);
                menu.add(sub);
            } else {
                JMenuItem item = new JMenuItem(new InsertTemplateAction(this, (Template) node));
                // The action carries no name, so the label and tooltip are set on the item
                // directly.
                item.setText(node.getName());
                item.setToolTipText(node.getDescription());
                menu.add(item);
            }
        }
    }

    // ---- content

    public String getExpression() {
        return editor.getText();
    }

    public void setExpression(String text) {
        // The cursors' positions point into the text about to be replaced, so the template state
        // is dropped first. The new text then reaches the listeners through the document listener;
        // null is written as "".
        templates.clear();
        editor.setText(null == text ? "" : text);
    }

    public JTextComponent getEditor() {
        return editor;
    }

    /** The objects offered in the list (their uids are inserted). */
    public void setObjects(List objects) {
        // Adding the first item to the emptied combo selects it. That fires a SELECTED event for
        // the blank String, which ObjectChoiceListener ignores. Entries that are not ICanvasObject
        // are listed but insert nothing when chosen.
        cmbObjects.removeAllItems();
        cmbObjects.addItem(" ");
        if (null != objects) {
            for (Object o : objects)
                cmbObjects.addItem(o);
        }
    }

    /**
     * Inserts an object reference: into the current argument of the innermost template, or at
     * the caret. With moveNext the next argument is selected afterwards.
     */
    public void insertArgument(String value, boolean moveNext) {
        // For example, with a template open on argument 0 of 2, the value replaces that argument's
        // text and, with moveNext, argument 1 becomes selected. With no open template, or one
        // whose index is past its last argument, the value replaces the selection at the caret and
        // nothing moves. The template path returns before the focus request at the end.
        try {
            if (!templates.empty()) {
                TemplateCursor cursor = (TemplateCursor) templates.peek();
                if (cursor.isValidArgumentIndex()) {
                    cursor.insertArgument(editor.getDocument(), value);
                    if (moveNext)
                        moveNextArgument();
                    else
                        selectCurrentArgument();
                    return;
                }
            }
            editor.replaceSelection(value);
        } catch (BadLocationException e) {
            log.warn("Can't insert " + value, e);
        }
        editor.requestFocusInWindow();
    }

    /** Writes the template at the caret (replacing the selection) and selects its first argument. */
    public void insertTemplate(Document doc, Template template) {
        try {
            int start = editor.getSelectionStart();
            int end = editor.getSelectionEnd();
            // The selection is removed first and the template is written at its start, so a
            // template chosen while an argument is selected takes that argument's place.
            if (end > start)
                doc.remove(start, end - start);
            TemplateCursor cursor = template.insert(doc, start);
            // A template without arguments is never pushed; the caret just goes to its end. One
            // with arguments becomes the new innermost cursor, and its first argument is selected.
            if (cursor.getArgumentsCount() > 0) {
                templates.push(cursor);
                selectCurrentArgument();
            } else {
                editor.setCaretPosition(cursor.getPositionEnd().getOffset());
            }
        } catch (BadLocationException e) {
            log.warn("Can't insert template " + template, e);
        }
        editor.requestFocusInWindow();
    }

    public void moveNextArgument() {
        if (templates.empty())
            return;
        TemplateCursor cursor = (TemplateCursor) templates.peek();
        // When the last argument is passed, the index is set to the count, one past the end, which
        // marks the template as done. finishTemplates then pops it and advances the templates
        // around it. For example, Tab on argument 1 of 2 sets index 2 and closes the template.
        if (cursor.hasNextArguments()) {
            cursor.nextArgument();
            selectCurrentArgument();
        } else {
            cursor.setArgumentIndex(cursor.getArgumentsCount());
            finishTemplates();
        }
    }

    public void movePreviousArgument() {
        if (templates.empty())
            return;
        TemplateCursor cursor = (TemplateCursor) templates.peek();
        // On the first argument this does nothing; Shift+Tab never steps back into an enclosing
        // template.
        if (cursor.getArgumentIndex() > 0) {
            cursor.prevArgument();
            selectCurrentArgument();
        }
    }

    private void selectCurrentArgument() {
        if (templates.empty())
            return;
        TemplateCursor cursor = (TemplateCursor) templates.peek();
        // With an invalid index, the current selection and tooltip are left as they are.
        if (!cursor.isValidArgumentIndex())
            return;
        int index = cursor.getArgumentIndex();
        // The whole argument text is selected, so typing or an inserted uid replaces it, and the
        // argument's description becomes the tooltip.
        editor.select(cursor.getPositionStart(index).getOffset(), cursor.getPositionEnd(index).getOffset());
        editor.setToolTipText(cursor.getArgumentDescription(index));
    }

    /**
     * Closes the templates whose arguments are all filled (the caret goes after the last one) and
     * selects the current argument of the template around them.
     */
    private void finishTemplates() {
        // Pops every top cursor whose index is past its end, cascading outwards. For example, when
        // an inner template closes and the outer one is on its last argument, the outer index is
        // set to its count, so the next pass pops it too and the caret ends after the outer
        // template. The loop stops at the first cursor that still has a valid argument.
        while (!templates.empty()) {
            TemplateCursor cursor = (TemplateCursor) templates.peek();
            if (cursor.isValidArgumentIndex())
                break;
            templates.pop();
            // setCaretPosition rejects offsets beyond the document length, so the end is clamped
            // to it.
            editor.setCaretPosition(Math.min(cursor.getPositionEnd().getOffset(), editor.getDocument().getLength()));
            editor.setToolTipText(null);
            if (!templates.empty()) {
                TemplateCursor outer = (TemplateCursor) templates.peek();
                if (outer.hasNextArguments())
                    outer.nextArgument();
                else
                    outer.setArgumentIndex(outer.getArgumentsCount());
            }
        }
        // Selects the argument the surviving top cursor now points at; with the stack empty, the
        // caret set above stays.
        selectCurrentArgument();
    }

    /** Tells the listeners that the expression is done (e.g. to check it). */
    private void commitEdit() {
        // All open templates are dropped without moving the caret or the selection.
        templates.clear();
        editor.setToolTipText(null);
        fireStateChanged();
    }

    // ---- listeners

    public void addChangeListener(ChangeListener l) {
        listeners.add(ChangeListener.class, l);
    }

    public void removeChangeListener(ChangeListener l) {
        listeners.remove(ChangeListener.class, l);
    }

    protected void fireStateChanged() {
        // One event object is shared by all listeners; getListeners returns an array, so listeners
        // added or removed during dispatch do not affect this round.
        ChangeEvent e = new ChangeEvent(this);
        for (ChangeListener l : listeners.getListeners(ChangeListener.class))
            l.stateChanged(e);
    }

    // ---- EditorListener (the gatherer)

    public void dispatchEvent(KeyEvent ke) {
        // Only a key press of Escape is handled; it calls releaseFocus. All other keys are ignored
        // here.
        if (ke.getID() == KeyEvent.KEY_PRESSED && ke.getKeyCode() == KeyEvent.VK_ESCAPE)
            releaseFocus();
    }

    public void objectGathered(ICanvasObject co) {
        // A null object is ignored. Each pick fills the current argument and moves to the next
        // one, so consecutive picks fill consecutive arguments.
        if (null != co)
            insertArgument(co.getUid(), true);
    }

    public void objectMissed() {
        releaseFocus();
    }

    public void focusCaptured() {
        captureFocusModel.setSelected(true);
    }

    public void focusReleased() {
        captureFocusModel.setSelected(false);
    }

    // ---- accessors of the panel's handlers (the handler classes nested below)

    static JComboBox getObjectsCombo(ExpressionEditorPanel panel) {
        return panel.cmbObjects;
    }

    static JButton getTemplatesButton(ExpressionEditorPanel panel) {
        return panel.btnTemplates;
    }

    static JPopupMenu getTemplatesPopup(ExpressionEditorPanel panel) {
        return panel.templatesPopup;
    }

    static JTextComponent getEditor(ExpressionEditorPanel panel) {
        return panel.editor;
    }

    static void commitEditOf(ExpressionEditorPanel panel) {
        panel.commitEdit();
    }

    static ObjectGatherer getGatherer(ExpressionEditorPanel panel) {
        return panel.gatherer;
    }

    static Color getFocusedBackground() {
        return FOCUSED_BACKGROUND;
    }

    static JComponent getEditorComponent(ExpressionEditorPanel panel) {
        return panel.editor;
    }

    static Border getFocusedBorder() {
        return FOCUSED_BORDER;
    }

    static Color getNormalBackground() {
        return NORMAL_BACKGROUND;
    }

    static Border getNormalBorder() {
        return NORMAL_BORDER;
    }

    static Stack getTemplates(ExpressionEditorPanel panel) {
        return panel.templates;
    }

    static void finishTemplatesOf(ExpressionEditorPanel panel) {
        panel.finishTemplates();
    }

    private static class ObjectChoiceListener implements ItemListener {

        private final ExpressionEditorPanel panel;

        ObjectChoiceListener(ExpressionEditorPanel panel)
        {
            this.panel = panel;
        }

        public void itemStateChanged(ItemEvent e) {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                Object item = e.getItem();
                // Only canvas objects insert anything; the blank entry, and any other kind of
                // item, is skipped.
                if (item != null && item instanceof ICanvasObject) {
                    ICanvasObject obj = (ICanvasObject)item;
                    panel.insertArgument(obj.getUid(), true);
                    // The reset fires its own SELECTED event for the blank entry, which the check
                    // above ignores. It also lets the same object be chosen again.
                    ExpressionEditorPanel.getObjectsCombo(panel).setSelectedIndex(0);
                }
            }
        }

    }

    private static class TemplatesButtonListener implements ActionListener {

        private final ExpressionEditorPanel panel;

        TemplatesButtonListener(ExpressionEditorPanel panel)
        {
            this.panel = panel;
        }

        public void actionPerformed(ActionEvent e) {
            // The popup opens just below the button's lower edge.
            ExpressionEditorPanel.getTemplatesPopup(panel).show(ExpressionEditorPanel.getTemplatesButton(panel),
                    0, ExpressionEditorPanel.getTemplatesButton(panel).getHeight());
        }

    }

    private static class PopupMouseListener extends MouseAdapter {

        private final ExpressionEditorPanel panel;

        PopupMouseListener(ExpressionEditorPanel panel)
        {
            this.panel = panel;
        }

        public void mouseReleased(MouseEvent e) {
            // Opens the same template popup at the mouse point. The chosen template is still
            // written at the editor's current selection, not at the click point.
            if (MouseEventUtils.isPopupTrigger(e)) {
                ExpressionEditorPanel.getTemplatesPopup(panel).show(ExpressionEditorPanel.getEditor(panel),
                        e.getX(), e.getY());
            }
        }
    }

    private static class CommitEditListener implements ActionListener {

        private final ExpressionEditorPanel panel;

        CommitEditListener(ExpressionEditorPanel panel)
        {
            this.panel = panel;
        }

        public void actionPerformed(ActionEvent e) {
            ExpressionEditorPanel.commitEditOf(panel);
        }

    }

    private static class CaptureButtonListener implements ActionListener {

        private final ExpressionEditorPanel panel;

        CaptureButtonListener(ExpressionEditorPanel panel)
        {
            this.panel = panel;
        }

        public void actionPerformed(ActionEvent e)
        {
            // Each press switches the gatherer's state: it calls releaseFocus while the gatherer
            // is active, and captureFocus otherwise.
            if (ExpressionEditorPanel.getGatherer(panel).isActive())
                panel.releaseFocus();
            else
                panel.captureFocus();
        }

    }

    private static class FocusHighlighter extends FocusAdapter {

        private final ExpressionEditorPanel panel;

        FocusHighlighter(ExpressionEditorPanel panel)
        {
            this.panel = panel;
        }

        public void focusGained(FocusEvent e) {
            ExpressionEditorPanel.getEditorComponent(panel).setBackground(ExpressionEditorPanel.getFocusedBackground());
            ExpressionEditorPanel.getEditorComponent(panel).setBorder(ExpressionEditorPanel.getFocusedBorder());
        }

        public void focusLost(FocusEvent e) {
            ExpressionEditorPanel.getEditorComponent(panel).setBackground(ExpressionEditorPanel.getNormalBackground());
            ExpressionEditorPanel.getEditorComponent(panel).setBorder(ExpressionEditorPanel.getNormalBorder());
        }
    }

    private static class InsertTemplateAction extends AbstractAction {

        private final Template template;
        private final ExpressionEditorPanel panel;

        InsertTemplateAction(ExpressionEditorPanel panel, Template template)
        {
            this.panel = panel;
            this.template = template;
        }

        /**
         * Each menu item holds its own template; the insertion goes through insertTemplate, which
         * pushes a cursor when the template has arguments.
         */
        public void actionPerformed(ActionEvent e) {
            Document doc = ExpressionEditorPanel.getEditor(panel).getDocument();
            panel.insertTemplate(doc, template);
        }

    }

    private static class NextArgumentAction extends AbstractAction {

        private final ExpressionEditorPanel panel;

        NextArgumentAction(ExpressionEditorPanel panel)
        {
            this.panel = panel;
        }

        public void actionPerformed(ActionEvent e) {
            panel.moveNextArgument();
        }
    }

    private static class PreviousArgumentAction extends AbstractAction {

        private final ExpressionEditorPanel panel;

        PreviousArgumentAction(ExpressionEditorPanel panel)
        {
            this.panel = panel;
        }

        public void actionPerformed(ActionEvent e) {
            panel.movePreviousArgument();
        }
    }

    private static class FinishTemplateAction extends AbstractAction {

        private final ExpressionEditorPanel panel;

        FinishTemplateAction(ExpressionEditorPanel panel)
        {
            this.panel = panel;
        }

        public void actionPerformed(ActionEvent e) {
            // Marks the innermost template as done by moving its index past the last argument.
            // finishTemplates then closes it and any enclosing template whose last argument it
            // was. With no open template, this does nothing.
            if (!ExpressionEditorPanel.getTemplates(panel).empty())
            {
                TemplateCursor topTemplate = (TemplateCursor) ExpressionEditorPanel.getTemplates(panel).peek();
                topTemplate.setArgumentIndex(topTemplate.getArgumentsCount());
                ExpressionEditorPanel.finishTemplatesOf(panel);
            }
        }

    }
}
