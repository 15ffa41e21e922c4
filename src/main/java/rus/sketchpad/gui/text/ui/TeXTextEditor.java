/*
 * Wraps a RawTextPane in a scroll pane, with the TeX helper's shared toolbar above it and the
 * helper's popup attached. setText parses text with the current names resolver and object
 * formatter into a new undoable Formula and swaps it into the pane; getText serializes the pane's
 * document back to LaTeX. One change listener moves from the old document to the new one on each
 * swap. On every view change it fires text and richText.
 */
package rus.sketchpad.gui.text.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import app.colors.NullNamesResolver;
import app.colors.TexText;
import richtext.NamesResolver;
import richtext.ObjectFormatter;
import richtext.RichText;
import rus.sketchpad.gui.components.editors.RawTextPaneAdapter;
import rus.sketchpad.gui.components.editors.tex.TeXEditorHelper;
import rus.sketchpad.gui.text.TextDocument;
import rus.sketchpad.gui.text.flavours.text.input.SourceType;
import rus.sketchpad.gui.text.serialization.LatexSerializer;
import rus.sketchpad.gui.text.serialization.SerializationException;
import rus.sketchpad.helpers.ColorPalette;
import rus.sketchpad.view.TextMode;
import tex.Formula;

/**
 * Multi-line TeX editor: the editing pane in a scroll pane under the TeX toolbar. The text is kept
 * as an undoable formula document and read back as LaTeX; "text" and "richText" fire on every
 * change of the document.
 */
public class TeXTextEditor extends JPanel {
	private final static Log log = LogFactory.getLog(TeXTextEditor.class);

	/**
	 * Its document is replaced by every setText.
	 */
	private final RawTextPane editor = new RawTextPane();
	private final TeXEditorHelper helper = new TeXEditorHelper();
	private ObjectFormatter formatter = null;
	/**
	 * Starts as the null resolver, so parsing always has one.
	 */
	private NamesResolver resolver = NullNamesResolver.INSTANCE;
	private ColorPalette palette;

	/**
	 * Each change serializes the document twice, once for text and once inside getRichText; the
	 * null old values make both events fire even when the text is unchanged.
	 */
	private final ChangeListener changeListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			firePropertyChange("text", null, getText());
			firePropertyChange("richText", null, getRichText());
		}
	};

	public TeXTextEditor() {
		super(new BorderLayout());
		add(new JScrollPane(editor), BorderLayout.CENTER);
		// The helper is attached before the first document is set and before the toolbar is
		// requested.
		helper.attach(new RawTextPaneAdapter(editor));
		// Starts with an empty document envelope rather than no document.
		setText("\\begin{document}\\end{document}");
		try {
			final JToolBar toolbar = helper.getSharedToolBar();
			if (null != toolbar) {
				add(toolbar, BorderLayout.NORTH);
			}
		} catch (RuntimeException e) {
			// Without the editor command definitions the pane still edits, only without buttons.
			log.warn("TeX toolbar is not available", e);
		}
		// The popup is attached even when getting the toolbar failed.
		helper.attachPopup();
	}

	public RawTextPane getRawEditor() {
		return editor;
	}

	public TeXEditorHelper getHelper() {
		return helper;
	}

	public void setEditable(boolean b) {
		editor.setEditable(b);
	}

	public boolean isEditable() {
		return editor.isEditable();
	}

	public ObjectFormatter getObjectFormatter() {
		return formatter;
	}

	public void setObjectFormatter(ObjectFormatter formatter) {
		final ObjectFormatter old = this.formatter;
		this.formatter = formatter;
		// Applied to the current document at once and kept for the documents that later setText
		// calls create.
		editor.getDocument().setObjectFormatter(formatter);
		firePropertyChange("objectFormatter", old, formatter);
	}

	public NamesResolver getNamesResolver() {
		return resolver;
	}

	public void setNamesResolver(NamesResolver namesResolver) {
		final NamesResolver old = resolver;
		this.resolver = namesResolver;
		// Like the formatter, this is applied now and kept for later parses.
		editor.getDocument().setNamesResolver(namesResolver);
		firePropertyChange("namesResolver", old, namesResolver);
	}

	public String getText() {
		// A new serializer for each call; a serialization failure is logged and rethrown
		// unchecked.
		final LatexSerializer serializer = new LatexSerializer();
		try {
			editor.getDocument().serialize(serializer);
		} catch (SerializationException e) {
			log.warn("Error in serialize", e);
			throw new RuntimeException(e);
		}
		return serializer.getResult();
	}

	/**
	 * Plain text (without the document envelope) is wrapped first.
	 */
	public void setText(String text) {
		try {
			// Text that already has the envelope is parsed as it is; other text is wrapped first
			// by TexText.fromPlainText.
			final String source = TexText.hasDocumentEnvelope(text) ? text : TexText.fromPlainText(text).getText();
			final Formula formula = Formula.create(SourceType.TeX_MARKUP, source, resolver, formatter);
			formula.setUndoable(true);
			final TextDocument olddoc = editor.getDocument();
			if (olddoc != null) {
				// The listener is removed from the old document before the new one is shown, so
				// the old document no longer fires text events.
				olddoc.removeListener(changeListener);
			}
			editor.setDocument(formula);
			formula.addViewListener(changeListener);
			// Fires text and richText once for the new content right away.
			changeListener.stateChanged(null);
		} catch (Exception e) {
			log.warn("Error in parse " + text, e);
			throw new RuntimeException(e);
		}
	}

	public void setRichText(RichText richText) {
		setText(richText.getText());
	}

	public RichText getRichText() {
		return RichText.create(TextMode.TEX, getText());
	}

	/**
	 * Builds the document again from its text, so references show their current values.
	 */
	public void refresh() {
		// Round trip through LaTeX: serialize, then parse into a fresh document, which also fires
		// text and richText.
		setText(getText());
	}

	public void setPalette(ColorPalette palette) {
		final ColorPalette old = this.palette;
		this.palette = palette;
		helper.setPalette(palette);
		firePropertyChange("palette", old, palette);
	}

	public void setEditorForeground(Color color) {
		editor.setForeground(color);
	}

	public void setEditorBackground(Color color) {
		editor.setBackground(color);
	}

	public void setEditorFont(Font font) {
		// The pane drops its cached default format and lays the text out again.
		editor.setFont(font);
	}

	public Font getEditorFont() {
		return editor.getFont();
	}
}
