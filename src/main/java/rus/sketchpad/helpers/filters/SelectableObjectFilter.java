package rus.sketchpad.helpers.filters;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.global.ModeSettings;
import rus.sketchpad.global.UserRestrictions;
import rus.sketchpad.model.ICanvasObject;

public class SelectableObjectFilter implements IBooleanObjectFilter {
    private static final Log LOG = LogFactory.getLog(SelectableObjectFilter.class);

    private final IBooleanObjectFilter filter;
    private final ModeSettings modeSettings;

    /**
     * @param filter дополнительная фильтура (кроме selectable)
     * @param modeSettings настройки софта
     */
    public SelectableObjectFilter(IBooleanObjectFilter filter, ModeSettings modeSettings) {
        this.filter = filter;
        this.modeSettings = modeSettings;
    }

    /** the same for the user restrictions of the current version, read as they are now */
    public SelectableObjectFilter(IBooleanObjectFilter filter, UserRestrictions restrictions) {
        this(filter, new ModeSettings(restrictions.isEditorMode()));
    }

    /**
     * Only valid objects that the mode settings allow to be selected reach the extra filter; a
     * rejected object is never passed to it.
     */
    public boolean evaluate(final ICanvasObject o) {
        boolean ok = o.isValid() && modeSettings.canSelect(o);

        if (ok) {
            // The extra filter is required; passing null throws as soon as a selectable object is
            // tested.
            ok = filter.evaluate(o);
        }

        return ok;
    }

}
