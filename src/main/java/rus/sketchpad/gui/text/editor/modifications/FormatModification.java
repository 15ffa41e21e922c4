/*
 * Records a change to one parameter of a format so it can be undone, and positions stay valid, so
 * the mapper is the identity.
 */
package rus.sketchpad.gui.text.editor.modifications;

import rus.sketchpad.gui.text.format.FormatParameter;
import rus.sketchpad.gui.text.format.Format2;

public class FormatModification extends DocumentModification {
    private final Format2 format;
    private final FormatParameter parameter;
    private final Object oldValue;

    public FormatModification (Format2 format, FormatParameter par, Object oldValue) {
        super (format);
        this.format = format;
        this.parameter = par;
        this.oldValue = oldValue;
    }

    @Override
    public PositionMapper getMapper () {
        return PositionMapper.IDENTITY;
    }

    @Override
    public void undo () {
        // A null old value means the parameter had no value before, so undo clears it instead of
        // setting it.
        if (null != oldValue)
            format.setValue (parameter, oldValue);
        else
            format.clearValue (parameter);
    }
}
