/*
 * Chooses a Swing view for each document element. Content and img elements get the application's
 * font-fallback and image views, elements named formula, object-ref and vec get their own views,
 * and everything else goes to the wrapped factory. The shared instance wraps the standard HTML
 * factory.
 */
package rus.sketchpad.gui.mathml.editorkit;

import app.view.FontFallbackView;
import app.view.FormulaView;
import app.view.FormulaView2;
import app.view.ArrowView;
import app.view.ImageView;

import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Supplies views for content and images, {@link FormulaView2} for &lt;formula&gt;,
 * {@link FormulaView} for &lt;object-ref&gt; and {@link ArrowView} for &lt;vec&gt;.
 * All other elements are handled by the delegate factory.
 */
public class EditorViewFactory implements ViewFactory{
	private ViewFactory delegate;

	public EditorViewFactory(ViewFactory delegate) {
		this.delegate = delegate;
	}

	public View create(Element elem){
        try {
    		String elemName = elem.getName();
            // The tag checks run before the name checks, so a content or img element never reaches
            // the custom-name branches.
            Object tagO = elem.getAttributes().getAttribute(StyleConstants.NameAttribute);
            if (tagO instanceof HTML.Tag) {
                HTML.Tag tag = (HTML.Tag) tagO;
                if (tag == HTML.Tag.CONTENT) {
                    return new FontFallbackView(elem);
                }
                else
                if (tag == HTML.Tag.IMG) {
        	        return new ImageView(elem);
                }
            }

            if ("formula".equalsIgnoreCase(elemName)) {
        	    return new FormulaView2(elem);
            }

    		// Unlike formula and vec, object-ref is matched case-sensitively.
    		if("object-ref".equals(elemName))
    			return new FormulaView(elem);
    		
    		if ("vec".equalsIgnoreCase(elem.getName())) {
    			return new ArrowView(elem);
    		}

            return delegate.create(elem);
        } catch (Throwable e) {
        	e.printStackTrace();
            throw new RuntimeException(e);
        }
	}
	
	private static final EditorViewFactory instance =
		new EditorViewFactory(new HTMLEditorKit.HTMLFactory());
	
	public static EditorViewFactory getInstance() {
		return instance;
	}
}
