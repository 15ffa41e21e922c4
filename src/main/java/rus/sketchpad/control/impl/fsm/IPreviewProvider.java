package rus.sketchpad.control.impl.fsm;

import rus.sketchpad.model.ICanvasObject;

/**
 * Provider of the current preview object.
 */

public interface IPreviewProvider
    {
    /**
     * May return null when there is no preview.
     */
    public ICanvasObject getPreview();
    }
