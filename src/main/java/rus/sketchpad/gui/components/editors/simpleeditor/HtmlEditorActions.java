package rus.sketchpad.gui.components.editors.simpleeditor;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JEditorPane;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.html.HTMLEditorKit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.gui.mathml.editorkit.MathMLEditorKit;

/**
 * Builds the toolbar and popup actions for an editor pane whose kit must be an HTMLEditorKit; the
 * cast in the constructor fails with ClassCastException otherwise.
 */
public class HtmlEditorActions extends EditorKitActions {
	private static final Log log = LogFactory.getLog(HtmlEditorActions.class);
	
	protected HTMLEditorKit editorKit;

	public HtmlEditorActions(JEditorPane editor) {
		super(editor);
		editorKit = (HTMLEditorKit)editor.getEditorKit();
		// Must run after editorKit is set, because every wrapped action looks up its delegate in
		// that kit.
		createActions();
	}

	@Override
	public Action[][] getToolbarActions() {
        // Each inner array is one button group; a name missing from the map yields whatever byName
        // returns for it.
        return new Action[][] {
            new Action[] {byName("cut"), byName("copy"), byName("paste")},
            new Action[] {byName("bold"), byName("underline"), byName("italic")},
            new Action[] {byName("subscript"), byName("superscript")}
        };
	}

	@Override
	public Action[][] getPopupMenuActions() {
        return new Action[][]  {
            new Action[] {byName("cut"), byName("copy"), byName("paste")}
        };
	}

	/**
	 * Create actions by pulling them out of the editor kit and wrapping them.
	 * Save them by action name into a map for easy reference later.
	 */
	protected void createActions() {
		nameToAction.put("cut", new WrappedCutAction(editorKit));
		nameToAction.put("copy", new WrappedCopyAction(editorKit));
		nameToAction.put("paste", new WrappedPasteAction(editorKit));
		
		nameToAction.put("bold", new WrappedBoldAction(editorKit));
		nameToAction.put("underline", new WrappedUnderlinedAction(editorKit));
		nameToAction.put("italic", new WrappedItalicAction(editorKit));

		// Subscript and superscript are not looked up in the kit; they are built directly on the
		// pane.
		nameToAction.put("subscript", new WrappedSubscriptAction((JEditorPane)editor));
		nameToAction.put("superscript", new WrappedSuperscriptAction((JEditorPane)editor));
	}

	/**
	 * Look for an action in the editor kit by its class.
	 */
	protected Action findHtmlEditorAction(HTMLEditorKit kit, Class actionClass) {
		// Returns the first kit action that is an instance of the class, subclasses included, or
		// null if none matches.
		Action[] actionsArray = kit.getActions();
		for (int i = 0; i < actionsArray.length; i++) {
			if (actionClass.isInstance(actionsArray[i])) {
				return actionsArray[i];
			}
		}
		return null;
	}

	protected static class SuperscriptAction extends StyledEditorKit.StyledTextAction {
	    private JEditorPane editorPane;
	    private StyledEditorKit editorKit;
	    
		/**
		 * Creates a new SuperscriptAction
		 * 
		 * @param editor A hook to the current editor
		 */
		public SuperscriptAction(JEditorPane editor) {
			super("text-superscript");
			this.editorPane = editor;
			// keep the styled editor-kit around so the action logic is simplified
			this.editorKit = getStyledEditorKit(editor);
		}

		/**
		 * Toggles superscript from the current input attributes, so the new state is the opposite
		 * of what typing would insert at the caret.
		 */
		public void actionPerformed(ActionEvent ae) {
			
			boolean superscript = StyleConstants.isSuperscript(editorKit.getInputAttributes());
			
			SimpleAttributeSet attr = new SimpleAttributeSet();
			
			// The attribute set holds only this one key, so other character styles are kept; false
			// means merge rather than replace.
			StyleConstants.setSuperscript(attr, !superscript);

			// set the character attributes
			setCharacterAttributes(editorPane, attr, false);
		}
	}

	protected static class SubscriptAction extends StyledEditorKit.StyledTextAction {
	    private JEditorPane editorPane;
	    private StyledEditorKit editorKit;
	    
		/**
		 * Creates a new SubscriptAction
		 * 
		 * @param editor A hook to the current editor
		 */
		public SubscriptAction(JEditorPane editor) {
			super("text-subscript");
			this.editorPane = editor;
			// keep the styled editor-kit around so the action logic is simplified
			this.editorKit = getStyledEditorKit(editor);
		}

		/**
		 * Toggles subscript the same way, based on the input attributes rather than the selected
		 * text.
		 */
		public void actionPerformed(ActionEvent ae) {
			
			boolean subscript = StyleConstants.isSubscript(editorKit.getInputAttributes());
			
			SimpleAttributeSet attr = new SimpleAttributeSet();
			
			StyleConstants.setSubscript(attr, !subscript);

			// set the character attributes
			setCharacterAttributes(editorPane, attr, false);
		}
	}

	protected class WrappedSuperscriptAction extends WrappedEditorAction {
		public WrappedSuperscriptAction(JEditorPane editor) {
			super(new SuperscriptAction(editor),
				"/rus/sketchpad/gui/icons/button-superscript.png");
		}
	}

	protected class WrappedSubscriptAction extends WrappedEditorAction {
		public WrappedSubscriptAction(JEditorPane editor) {
			super(new SubscriptAction(editor),
				"/rus/sketchpad/gui/icons/button-subscript.png");
		}
	}

	protected class WrappedUnderlinedAction extends WrappedEditorAction {
		public WrappedUnderlinedAction(HTMLEditorKit kit) {
			super(findHtmlEditorAction(kit, StyledEditorKit.UnderlineAction.class),
				"/rus/sketchpad/gui/icons/button-underline.png");
		}
	}

	protected class WrappedItalicAction extends WrappedEditorAction {
		public WrappedItalicAction(HTMLEditorKit kit) {
			super(findHtmlEditorAction(kit, StyledEditorKit.ItalicAction.class),
				"/rus/sketchpad/gui/icons/button-italic.png");
		}
	}

	protected class WrappedBoldAction extends WrappedEditorAction {
		public WrappedBoldAction(HTMLEditorKit kit) {
			super(findHtmlEditorAction(kit, StyledEditorKit.BoldAction.class),
				"/rus/sketchpad/gui/icons/button-bold.png");
		}
	}

	protected class WrappedPasteAction extends WrappedEditorAction {
		public WrappedPasteAction(HTMLEditorKit kit) {
			super(findHtmlEditorAction(kit, MathMLEditorKit.PasteAction.class),
				"/rus/sketchpad/gui/icons/button-paste.png");
		}
	}

	protected class WrappedCopyAction extends WrappedEditorAction {
		public WrappedCopyAction(HTMLEditorKit kit) {
			super(findHtmlEditorAction(kit, MathMLEditorKit.CopyAction.class),
				"/rus/sketchpad/gui/icons/button-copy.png");
		}
	}

	protected class WrappedCutAction extends WrappedEditorAction {
		public WrappedCutAction(HTMLEditorKit kit) {
			super(findHtmlEditorAction(kit, MathMLEditorKit.CutAction.class),
				"/rus/sketchpad/gui/icons/button-cut.png");
		}
	}

	/**
	 * This is an abstract class for wrapping actions of the HTML editor kit.
	 */
	protected abstract class WrappedEditorAction extends AbstractAction {
		protected Action wrappedAction;

		/**
		 * Constructor.
		 * @param wrappedAction The action to delegate to.
		 * @param iconName The icon name with path, e.g. "/icons/100x100/cut.png"
		 */
		public WrappedEditorAction(Action wrappedAction, String iconName) {
			// The action name is empty so buttons show only the icon; a null icon path gives no
			// icon.
			super("", (null != iconName) ? ResourceHelper.loadIcon(iconName) : null);

			// Fails early so a kit without the expected action is caught at construction rather
			// than on first click.
			if (null == wrappedAction) {
				throw new IllegalStateException("Found no action in the editor kit to wrap.");
			}

			this.wrappedAction = wrappedAction;
		}

		/**
		 * Delegate the action to the wrapped action.
		 */
		public void actionPerformed(ActionEvent actionEvent) {
			wrappedAction.actionPerformed(actionEvent);
		}
	}
}
