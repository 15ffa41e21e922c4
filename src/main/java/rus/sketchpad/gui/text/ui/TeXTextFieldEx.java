/*
 * Puts a TeXTextField inside a canvas input panel. When the field's raw pane gains focus, canvas
 * object gathering is captured with the current filter, and each gathered object is substituted
 * and inserted into the field as a uid reference. Settings come by name through setParameter or
 * through direct setters and are forwarded to the field. The exception is the object filter, which
 * this panel keeps for capturing. The preferred height is computed from the editor font so the
 * panel stays one line tall.
 */
package rus.sketchpad.gui.text.ui;

import richtext.NamesResolver;
import richtext.ObjectFormatter;
import richtext.RichText;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;

import rus.sketchpad.gui.components.CanvasInputPanel;
import rus.sketchpad.gui.ParameterTarget;
import rus.sketchpad.gui.components.expression.EditorListener;
import rus.sketchpad.helpers.ColorPalette;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ModelHelpers;

import filter.Filter;

public class TeXTextFieldEx extends CanvasInputPanel implements FocusListener, ParameterTarget
{
	private final TeXTextField editor = new TeXTextField();
	private Filter objectFilter;
	/**
	 * A single callback instance, so the capture check, the release and the recapture all refer to
	 * the same registration.
	 */
	private final EditorListener callback = new FieldGathererCallback();

	public TeXTextFieldEx() {
		super();

		setBorder(BorderFactory.createEmptyBorder());
		setLayout(new BorderLayout());
		add(editor, BorderLayout.CENTER);
		// Listens on the field's raw pane rather than on this panel, so gathering starts when the
		// text pane itself takes focus.
		editor.getRawEditor().addFocusListener(this);
	}

	/**
	 * Only palette, objectFilter and namesResolver report true; the formatter, colour and font
	 * settings are applied but report false, unknown names do nothing, and a mistyped value throws
	 * ClassCastException.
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
	
	@Override
	public Dimension getPreferredSize()
	{
		Dimension dim = super.getPreferredSize();
		// The height ignores super and comes from the editor font's line height; with a 15-pixel
		// line it is 15 * 4 / 3 + 4 = 24 in integer arithmetic, while the width keeps the
		// superclass value.
		dim.height = getFontMetrics(editor.getEditorFont()).getHeight() * 4 / 3 + 4;
		
		// The insets of both this panel and the inner field are added on top, so borders do not
		// eat into the text line.
		Insets insets = getInsets();
		dim.height += insets.top + insets.bottom;
		insets = editor.getInsets();
		dim.height += insets.top + insets.bottom;
		return dim;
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
	
	public void setRichText(RichText richText) {
		// No TeX conversion is done here; TeXTextField keeps the given value and returns it for as
		// long as its text is untouched.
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

		// A running capture still uses the old filter, so it is released and captured again;
		// without a capture, the new filter takes effect at the next focus gain.
		if (this.isGathererCaptured(callback)) {
			this.releaseGathererCapture(callback);
			this.captureGathererInput(callback, this.objectFilter);
		}
	}

	public void focusGained(FocusEvent e)
	{
		// Prevents a second capture on repeated focus gains; focusLost is empty, so the capture
		// stays after focus leaves.
		if (!isGathererCaptured(callback)) {
			captureGathererInput(callback, objectFilter);
		}
	}

	public void focusLost(FocusEvent e)
	{
	}

	@Override
	public void addPropertyChangeListener(String prop, PropertyChangeListener lst)
	{
		// richText listeners are attached to the inner field, which fires that property on every
		// document change, so their events carry the field as source.
		if ("richText".equals(prop)) {
			editor.addPropertyChangeListener(prop, lst);
		}
		else {
			super.addPropertyChangeListener(prop, lst);
		}
	}

	@Override
	public synchronized void removePropertyChangeListener(String prop, PropertyChangeListener lst)
	{
		if ("richText".equals(prop)) {
			editor.removePropertyChangeListener(prop, lst);
		}
		else {
			super.removePropertyChangeListener(prop, lst);
		}
	}

	public TeXTextField getEditor() {
		return editor;
	}

	private final class FieldGathererCallback implements EditorListener
	{
		public void dispatchEvent(KeyEvent event)
		{
			// Keys arriving through the gatherer are forwarded to the field, so typing continues
			// to work during capture.
			editor.dispatchEvent(event);
		}

		public void objectGathered(ICanvasObject object) {
			// The reference inserted uses the uid of the substituted object, which may not be the
			// object that was gathered.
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
