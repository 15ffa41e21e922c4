/*
 * Single-line rich-text field with a "..." button that opens a modal RichEditorDialog for longer
 * editing. The dialog's text is copied back only when OK was pressed. Palette, base font, base
 * foreground, names resolver and object filter are kept in fields, so each new dialog gets the
 * same settings as the inline pane. Edits in the pane are forwarded to change listeners. When the
 * pane gains focus the field captures canvas object input, and gathered objects are inserted into
 * the pane as references.
 */
package rus.sketchpad.gui.components.editors.richeditor;

import richtext.NamesResolver;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.gui.ParameterTarget;
import rus.sketchpad.gui.components.CanvasInputPanel;
import rus.sketchpad.gui.components.expression.EditorListener;
import rus.sketchpad.gui.dialogs.AbstractCallbackDialog;
import rus.sketchpad.gui.dialogs.DialogCloseListener;
import rus.sketchpad.helpers.ChangeListenerList;
import rus.sketchpad.helpers.ColorPalette;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.view.ObjectFormatters;

import filter.Filter;
import filter.TrueFilter;
import app.UiUtils;
import app.colors.NullNamesResolver;

/**
 * Панель с редактором.
 */
public class RichTextField extends CanvasInputPanel
			implements EditorListener, ParameterTarget {

	/**
	 * The inline rich-text pane, also returned by getOneLiner.
	 */
	private final RichTextPane editor = new RichTextPane();

	private final JButton btnMore = new JButton("...");
	
	/**
	 * Helper for the inline pane, used for the popup, palette, fonts, filter, undo and reference
	 * insertion.
	 */
	private final RichTextEditorHelper helper = RichTextEditorHelper.getHelper(editor);
	
	private final ChangeListenerList listeners = new ChangeListenerList(3);

	/**
	 * These settings are copied into each dialog that btnMore opens. Palette, base font and base
	 * foreground stay null until set, and a null one is skipped when the dialog is configured.
	 */
	private NamesResolver resolver;
	
    private ColorPalette palette;
    
    private Font baseFont;
    
    private Color baseForeground;

	/** Листенер на изменения в документе текста. */
	private final DocumentListener docListener = new DocumentListener() {
	    // Every document change of the inline pane is forwarded to change listeners, with this
	    // field as the source.
	    public void insertUpdate(DocumentEvent e) {
	        listeners.fireChanged(RichTextField.this);
	    }
	    public void removeUpdate(DocumentEvent e) {
	    	listeners.fireChanged(RichTextField.this);
	    }
	    public void changedUpdate(DocumentEvent e) {	    	
	    	listeners.fireChanged(RichTextField.this);
	    }
	};
    
    /** Фильтр захвачиваемых объектов. */
    private Filter objectFilter = TrueFilter.INSTANCE;    
	
	public RichTextField() {
		// The pane fills the centre with the standard text-field border; the button sits to the
		// east with a one-pixel gap.
		setLayout(new BorderLayout(1, 0));
		editor.setBorder(UIManager.getBorder("TextField.border"));
        editor.getDocument().addDocumentListener(docListener);
		add(editor, BorderLayout.CENTER);
		add(btnMore, BorderLayout.EAST);
		
		btnMore.setMargin(new Insets(0, 4, 0, 2));
		btnMore.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				final RichEditorDialog dialog;
				final String text = editor.getText();
				// The dialog is owned by the nearest Frame or Dialog ancestor; if there is
				// neither, it is created without an owner.
				Window w = SwingUtilities.getWindowAncestor(RichTextField.this);
				if (w instanceof Frame) {
					dialog = new RichEditorDialog((Frame) w);
				} else if (w instanceof Dialog) {
					dialog = new RichEditorDialog((Dialog) w);
				} else {
					dialog = new RichEditorDialog(); 
				}
				
				dialog.setNamesResolver(resolver);
				dialog.setObjectFilter(objectFilter);
		        if (palette != null) {
		            dialog.setPalette(palette);
		        }
		        if (baseFont != null) {
		            dialog.setBaseFont(baseFont);
		        }
		        if (baseForeground != null) {
		            dialog.setBaseForeground(baseForeground);
		        }				
				dialog.setTitle(ResourceHelper.getString("gui.dialogs.richtextdialog.title"));
				// The text was read before the dialog was built, so the dialog starts from the
				// pane's content at the moment the button was pressed.
				dialog.setText(text);
				dialog.setModal(true);
				
				dialog.setAfterCloseTask(new DialogCloseListener() {
					public void closed(AbstractCallbackDialog source) {						
						// On cancel the pane is left as it was and no change is reported.
						if (dialog.isOkPressed()) {
							// Так сделано для того, чтобы документ не начинал прослушивать изменения
							// (а изменим мы много раз)
							editor.getDocument().removeDocumentListener(docListener);
							// Здесь изменится текст.
							editor.setText(dialog.getText());
				        	// Sets the same document property as setText, so text taken from the
				        	// dialog is handled like text set directly.
				        	editor.getDocument().putProperty("USE_ADVANCED_SERIALIZING", Boolean.TRUE);
							editor.getDocument().addDocumentListener(docListener);
							// Ну и послушавшему это дело, скажем, что изменилось.
							listeners.fireChanged(RichTextField.this);
						}
					}
				});
				// The dialog is modal, so this call returns only after the dialog is closed.
				dialog.setVisible(true);
			}
		});
		
		// Focus on the pane makes this field capture canvas object input.
		editor.addFocusListener(new FocusCaptureListener());
		editor.setMinimumSize(new Dimension(100, 10));
		
		// Резолвер имён по умолчанию.
		setNamesResolver(NullNamesResolver.INSTANCE);
		// The null resolver is installed at construction, so a resolver is in place before any is
		// set from outside.
		helper.attachPopup();
	}
	
	@Override
	public Dimension getPreferredSize() {
		// The width comes from the layout, and the height is recomputed. It is the font's line
		// height times 4/3 in integer arithmetic, plus 4, plus the top and bottom insets of this
		// panel and of the pane. Example: a line height of 15 gives 15*4/3 = 20, plus 4 = 24; with
		// insets of 1 on each side for both, the result is 28.
		Dimension dim = super.getPreferredSize();
		dim.height = getFontMetrics(getFont()).getHeight() * 4/3 + 4;
		Insets ins = getInsets();
		dim.height += ins.top + ins.bottom;
		ins = editor.getInsets();
		dim.height += ins.top + ins.bottom;
		return dim;
	}
	
	public void setNamesResolver(NamesResolver resolver) {
		// Installs only when the instance changes, but always invalidates, so the layout is
		// recomputed.
		if (resolver != this.resolver) {
			this.resolver = resolver;
			ObjectFormatters.installNamesResolver(editor, resolver);
		}
		invalidate();
	}
	
	public NamesResolver getNamesResolver() {
		return resolver;
	}

	public void setPalette(ColorPalette palette) {
		this.palette = palette;
		helper.setPalette(this.palette);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		helper.setEnabled(enabled);
		// The button is disabled too, so the dialog cannot be opened from a disabled field.
		btnMore.setEnabled(enabled);
	}
	
	public void setBaseFont(Font baseFont) {
		this.baseFont = baseFont;
		helper.setBaseFont(this.baseFont);
	}

	public void setBaseForeground(Color baseForeground) {
		this.baseForeground = baseForeground;
		helper.setBaseForeground(this.baseForeground);
	}

	public void addChangeListener(ChangeListener lstn) {
	    listeners.addListener(lstn);
	}
	
	public void removeChangeListener(ChangeListener lstn) {
	    listeners.removeListener(lstn);
	}
	
	public String getText() {
		return editor.getText();
	}
	
	public void setText(String text) {
		// Unlike the dialog path, docListener stays attached here, so this call notifies change
		// listeners.
		editor.setText(text);
        editor.getDocument().putProperty("USE_ADVANCED_SERIALIZING", Boolean.TRUE);        
	}

	public void dispatchEvent(KeyEvent e) {		
		editor.dispatchEvent(e);
	}

	public void objectGathered(ICanvasObject object) {
		// Substitutes the gathered object and inserts a reference to its uid into the pane through
		// the helper.
		ICanvasObject substituted = ModelHelpers.standartSubstitution(object);
		helper.insertReference(substituted.getUid());
	}

	public void objectMissed() {
	}

	public void focusCaptured() {
	}
	
	public void focusReleased() {
	}
	
	public RichTextPane getOneLiner() {
		return editor;
	}
	
	public void flushUndo() {
	    helper.flushUndo();
	}
	/**
	 * Тест.
	 * @param args аргументы командной строки
	 * @throws Exception возможно исключение
	 * */
	public static void main(String[] args) throws Exception {
		UiUtils.installLookAndFeel();
        ResourceHelper.loadBundles("resources/message_resources", "resources/cursors");
        
        RichTextField panel = new RichTextField();
        
        JFrame frame = new JFrame();
        frame.getContentPane().add(panel, BorderLayout.NORTH);

        frame.pack();
        frame.setSize(500, 500);
        frame.setVisible(true);		
	}

    public Filter getObjectFilter() {
		return objectFilter;
	}

	public void setObjectFilter(Filter objectFilter) {
		this.objectFilter = objectFilter;
		helper.setObjectFilter(objectFilter);
		// If capture is held, it is released and taken again, so the new filter takes effect
		// immediately.
		if (isGathererCaptured(this)) {
			releaseGathererCapture(this);
			captureGathererInput(this, objectFilter);
		}
	}

	@Override
	public boolean setParameter(String paramName, Object value) {
    	// Accepts three names and returns false for any other. Each value is cast to the setter's
    	// type, so a value of the wrong type throws ClassCastException.
    	if ("palette".equals(paramName)) {
    		setPalette((ColorPalette) value);
    		return true;
    	}
		if ("objectFilter".equals(paramName)) {
			setObjectFilter((Filter) value);
    		return true;
		}
		if ("namesResolver".equals(paramName)) {
			setNamesResolver((NamesResolver) value);
    		return true;
		}
		return false;
	}

	private class FocusCaptureListener implements 
				FocusListener {
		public void focusGained(FocusEvent e) {
			// Captures once, with the current filter; the field itself is the EditorListener that
			// receives gathered objects and key events.
			if (!isGathererCaptured(RichTextField.this)) {
				captureGathererInput(RichTextField.this, objectFilter);
			}
		}
		public void focusLost(FocusEvent e) {
			if (isGathererCaptured(RichTextField.this)) {
			}
		}
	}
}
