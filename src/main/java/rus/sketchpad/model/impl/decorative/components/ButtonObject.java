/*
 * Provides a toggle-button component whose caption is the rich-text action name. The constructors
 * wrap a private JToggleButton subclass in a ComponentTextView and hand it to TextComponent, and
 * buildText returns the action name as the text to render. The selected state lives in the Swing
 * button itself and is saved and loaded alongside the action name.
 */
package rus.sketchpad.model.impl.decorative.components;

import javax.swing.JToggleButton;

import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.gui.commands.ToggleButtonModelEx;
import rus.sketchpad.gui.components.ComponentMarker;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.view.CanvasView;
import rus.sketchpad.view.TextMode;
import rus.sketchpad.view.styles.ComponentStyle;
import richtext.RichText;
import app.colors.ComponentTextView;

/**
 * Простейший объект, который может быть использован для компонента.
 */
public class ButtonObject extends TextComponent implements ActionComponentObject {
    /**
     * Caption text; non-null after construction, since both constructors assign it and
     * setActionName asserts non-null.
     */
    private RichText actionName;

    public ButtonObject(ButtonComponent parent, String title, Vector2D position, ComponentStyle componentStyle,
                        CanvasView mainFrame) {
        this(parent, "button", "Button", title, position, componentStyle, mainFrame);
    }

    public ButtonObject(ButtonComponent parent, String typeId, String typeName, String title, Vector2D position,
                        ComponentStyle componentStyle, CanvasView mainFrame) {
        super(parent, typeId, typeName, title, position, componentStyle, mainFrame,
              new ComponentTextView(new ButtonImpl(), false));
        // New buttons start with the localized "Button" string in HTML mode.
        this.actionName = RichText.create(TextMode.HTML, ResourceHelper.getString("Button"));
    }

    public ButtonObject(ButtonComponent parent, StorageReadNode node) throws StorageException {
        this(parent, "button", "Button", node);
    }

    protected ButtonObject(ButtonComponent parent, String typeId, String typeName, StorageReadNode node)
                                                                                                        throws StorageException {
        super(parent, typeId, typeName, node, new ComponentTextView(new ButtonImpl(), false));
        this.actionName = RichText.load(node.getChild("action-name"));
        // Nodes without a selected child load as unselected.
        getButton().setSelected(node.getChild("selected").getBooleanOrDefault(false));
    }

    public void setActionName(RichText actionName) {
        assert actionName != null : "Text can't be null!";
        // An equal name returns early without reparsing; otherwise the style's text mode is
        // switched to the new text's mode before the reparse, so style and text agree.
        if (!actionName.equals(this.actionName)) {
            this.actionName = actionName;
            ((ComponentStyle) getStyle()).setTextMode(actionName.getMode());
            invalidate(UpdateType.REPARSE);
        }
    }

    public RichText getActionName() {
        validate();
        return actionName;
    }

    @Override
    protected RichText buildText() {
        return actionName;
    }

    @Override
    protected void onObjectUidChanged(String oldUid, String newUid) {
        // Passes the old and new uid to withStyle and stores the result through setActionName, so
        // the text mode update and reparse happen only if the text changed.
        setActionName(actionName.withStyle(oldUid, newUid));
    }

    /**
     * Устанавливает состояние кнопки.
     */
    public void setSelected(boolean selected) {
        getButton().setSelected(selected);
        // Invalidates after changing the Swing state so the object is refreshed.
        invalidate();
    }

    /**
     * Returns the button.
     * 
     * @return JToggleButton
     */
    public JToggleButton getButton() {
        // Relies on the renderer's component being the ButtonImpl passed in by the constructors.
        return (JToggleButton) getTextRenderer().getComponent();
    }

    /**
     * Returns the selected.
     * 
     * @return boolean
     */
    public boolean isSelected() {
        validate();
        return getButton().isSelected();
    }

    @Override
    public void save(StorageWriteNode node) throws StorageException {
        super.save(node);
        node.createChild("action-name").put(actionName);
        node.createChild("selected").setBoolean(getButton().isSelected());
    }

    // --- ButtonImpl ---

    private static final class ButtonImpl extends JToggleButton implements ComponentMarker {
        ButtonImpl() {
            super();

            // The content area is not filled, so the button paints no background of its own;
            // ToggleButtonModelEx replaces the default toggle model.
            setContentAreaFilled(false);
            setModel(new ToggleButtonModelEx());
        }

    }

}
