/*
 * Swing editor actions that paste clipboard text into the text pane's cursor and that copy or cut
 * the current selection. Both actions do nothing when disabled and reach the cursor through the
 * pane's editor view. Paste reads the string flavour and, when the cursor is an EditorBox, first
 * tries to insert the text as TeX, falling back to plain text. Copy and cut put selectedText(e,
 * true) on the clipboard, and cut then deletes the selection through the cursor.
 */
package rus.sketchpad.gui.text.ui.editorActions;

import app.UiUtils;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.UIManager;

import tex.EditorBox;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.gui.text.editor.TextCursor;
import rus.sketchpad.gui.text.flavours.text.input.TeXFormulaParser.TeXParseException;
import rus.sketchpad.gui.text.ui.RawTextPane;

public class ClipboardActions {

    private final static Log log = LogFactory.getLog( rus.sketchpad.gui.text.ui.editorActions.ClipboardActions.class );

    private ClipboardActions() {
    }

    public static class PasteAction extends TeXAction {
        public PasteAction( String name ) {
            super( name );
        }

        public void actionPerformed( ActionEvent e ) {
            // A disabled action returns before touching the clipboard or the editor.
            if( !isEnabled() ) {
                return;
            }
            Clipboard clipboard = UiUtils.getClipboard();
            RawTextPane textPane = getEditor( e );
            TextCursor cursor = textPane.getEditorView().getAssociatedCursor();
            // Paste goes ahead only when the pane is editable and enabled and the clipboard offers
            // plain text; otherwise nothing happens and no feedback is given.
            if( textPane.isEditable() && textPane.isEnabled() && clipboard.isDataFlavorAvailable( DataFlavor.stringFlavor ) ) {
                Transferable content = clipboard.getContents( this );
                try {
                    String teXFormulaString = (String)content.getTransferData( DataFlavor.stringFlavor );
                    // Cursors that are not EditorBox instances receive the text as plain
                    // characters with no TeX parsing.
                    if( !( cursor instanceof EditorBox ) ) {
                        cursor.insertText( teXFormulaString );
                    } else {
                        try {
                            ( (EditorBox)cursor ).insertTeX( teXFormulaString );
                        } catch( TeXParseException ex ) {
                            // When the text does not parse as TeX, the same string is inserted as
                            // plain text, so the paste still succeeds.
                            cursor.insertText( teXFormulaString );
                        }
                    }
                } catch( IOException ex ) {
                    log.error( "Error in get content from clipboard", ex );
                    // Read failures are logged and the look-and-feel's error feedback is triggered
                    // for the pane; nothing is inserted.
                    UIManager.getLookAndFeel().provideErrorFeedback( textPane );
                } catch( UnsupportedFlavorException ex ) {
                    log.error( ex );
                    UIManager.getLookAndFeel().provideErrorFeedback( textPane );
                }
            }
        }
    }

    /**
     * The cut flag chooses the mode: false copies, true cuts by deleting the selection after
     * copying.
     */
    public static class CopyCutAction extends TeXAction {

        private final boolean cut;

        public CopyCutAction( String name, boolean cut ) {
            super( name );
            this.cut = cut;
        }

        public void actionPerformed( ActionEvent e ) {
            if( !isEnabled() ) {
                return;
            }
            // The text is placed on the clipboard before any deletion, so a cut keeps the removed
            // text; no clipboard owner is registered.
            UiUtils.getClipboard().setContents( new StringSelection( selectedText( e, true ) ), null );
            if( cut ) {
                RawTextPane rawTextPane = getEditor( e );
                TextCursor box = rawTextPane.getEditorView().getAssociatedCursor();
                // The selection is deleted through the cursor, not the pane, so the same cursor
                // that supplied the selected text edits the content.
                box.deleteSelection();
            }
        }
    }
}
