/*
 * Text pane that fully re-renders its HTML whenever attributes change, keeping the selection and
 * typing attributes, and keeps the caret out of the document head. A document listener, moved
 * along with each document and detached during setText, queues the re-render on the event thread.
 * A volatile flag marks the re-render as pending, and processEvent defers incoming events until it
 * clears. The navigation filter sends any caret position inside a head element to that element's
 * end.
 */
package rus.sketchpad.gui.components.editors.richeditor;

import java.awt.AWTEvent;
import java.awt.Color;

import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.NavigationFilter;
import javax.swing.text.Position;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.html.HTMLDocument;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.gui.components.JEditorPaneEx;

/**
 * Text or HTML Rich mode of item
 */
public class RichTextPane extends JTextPane {
    private static final Log log = LogFactory.getLog(RichTextPane.class);
    // document property; when it is TRUE, attribute changes do not trigger a re-render
    public static final Object ONLY_SAFE_UPDATES="Updates are safe";
    private final HeadSkippingNavigationFilter filter = new HeadSkippingNavigationFilter(null);
    /**
     * Raised when a re-render is queued and cleared at the end of that re-render; read by
     * processEvent.
     */
    private volatile boolean repaintInProgress=false;
    /**
     * The background saved on disabling and restored on enabling.
     */
    private transient Color backgroundColor;
    private final Color disabledBackground;
    private DocumentListener repaintAllUponUpdate;

    public RichTextPane() {
        setNavigationFilter(filter);
        this.disabledBackground=UIManager.getColor("TextField.disabledBackground");//NOI18N

        {
            this.repaintAllUponUpdate=new DocumentListener() {
                public void insertUpdate(DocumentEvent e) {
                }

                public void removeUpdate(DocumentEvent e) {
                }

                public void changedUpdate(DocumentEvent e) {
                    // Attribute changes are ignored while the document's ONLY_SAFE_UPDATES
                    // property is TRUE; insertions and removals never trigger a re-render.
                    if((Boolean) e.getDocument().getProperty(ONLY_SAFE_UPDATES)) {
                        return;
                    }

                    // The flag is raised before the queued task runs, so events arriving in
                    // between are deferred as well.
                    repaintInProgress=true;
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            // re-render the whole text, keeping the selection and the input attributes
                            StyledEditorKit styledEditorKit = (StyledEditorKit) getEditorKit();
                            // Input attributes are copied before setText replaces them and
                            // restored afterwards, so typing continues in the style that was
                            // active. Caret dot and mark are also read before the text changes.
                            SimpleAttributeSet inputAttributes = new SimpleAttributeSet(styledEditorKit.getInputAttributes());
                            Caret caret = getCaret();
                            int dot = caret.getDot();
                            int mark = caret.getMark();
                            RichTextPane.this.setText(RichTextPane.this.getText());
                            //restore the caret selection
                            caret.setDot(mark);
                            caret.moveDot(dot);
                            MutableAttributeSet attributes = styledEditorKit.getInputAttributes();
                            attributes.removeAttributes(attributes.getAttributeNames());
                            attributes.addAttributes(inputAttributes);
                            RichTextEditorHelper helper = RichTextEditorHelper.getHelper(RichTextPane.this);
                            // Lets the helper refresh its command state after the text was
                            // rebuilt.
                            helper.updateCommandsState();
                            repaintInProgress=false;
                        }
                    });
                }
            };
        }
    }

    /*
    * The update listener is detached while the text is replaced and attached again afterwards.
    * */
    public void setText(String contents) {

        if (null!=getDocument()) {
            // Detaching first keeps the change events fired while the content is replaced from
            // queuing yet another re-render.
            getDocument().removeDocumentListener(repaintAllUponUpdate);
        }

        super.setText(contents);

        JEditorPaneEx.updateFontAndColors(RichTextPane.this);

        // Resetting the property to FALSE re-enables re-rendering after every replacement. The
        // listener is attached last, so only later edits trigger it.
        getDocument().putProperty(ONLY_SAFE_UPDATES, Boolean.FALSE);
        getDocument().addDocumentListener(repaintAllUponUpdate);

    }

    public void setEnabled(boolean enabled) {
        // remember the enabled background so it can be restored later
        if (isEnabled() && !enabled) {
            backgroundColor=getBackground();
            setBackground(disabledBackground);
        } else if (!isEnabled() && enabled) {
            setBackground(backgroundColor);
        }
        super.setEnabled(enabled);
    }


    public void setDocument(Document doc) {
        // The listener moves from the old document to the new one, so only the shown document
        // triggers re-renders.
        if (null!=getDocument()) {
            getDocument().removeDocumentListener(repaintAllUponUpdate);
        }

        super.setDocument(doc);

        doc.putProperty(ONLY_SAFE_UPDATES, Boolean.FALSE);
        doc.addDocumentListener(repaintAllUponUpdate);

        // Only HTML documents are handed to the navigation filter.
        if (doc instanceof HTMLDocument)
        {
            filter.setDocument((HTMLDocument)doc);
        }

    }

    private class HeadSkippingNavigationFilter extends NavigationFilter {
        private HTMLDocument doc;

        public HeadSkippingNavigationFilter(HTMLDocument doc) {
            this.doc = doc;
        }

        public void setDocument(HTMLDocument doc) {
            this.doc=doc;
        }

        public void setDot(FilterBypass fb, int dot, Position.Bias bias) {
            // Walks up from the paragraph containing the dot through its ancestors. If any is
            // named head, the caret goes to the head's end offset, so clicks or key moves into the
            // head land on the first position after it. With no HTML document set, the move passes
            // through unchanged.
            if(doc!=null) {
                Element paragraphElement = doc.getParagraphElement(dot);

                while(paragraphElement.getParentElement()!=null) {
                    paragraphElement = paragraphElement.getParentElement();
                    if("head".equalsIgnoreCase(paragraphElement.getName())) { //NOI18N
                        //this is a head element - skip it to the next
                        fb.setDot(paragraphElement.getEndOffset(), Position.Bias.Forward);
                        return;
                    }
                }
            }
            super.setDot(fb, dot, bias);
        }

        /**
         * Same redirect when a selection is extended, so a selection cannot reach into the head.
         */
        public void moveDot(FilterBypass fb, int dot, Position.Bias bias) {
            if(doc!=null) {
                Element paragraphElement = doc.getParagraphElement(dot);

                while(paragraphElement.getParentElement()!=null) {
                    paragraphElement = paragraphElement.getParentElement();
                    if("head".equalsIgnoreCase(paragraphElement.getName())) { //NOI18N
                        //this is a head element - skip it to the next
                        fb.moveDot(paragraphElement.getEndOffset(), Position.Bias.Forward);
                        return;
                    }
                }
            }
            super.moveDot(fb, dot, bias);
        }

        public int getNextVisualPositionFrom(JTextComponent text,
                int pos,
                Position.Bias bias,
                int direction,
                Position.Bias[] retBias) throws BadLocationException {
            return super.getNextVisualPositionFrom(text,pos,bias,direction,retBias);
        }
    }


    /**
     * While the text is being re-rendered, events are not processed directly
     * but dispatched again later on the EDT.
     *
     * @param e
     */
    protected void processEvent(AWTEvent e) {
        // While a re-render is pending, the event is re-posted with invokeLater. The re-render
        // task was queued earlier, so re-posted events run after it; if the flag is still set,
        // they are deferred again.
        if (!repaintInProgress) {
            super.processEvent(e);
        } else {
            dispatchEventLater(e);
        }
    }

    private void dispatchEventLater(final AWTEvent e) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                dispatchEvent(e);
            }
        });
    }

    protected void finalize() throws Throwable {
        super.finalize();
        // Logs each pane when it is finalized, which shows when panes are garbage-collected.
        log.debug("finalized:"+this);
    }
}
