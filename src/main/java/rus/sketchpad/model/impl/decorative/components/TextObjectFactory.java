/*
 * Builds the text-component objects and their controllers. load turns a stored node into a text
 * object, an input field or one of two expression glues, chosen by the node's "type" attribute.
 * createController picks a controller from the object's runtime class. The two scripting methods
 * give text objects their own Rhino wrapper. The constructor hands the name, factory id and fixed
 * type-id set to the superclass once.
 */
package rus.sketchpad.model.impl.decorative.components;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mozilla.javascript.Scriptable;

import rus.sketchpad.control.SheetController;
import rus.sketchpad.control.impl.canvascontrollers.TextInputFieldObjectController;
import rus.sketchpad.control.impl.canvascontrollers.TextObjectController;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageException;

public class TextObjectFactory extends AbstractComponentFactory {

    private static final Log LOG = LogFactory.getLog(TextObjectFactory.class);

    public static final String TEXT_NAME = "Text";
    public static final String TEXT_INPUT_FIELD_NAME = "TextInputField";

    public static final String TEXT_FACTORY_TYPE_ID = "component-text";
    public static final String TEXT_INPUT_FIELD_FACTORY_TYPE_ID = "component-text-input-field";
    public static final String TEXT_TYPE_ID = "text";
    public static final String EXPRESSION_GLUE_TYPE_ID = "expression-glue";
    public static final String EXPRESSION_DELEGATE_GLUE_TYPE_ID = "expression-delegate-glue";
    public static final String TEXT_INPUT_FIELD_TYPE_ID = "text-input-field";

    /**
     * Holds the four type ids that load accepts; the static block fills it before any constructor
     * passes it to the superclass.
     */
    private static final Set TYPE_IDS = new HashSet(10);

    static {
        TYPE_IDS.add(TEXT_TYPE_ID);
        TYPE_IDS.add(EXPRESSION_GLUE_TYPE_ID);
        TYPE_IDS.add(EXPRESSION_DELEGATE_GLUE_TYPE_ID);
        TYPE_IDS.add(TEXT_INPUT_FIELD_TYPE_ID);
    }


    public TextObjectFactory() {
        super(TEXT_NAME, TEXT_FACTORY_TYPE_ID, TYPE_IDS);
    }


    /**
     * Checks TextObject first, then TextInputField, and rejects any other object. A null obj fails
     * both checks and then throws NullPointerException while the message is built from
     * obj.toString().
     */
    public SheetController createController(ICanvasObject obj) {

        if (obj instanceof TextObject) {
            return new TextObjectController(this, obj);
        } else {
            if (obj instanceof TextInputField) {
                return new TextInputFieldObjectController(this, obj);
            } else {
                throw new UnsupportedOperationException("Can't create controller for text component object " + obj.toString());
            }
        }
    }


    /**
     * Each branch calls equals on the constant, so a missing attribute (null) falls through to the
     * else branch and throws "Unknown type 'null'". Only text objects and input fields receive
     * this factory; the glues are built from the node alone.
     */
    public Object load(StorageReadNode node) throws StorageException {
        String type = node.getAttribute("type");

        if (TEXT_TYPE_ID.equals(type)) {
            return new TextObject(this, node);
        } else if (EXPRESSION_GLUE_TYPE_ID.equals(type)) {
            return new ExpressionGlue(node);
        } else if (EXPRESSION_DELEGATE_GLUE_TYPE_ID.equals(type)) {
            return new ExpressionDelegateGlue(node);
        } else if (TEXT_INPUT_FIELD_TYPE_ID.equals(type)) {
            return new TextInputField(this, node);
        } else {
            throw new IllegalArgumentException("Unknown type '" + type + "'");
        }
    }


    /**
     * True only for TextObject, so only text objects from this factory go through
     * createScriptableWrapper below.
     */
    public boolean isCustomizeScriptableWrapper(ICanvasObject obj) {
        return obj instanceof TextObject;
    }

    /**
     * The cast is unchecked, so callers must first get true from isCustomizeScriptableWrapper; any
     * other object throws ClassCastException.
     */
    public Scriptable createScriptableWrapper(ICanvasObject obj, Scriptable prototype) {
        return new TextObjectScriptableWrapper(prototype, (TextObject) obj);
    }
}
