/*
 * Wraps a TeXTextEditor in a canvas input panel so that objects picked on the canvas are inserted
 * into the TeX text as references. When the inner raw editor gains focus, the panel starts
 * gathering canvas input through its single callback, using the current object filter. Each
 * gathered object goes through a standard substitution and is then inserted by its uid. Settings
 * arrive by name through setParameter or through direct setters. All of them except the object
 * filter are forwarded to the inner editor, and listeners for the richText property are registered
 * on that editor rather than on this panel.
 */
package rus.sketchpad.gui.text.ui;

import richtext.NamesResolver;
import richtext.ObjectFormatter;
import richtext.RichText;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.gui.components.CanvasInputPanel;
import rus.sketchpad.gui.ParameterTarget;
import rus.sketchpad.gui.components.expression.EditorListener;
import rus.sketchpad.helpers.ColorPalette;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ModelHelpers;

import app.colors.TexText;
import filter.Filter;

public class TeXTextEditorEx extends CanvasInputPanel implements FocusListener, ParameterTarget
{
	private static final Log log = LogFactory.getLog(TeXTextEditorEx.class);

	/**
	 * Holds the actual editing state; the text, rich-text and appearance accessors below all
	 * delegate to it.
	 */
	private final TeXTextEditor editor = new TeXTextEditor();
	private Filter objectFilter;
	/**
	 * One callback for the panel's whole lifetime, so isGathererCaptured, releaseGathererCapture
	 * and captureGathererInput all refer to the same capture.
	 */
	private final EditorListener callback = new EditorGathererCallback();

	public TeXTextEditorEx() {
		super();

		setBorder(BorderFactory.createEmptyBorder());
		setLayout(new BorderLayout());
		add(editor, BorderLayout.CENTER);
		// Focus is tracked on the raw editor inside the wrapper, not on this panel, so gathering
		// starts when the text area itself takes focus.
		editor.getRawEditor().addFocusListener(this);
	}

	/**
	 * Returns true only for palette, objectFilter and namesResolver; the formatter, colour and
	 * font names are still applied but yield false, and unknown names are ignored with false; a
	 * value of the wrong type fails with ClassCastException.
	 */
	public boolean setParameter(String name, Object val) {
		if ("palette".equals(name)) {
			setPalette((ColorPalette) val);
			return true;
		}
		else if ("objectFilter".equals(name)) {
			setObjectFilter((Filter) val);
			return true;
		}
		else if ("namesResolver".equals(name)) {
			setNamesResolver((NamesResolver) val);
			return true;
		}
		else if ("objectFormatter".equals(name)) {
			setObjectFormatter((ObjectFormatter) val);
		}
		else if ("editorForeground".equals(name)) {
			setEditorForeground((Color) val);
		}
		else if ("editorBackground".equals(name)) {
			setEditorBackground((Color) val);
		}
		else if ("editorFont".equals(name)) {
			setEditorFont((Font) val);
		}

		return false;
	}

	public Filter getObjectFilter() {
		return objectFilter;
	}

	public NamesResolver getNamesResolver() {
		return editor.getNamesResolver();
	}

	public void setNamesResolver(NamesResolver namesResolver) {
		editor.setNamesResolver(namesResolver);
	}

	public ObjectFormatter getObjectFormatter() {
		return editor.getObjectFormatter();
	}

	public void setObjectFormatter(ObjectFormatter objectFormatter)
	{
		editor.setObjectFormatter(objectFormatter);
	}

	public void setEditable(boolean b) {
		editor.setEditable(b);
	}

	public boolean isEditable() {
		return editor.isEditable();
	}
	
	public void setEditorFont(Font f) {
		editor.setEditorFont(f);
	}
	
	public void setEditorForeground(Color clr) {
		editor.setEditorForeground(clr);
	}
	
	public void setEditorBackground(Color clr) {
		editor.setEditorBackground(clr);
	}
	
	public void setPalette(ColorPalette palette) {
		editor.setPalette(palette);
	}
	
	public void setText(String text) {
		editor.setText(text);
	}
	
	public String getText() {
		return editor.getText();
	}
	
	public void refresh() {
		editor.refresh();
	}
	
	public void setRichText(RichText richText) {
		// The rich text is rewritten with this panel's resolver and formatter before the editor
		// sees it, so the editor always receives the TeX form.
		richText = TexText.convertToTex(richText, getNamesResolver(), getObjectFormatter());
		editor.setRichText(richText);
	}
	
	/**
	 * This method, contrary to <code>getText()</code>, returns 
	 * the referenced (rich) text.
	 */
	public RichText getRichText() {
		return editor.getRichText();
	}

	public void setObjectFilter(Filter objectFilter)
	{
		this.objectFilter = objectFilter;

		// A running capture keeps the filter it was started with, so it is restarted to pick up
		// the new one; with no capture, the filter is only stored until the next focusGained.
		if (this.isGathererCaptured(callback)) {
			this.releaseGathererCapture(callback);
			this.captureGathererInput(callback, this.objectFilter);
		}
	}

	@Override
	public void addPropertyChangeListener(String prop, PropertyChangeListener lst)
	{
		// richText listeners live on the inner editor, so the events they receive have that editor
		// as source; every other property stays on this panel.
		if ("richText".equals(prop)) {
			editor.addPropertyChangeListener(prop, lst);
		}
		else {
			super.addPropertyChangeListener(prop, lst);
		}
	}

	public TeXTextEditor getEditor() {
		return editor;
	}

	@Override
	public synchronized void removePropertyChangeListener(String prop, PropertyChangeListener lst)
	{
		// Must route exactly as addPropertyChangeListener does, or a richText listener would be
		// looked up on the wrong component and never removed.
		if ("richText".equals(prop)) {
			editor.removePropertyChangeListener(prop, lst);
		}
		else {
			super.removePropertyChangeListener(prop, lst);
		}
	}

	public void focusGained(FocusEvent e)
	{
		// The guard stops repeated focus gains from capturing twice; since focusLost does nothing,
		// the capture outlives the focus.
		if (!isGathererCaptured(callback)) {
			captureGathererInput(callback, objectFilter);
		}
	}

	public void focusLost(FocusEvent e)
	{
	}

	private final class EditorGathererCallback implements EditorListener
	{
		public void dispatchEvent(KeyEvent event)
		{
			// Key events routed through the gatherer are handed to the inner editor, so typing
			// still reaches the text while capture is held.
			editor.dispatchEvent(event);
		}

		public void objectGathered(ICanvasObject object) {
			// The uid inserted is that of the object returned by standartSubstitution, which need
			// not be the object originally gathered.
			object = ModelHelpers.standartSubstitution(object);
			editor.getHelper().insertReference(object.getUid());
		}

		public void objectMissed() {
		}

		public void focusCaptured() {
		}

		public void focusReleased() {
		}
	}
}
