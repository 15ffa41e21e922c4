/*
 * Plain-mode text with no styling and no placeholders: withStyle returns the same object and
 * resolve finds no names.
 */
package app.colors;

import java.util.Collection;
import java.util.Collections;

import richtext.NamesResolver;
import richtext.ObjectFormatter;
import richtext.RichText;
import rus.sketchpad.view.TextMode;

/**
 * simple text does not support references, styles, etc...
 */
public class SimpleText extends RichText {
    
    public SimpleText(String text) {
        super(text, TextMode.SIMPLE);
    }

    @Override
    public RichText withStyle(String style, String content) {
        return this;
    }

    @Override
    public Collection resolve(NamesResolver policy, ObjectFormatter formatter) {
        // Shared immutable empty list.
        return Collections.EMPTY_LIST;
    }

}
