/*
 * Loads frames, their empty glues and frame styles from storage, chosen by the node's "type"
 * attribute, and gives each frame a FrameObjectController. Every instance hands the type ids,
 * name, factory id and a new FrameRenderer to the superclass. A shared instance is available
 * through getInstance, although the constructor stays public.
 */
package rus.sketchpad.model.impl.decorative.components.frames;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.control.SheetController;
import rus.sketchpad.control.impl.canvascontrollers.FrameObjectController;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.impl.AbstractCanvasObjectFactory;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.view.renderers.FrameRenderer;
import rus.sketchpad.view.styles.FrameStyle;

public class FrameFactory extends AbstractCanvasObjectFactory {

    private static final Log LOG = LogFactory.getLog(FrameFactory.class);

    public static final String NAME = "Frame";

    public static final String FACTORY_TYPE_ID = "component-frame";
    public static final String STYLE_TYPE_ID = "frame-style";
    public static final String FRAME_TYPE_ID = "frame";
    public static final String EMPTY_GLUE_TYPE_ID = "frame:empty-glue";

    private static final Set TYPE_IDS = new HashSet(10);

    static {
        TYPE_IDS.add(STYLE_TYPE_ID);
        TYPE_IDS.add(FRAME_TYPE_ID);
        TYPE_IDS.add(EMPTY_GLUE_TYPE_ID);
    }


    /**
     * Static initializers run in textual order, so this line must stay below TYPE_IDS and its
     * static block. Placed earlier, the constructor would pass the superclass a null or empty set.
     */
    private static final FrameFactory INSTANCE = new FrameFactory();


    public FrameFactory() {
        super(TYPE_IDS, NAME, FACTORY_TYPE_ID, new FrameRenderer());

    }


    /**
     * Returns Object because a style node yields a FrameStyle; a missing or unknown type throws
     * IllegalArgumentException.
     */
    public Object load(StorageReadNode node) throws StorageException {
        String type = node.getAttribute("type");

        if (FRAME_TYPE_ID.equals(type)) {
            return new FrameObject(this, node);
        } else if (EMPTY_GLUE_TYPE_ID.equals(type)) {
            return new EmptyFrameGlue(node);
        } else if (STYLE_TYPE_ID.equals(type)) {
            return new FrameStyle(node);
        } else {
            throw new IllegalArgumentException("Unknown type '" + type + "'");
        }
    }

    /**
     * There is no type check, so any object given here gets a FrameObjectController.
     */
    public SheetController createController(ICanvasObject obj) {
        return new FrameObjectController(this, obj);
    }

    public static FrameFactory getInstance() {
        return INSTANCE;
    }
}
