/*
 * Rich text in BASIC mode that ignores style changes and resolves no referenced names.
 */
package app.colors;

import java.util.Collection;
import java.util.Collections;

import richtext.NamesResolver;
import richtext.ObjectFormatter;
import richtext.RichText;
import rus.sketchpad.view.TextMode;

public class BasicText extends RichText {

    public BasicText(String text) {
        super(text, TextMode.BASIC);
    }

    @Override
    public RichText withStyle(String ref, String style) {
        return this;
    }

    /**
     * Returns the shared empty list, so basic text adds no names when references are gathered.
     */
    @Override
    public Collection resolve(NamesResolver defaultResolver, ObjectFormatter formatter) {
        return Collections.EMPTY_LIST;
    }
}
