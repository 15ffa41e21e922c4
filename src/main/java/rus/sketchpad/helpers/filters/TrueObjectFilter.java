/*
 * Accepts every object unconditionally; the private constructor leaves the shared INSTANCE as the
 * only way to obtain one.
 */
package rus.sketchpad.helpers.filters;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.model.ICanvasObject;

public class TrueObjectFilter implements IBooleanObjectFilter {

    private static final Log LOG = LogFactory.getLog(TrueObjectFilter.class);

    /**
     * Holds no state, so one shared instance serves every caller.
     */
    public static final TrueObjectFilter INSTANCE = new TrueObjectFilter();

    private TrueObjectFilter() {
    }

    public boolean evaluate(ICanvasObject o) {
        return true;
    }

}
