/*
 * The one domain with no intervals: its cursor is a shared empty cursor, and a single shared
 * instance serves every caller.
 */
package app.domain;

import rus.sketchpad.helpers.expressions.analyze.util.Cursor;
import rus.sketchpad.helpers.expressions.analyze.util.Cursors;

public final class EmptyDomain implements Domain {
    public static final Domain INSTANCE = new EmptyDomain();
    
    private EmptyDomain() {}

    @Override
    public Cursor cursor() {
        return Cursors.EMPTY;
    }

}
