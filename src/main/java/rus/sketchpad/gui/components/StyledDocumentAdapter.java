/*
 * Keeps a styled document and a ValueModel in step in both directions. Edits to the document are
 * written to the model, and model changes replace the whole text. Both paths set the shared
 * updating flag so that each write does not echo back through the other listener.
 */
package rus.sketchpad.gui.components;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.StyledDocument;

import com.jgoodies.binding.value.ValueModel;

import rus.sketchpad.helpers.scripting.ScriptSource;

/**
 * A styled document whose text is the value of a value model (a String, or a ScriptSource kept of
 * the same type): edits are written to the model, model changes replace the text. The document it
 * replaces gives the text while the model holds nothing.
 */
public class StyledDocumentAdapter extends DefaultStyledDocument {

    private final ValueModel valueModel;
    /**
     * Set while either side is writing; both listeners return early when it is true.
     */
    private boolean updating = false;

    public StyledDocumentAdapter(ValueModel valueModel, StyledDocument original) {
        super();
        this.valueModel = valueModel;
        // The model's value wins. The original document's text is used only when the model yields
        // null.
        String initial = textOf(valueModel.getValue());
        if (null == initial && null != original) {
            try {
                initial = original.getText(0, original.getLength());
            } catch (BadLocationException e) {
                initial = null;
            }
        }
        // An empty string stands in when neither source has text.
        setTextQuietly(null == initial ? "" : initial);

        addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                writeModel();
            }

            public void removeUpdate(DocumentEvent e) {
                writeModel();
            }

            // Only inserts and removals change the text, so attribute changes are not written to
            // the model.
            public void changedUpdate(DocumentEvent e) {
            }
        });
        valueModel.addValueChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                // Ignores the change this adapter itself caused in writeModel.
                if (updating)
                    return;
                String text = textOf(evt.getNewValue());
                setTextQuietly(null == text ? "" : text);
            }
        });
    }

    /**
     * A ScriptSource gives its source text; any other non-null value gives toString(); null stays
     * null.
     */
    private static String textOf(Object value) {
        if (value instanceof ScriptSource)
            return ((ScriptSource) value).getSource();
        return null == value ? null : value.toString();
    }

    private String getAllText() {
        try {
            return getText(0, getLength());
        } catch (BadLocationException e) {
            throw new RuntimeException(e);
        }
    }

    private void setTextQuietly(String text) {
        // When the text is unchanged, nothing is replaced, so no document events or model writes
        // follow.
        if (text.equals(getAllText()))
            return;
        updating = true;
        try {
            remove(0, getLength());
            insertString(0, text, null);
        } catch (BadLocationException e) {
            throw new RuntimeException(e);
        } finally {
            updating = false;
        }
    }

    private void writeModel() {
        if (updating)
            return;
        String text = getAllText();
        Object old = valueModel.getValue();
        Object value;
        // The old value's SourceType is kept, so a script stays a script after editing; otherwise
        // a plain String is stored.
        if (old instanceof ScriptSource)
            value = new ScriptSource(text, ((ScriptSource) old).getType());
        else
            value = text;
        updating = true;
        try {
            valueModel.setValue(value);
        } finally {
            updating = false;
        }
    }
}
