package rus.sketchpad.helpers.expressions.editorkit;

import javax.swing.text.AbstractDocument;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * Editor kit of {@link AEEditorPane}: its documents are {@link AEDocument}s, and the content
 * elements marked with the "IDENTIFIER" attribute are shown by {@link IdentifierView}.
 */
public class AEEditorKit extends StyledEditorKit {

    /**
     * Elements other than identifiers fall back to the views StyledEditorKit would give.
     */
    private final ViewFactory viewFactory = new AEViewFactory(super.getViewFactory());

    /**
     * Swing calls this when the pane needs a new document, so panes using this kit hold
     * AEDocuments.
     */
    public Document createDefaultDocument() {
        return new AEDocument();
    }

    public ViewFactory getViewFactory() {
        return viewFactory;
    }

    private static final class AEViewFactory implements ViewFactory {
        private final ViewFactory styled;

        AEViewFactory(ViewFactory styled) {
            this.styled = styled;
        }

        public View create(Element elem) {
            // All three conditions must hold. The element must be a content leaf. IDENTIFIER must
            // be exactly Boolean.TRUE, so a string "true" does not count. The document's resolver
            // property must be absent or an INamesResolver.
            if (AbstractDocument.ContentElementName.equals(elem.getName())
                    && Boolean.TRUE.equals(elem.getAttributes().getAttribute("IDENTIFIER"))
                    && isResolvable(elem.getDocument().getProperty(IdentifierView.NAMES_RESOLVER_KEY))) {
                return new IdentifierView(elem);
            }
            return styled.create(elem);
        }

        /**
         * IdentifierView reads an INamesResolver from the document (or none); a resolver of
         * another kind leaves the element to the plain label view.
         */
        private static boolean isResolvable(Object resolver) {
            return resolver == null || resolver instanceof INamesResolver;
        }
    }
}
