/*
 * A text component that works as an input field and reports its typed content as plain text. It
 * keeps its width fixed and fits only its height, through usesPreferredSize. getPlainText chooses
 * by the renderer's component type: a RawTextPane whose document is a Formula is serialized with
 * PlainTextSerializer, a JEditorPane returns its whole document trimmed, and any other component
 * throws UnsupportedOperationException. Serialization and text-access failures return a fixed
 * message string instead of throwing.
 */
package rus.sketchpad.model.impl.decorative.components;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import rus.sketchpad.gui.TypeDescription;
import rus.sketchpad.gui.text.TextDocument;
import rus.sketchpad.gui.text.serialization.PlainTextSerializer;
import rus.sketchpad.gui.text.serialization.SerializationException;
import rus.sketchpad.gui.text.ui.RawTextPane;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.view.CanvasView;
import rus.sketchpad.view.styles.ComponentStyle;
import tex.Formula;

@TypeDescription(description = "/rus/sketchpad/model/impl/decorative/components/TextInputField.xml")
public class TextInputField extends TextGlue {
	public TextInputField(TextComponent2 parent, String uid, Vector2D startPoint, ComponentStyle componentStyle, CanvasView view) {
		super(parent, "text-input-field", "TextInputField", uid, startPoint, componentStyle, view);
	}

	public TextInputField(TextComponent2 factory, StorageReadNode node) throws StorageException {
		super(factory, "text-input-field", "TextInputField", node);
	}

	/**
	 * A field sized by its content keeps its width and fits only its height: an empty field's own
	 * width would leave nothing to type into.
	 */
	@Override
	protected boolean usesPreferredSize() {
		return false;
	}

	/**
	 * Reads the text from the renderer's Swing component, not from a stored model field, so the
	 * result is whatever the component currently shows.
	 */
	public String getPlainText() {
		JComponent component = getTextRenderer().getComponent();
		if (component instanceof RawTextPane) {
			TextDocument document = ((RawTextPane) component).getDocument();
			if (!(document instanceof Formula)) {
				// Only Formula documents can be serialized here; any other TextDocument type is
				// rejected.
				throw new UnsupportedOperationException("Text document has unsupported type " + document.getClass());
			}
			Formula formula = (Formula) document;
			PlainTextSerializer serializer = new PlainTextSerializer();
			try {
				formula.serialize(serializer);
				// The serializer collects the plain form while the formula walks itself, and the
				// result is read only after serialize returns.
				return serializer.getResult();
			} catch (SerializationException e) {
				// A serialization failure returns a fixed message string rather than propagating.
				return "Impossible happened!";
			}
		} else if (component instanceof JEditorPane) {
			Document document = ((JEditorPane) component).getDocument();
			int l = document.getLength();
			try {
				// Offsets 0 to getLength() span the whole document, and trim drops leading and
				// trailing whitespace, so "  42 \n" gives "42".
				return document.getText(0, l).trim();
			} catch (BadLocationException e) {
				return "Your Java is broken!";
			}
		} else {
			// Neither pane type matched, so the message names the component class actually found.
			throw new UnsupportedOperationException("Implementation of renderer is " + component.getClass() +
			                                        " which can not be used for text input fields.");
		}
	}
}
