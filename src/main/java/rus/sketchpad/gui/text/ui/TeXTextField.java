/*
 * Provides a single-line TeX text field: a raw text pane driven by a TeX editor helper, plus a
 * "..." button that opens a modal TeXEditorDialog on the same text. Text enters through setText,
 * which wraps plain text in a document envelope, parses it into a Formula with the current names
 * resolver and object formatter, and installs it as the pane's document. Text leaves through
 * getText, which serializes that document to LaTeX on every call. Each document change fires text
 * and richText property events. setRichText remembers the value it was given, so getRichText can
 * return it unchanged while the serialized text still matches.
 */
package rus.sketchpad.gui.text.ui;

import richtext.NamesResolver;
import richtext.ObjectFormatter;
import richtext.RichText;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.gui.components.editors.RawTextPaneAdapter;
import rus.sketchpad.gui.components.editors.tex.TeXEditorHelper;
import rus.sketchpad.gui.dialogs.AbstractCallbackDialog;
import rus.sketchpad.gui.dialogs.DialogCloseListener;
import rus.sketchpad.gui.text.TextDocument;
import rus.sketchpad.gui.text.flavours.text.input.SourceType;
import rus.sketchpad.gui.text.serialization.SerializationException;
import rus.sketchpad.gui.text.serialization.LatexSerializer;
import rus.sketchpad.helpers.ColorPalette;
import rus.sketchpad.view.TextMode;

import app.colors.NullNamesResolver;
import app.colors.TexText;
import tex.Formula;

public class TeXTextField extends JPanel
{
	private final static Log log = LogFactory.getLog(TeXTextField.class);
	private final RawTextPane editor = new RawTextPane();
	private final JButton btnMore = new JButton("...");
	private final TeXEditorHelper helper = new TeXEditorHelper();
	/**
	 * Starts as null and is passed as is to Formula.create and to the dialog.
	 */
	private ObjectFormatter formatter = null;
	/**
	 * Starts as the null resolver, so the parse in the constructor's setText already has a
	 * resolver before any is set.
	 */
	private NamesResolver resolver = NullNamesResolver.INSTANCE;
	private ColorPalette palette;
	private RichText richText;
	private String richTextSource;
	/**
	 * Passes null as the old value, so both events fire on every document change even when the
	 * text is equal; each firing serializes the document again through getText and getRichText.
	 */
	private final ChangeListener changeListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			firePropertyChange("text", null, getText());
			firePropertyChange("richText", null, getRichText());
		}
	};

	public TeXTextField() {
		setLayout(new BorderLayout());
		editor.setBorder(UIManager.getBorder("TextField.border"));
		add(editor, BorderLayout.CENTER);
		add(btnMore, BorderLayout.EAST);
		btnMore.setMargin(new Insets(0, 4, 0, 2));
		btnMore.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				final String str = getText();
				// The dialog is owned by the enclosing Frame or Dialog when there is one, and
				// otherwise is created without an owner.
				final Window wnd = SwingUtilities.getWindowAncestor(TeXTextField.this);
				final TeXEditorDialog dialog;
				if (wnd instanceof Frame) {
					dialog = new TeXEditorDialog((Frame) wnd);
				}
				else if (wnd instanceof Dialog) {
					dialog = new TeXEditorDialog((Dialog) wnd);
				}
				else {
					dialog = new TeXEditorDialog();
				}
				dialog.setNamesResolver(resolver);
				dialog.setObjectFormatter(formatter);
				// A null palette is not passed on, so the dialog keeps the palette it was created
				// with.
				if (palette != null) {
					dialog.setPalette(palette);
				}
				dialog.setEditorFont(editor.getFont());
				dialog.setEditorForeground(editor.getForeground());
				dialog.setTitle(ResourceHelper.getString("gui.dialogs.richtextdialog.title"));
				dialog.setText(str);
				// Modal, so setVisible below blocks until the dialog closes; the close task copies
				// the text back only when OK was pressed, and cancelling leaves the field
				// untouched.
				dialog.setModal(true);
				dialog.setAfterCloseTask(new DialogCloseListener() {
					public void closed(AbstractCallbackDialog dlg)
					{
						if (dialog.isOkPressed()) {
							setText(dialog.getText());
						}
					}
				});
				dialog.setVisible(true);
			}
		});
		helper.attach(new RawTextPaneAdapter(editor));
		// Installs an empty enveloped document at once, so getText and the setters that call
		// editor.getDocument() have a document from construction on.
		setText("\\begin{document}\\end{document}");
		helper.attachPopup();
		editor.requestFocusInWindow();
	}

	public void setEditable(boolean b) {
		editor.setEditable(b);
		// The button is disabled together with the pane, so a read-only field cannot be changed
		// through the dialog either.
		btnMore.setEnabled(b);
	}

	public boolean isEditable() {
		return editor.isEditable();
	}

	public ObjectFormatter getObjectFormatter() {
		return formatter;
	}

	public void setObjectFormatter(ObjectFormatter formatter)
	{
		ObjectFormatter old = this.formatter;
		this.formatter = formatter;
		// Only the current document is updated here; later setText calls read the field when they
		// build the next Formula.
		editor.getDocument().setObjectFormatter(this.formatter);
		firePropertyChange("objectFormatter", old, this.formatter);
	}

	public NamesResolver getNamesResolver() {
		return resolver;
	}

	public void setNamesResolver(NamesResolver namesResolver)
	{
		NamesResolver old = resolver;
		this.resolver = namesResolver;
		editor.getDocument().setNamesResolver(namesResolver);
		firePropertyChange("namesResolver", old, namesResolver);
	}

	public String getText() {
		// A fresh serializer is used on each call; a serialization failure is logged and rethrown
		// unchecked, so callers, including the change listener, see a RuntimeException.
		final LatexSerializer serializer = new LatexSerializer();
		try {
			editor.getDocument().serialize(serializer);
		}
		catch (SerializationException e) {
			log.warn("Error in serialize", e);
			throw new RuntimeException(e);
		}

		return serializer.getResult();
	}

	public void setRichText(RichText richText) {
		setText(richText.getText());
		// Kept with the text it shows, so an untouched field gives back the very value it was given
		// (a binding then writes nothing back: a plain label stays plain).
		this.richText = richText;
		// Stores the serialized form, not richText.getText(), so the comparison in getRichText
		// still holds when setText added an envelope: a plain "A" is remembered as its enveloped
		// LaTeX serialization.
		this.richTextSource = getText();
	}

	/**
	 * This method, contrary to <code>getText()</code>, returns 
	 * the referenced (rich) text.
	 */
	public RichText getRichText() {
		// Built in TEX mode from the serialized text once the text differs from the one set.
		final String text = getText();
		return text.equals(richTextSource) ? richText : RichText.create(TextMode.TEX, text);
	}

	public void setText(String text)
	{
		try {
			String source = text;
			// Text without a document envelope, such as plain "x+1", is first converted by
			// TexText.fromPlainText, so both plain text and full TeX sources are accepted.
			if (!TexText.hasDocumentEnvelope(text)) {
				source = TexText.fromPlainText(text).getText();
			}
			final Formula formula = Formula.create(SourceType.TeX_MARKUP, source, resolver, formatter);
			// The listener is removed from the old document before the swap, so edits to a
			// replaced document raise no events here.
			final TextDocument olddoc = editor.getDocument();
			if (olddoc != null) {
				olddoc.removeListener(changeListener);
			}
			editor.setDocument(formula);
			formula.addViewListener(changeListener);
			// Called directly so the new content is announced once, even though no edit took
			// place.
			changeListener.stateChanged(null);
		}
		catch (Exception e) {
			// Any failure, whether in parsing or in the listener, is logged with the input text
			// and rethrown unchecked; the pane keeps whichever document it held at that point.
			log.warn("Error in parse " + text, e);
			throw new RuntimeException(e);
		}
	}

	public void setPalette(ColorPalette palette)
	{
		ColorPalette old = this.palette;
		this.palette = palette;
		helper.setPalette(palette);
		firePropertyChange("palette", old, this.palette);
	}

	public void setEditorForeground(Color color)
	{
		editor.setForeground(color);
	}

	public void setEditorBackground(Color color)
	{
		editor.setBackground(color);
	}

	public void setEditorFont(Font font)
	{
		editor.setFont(font);
	}

	public Font getEditorFont() {
		return editor.getFont();
	}

	public TeXEditorHelper getHelper() {
		return helper;
	}

	public RawTextPane getRawEditor() {
		return editor;
	}
}
