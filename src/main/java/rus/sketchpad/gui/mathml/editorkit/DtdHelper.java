/*
 * Extends a Swing HTML parser DTD so that a new element is accepted wherever an existing one is.
 * addAlternativeEverywhere passes every element's content model to addAlternative, which
 * recursively rewrites each matching unit into a choice between the old element and the new one.
 * defineLike creates an element that copies another element's flags, models and attributes. All
 * changes are made in place on the DTD's own objects.
 */
package rus.sketchpad.gui.mathml.editorkit;

import java.util.Enumeration;

import javax.swing.text.html.parser.ContentModel;
import javax.swing.text.html.parser.DTD;
import javax.swing.text.html.parser.Element;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class DtdHelper {
    private static final Log log = LogFactory.getLog(DtdHelper.class);

    private DtdHelper() {
    }

    /**
     * Replaces the first occurrence of <code>forEl</code> found in the content model
     * with a choice between <code>forEl</code> and <code>alternativeEl</code>,
     * searching nested and following models recursively.
     *
     * @see #addAlternativeEverywhere(javax.swing.text.html.parser.DTD, javax.swing.text.html.parser.Element, javax.swing.text.html.parser.Element)
     */
    public static void addAlternative(ContentModel parent, Element forEl, Element alternativeEl) {
        // On a match, the unit becomes a two-entry chain (forEl followed by alternativeEl) under a
        // '|' choice, and the matching node's next chain is not searched any further.
        if (parent.content == forEl) {
            ContentModel alternative = new ContentModel(0, forEl, new ContentModel(0, alternativeEl, null));

            // A type-0 node holds a single element, so it can become the choice itself. Any other
            // operator, such as '*', must keep applying, so the choice is nested as its content:
            // '*' over i becomes '*' over (i | formula).
            if (parent.type == 0) {
                parent.type = '|';
                parent.content = alternative;
            } else {
                parent.content = new ContentModel('|', alternative);
            }
        } else {
            if (parent.content instanceof ContentModel) {
                addAlternative((ContentModel) parent.content, forEl, alternativeEl);
            }
            if (parent.next != null) {
                addAlternative(parent.next, forEl, alternativeEl);
            }
        }
    }

    /**
     * Applies {@link #addAlternative} to the content model of every element of the DTD.
     *
     * @see #addAlternative(javax.swing.text.html.parser.ContentModel, javax.swing.text.html.parser.Element, javax.swing.text.html.parser.Element)
     */
    public static void addAlternativeEverywhere(DTD baseDtd, Element forEl, Element alternativeElement) {
        Enumeration<Element> elementsEnum =  baseDtd.elementHash.elements();
        while (elementsEnum.hasMoreElements()) {
            Element el = elementsEnum.nextElement();
            if (el.content!= null) {
                addAlternative(el.content, forEl, alternativeElement);
            }
        }
    }

    /**
     * Defines or redefines name in dtd with the given type, reusing el's omission flags, content
     * model, exclusions, inclusions and attributes, and returns the resulting element.
     */
    public static Element defineLike(DTD dtd, String name, int type, Element el) {
        return dtd.defineElement(name, type,
                el.omitStart(), el.omitEnd(), el.content,
                el.exclusions, el.inclusions, el.atts);
    }
}
